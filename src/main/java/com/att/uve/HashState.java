package com.att.uve;

/**
 * Holds ByteHasher's state: the running sum, the word being mixed, the last mixed value and the
 * index of the next word.
 */
final class HashState
{

	protected long sum;
	protected long word;
	protected long mixed;
	protected int wordIndex;
	
	/**
	 * All four fields start at zero until a caller sets them.
	 */
	public HashState()
	{
		this.word = 0;
		this.mixed = 0;
		this.sum = 0;
		this.wordIndex = 0;
	}

}
