package com.att.uve;

/**
 * Holds timing state: last update time, last access time, creation time and a count.
 */
final class TimingState
{

	protected long lastUpdate;
	protected long lastAccess;
	protected long created;
	protected int count;
	
	/**
	 * All four fields start at zero until a caller sets them.
	 */
	public TimingState()
	{
		this.lastAccess = 0;
		this.created = 0;
		this.lastUpdate = 0;
		this.count = 0;
	}

}
