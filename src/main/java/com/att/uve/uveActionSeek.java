package com.att.uve;

/**
 * Seek the namedobject.
 */
public final class uveActionSeek extends uveAction {

	
	/**
	 * Seek the named object.
	 * 
	 * @param actionName - The name of the action.
	 * @param targetControlName - The named object to seek.
	 * @param seconds - The new location in seconds for the object.
	 */
	public uveActionSeek(String actionName, String targetControlName, int seconds) {
		super("Action");
		setName(actionName);
		setTargetControlName(targetControlName);
		
		// Member vars
		this.seconds = seconds;
	}
	
	/**
	 * The seconds from beginning of the programs location of the current channel.
	 * Outside of the bounds of the current program context it can cause actions to fail.
	 */
	
    private int seconds;

	public final int getSeconds() {
		return seconds;
	}

	public final void setSeconds(int value) {
		seconds = value;
	}
	
	/* (non-Javadoc)
	 * @see com.att.uve.uveAction#prepareNode()
	 */
	@Override
	final void prepareNode() {
		// Unlike the other actions here, this one writes the target attribute itself, before the
		// type.
		addAttribute("target", getTargetControlName());

		addAttribute("type", "seek");
		// Seconds are sent as given; negative or out-of-program values are not clamped here.
		addAttribute("data", Integer.toString(getSeconds()));
		
		super.prepareNode();
	}
}
