package com.att.uve;

/**
 * Sets a timeout after which a specified command action is invoked. The command action is invoked on the same target Control Template used by this action.
 * This can be used to implement a screen time-out where after a certain amount of time the screen navigates back to the home screen.
 */
public final class uveActionTimeOut extends uveAction {
	
	/**
	 * Creates an action that will invoke a timeout where it will invoke another action by name after the timeout occurs.
	 * @param actionName - name of the action.
	 * @param targetControlName - target control name.
	 * @param actionToInvoke - The name of the action executed when the timeout completes.
	 * @param cancelationName - The name identifying this timeout. It is used to cancel the timeout if needed.
	 * @param millisecondsDelay - The time in milliseconds before the action is invoked.
	 */
	public uveActionTimeOut(String actionName, String targetControlName, String actionToInvoke, String cancelationName, int millisecondsDelay) {
		super("Action");
		
		setName(actionName);
		setTargetControlName(targetControlName);
		this.actionToInvoke = actionToInvoke;
		this.cancelationName = cancelationName;
		// Goes through the setter so a negative delay is stored as positive.
		setMillisecondsDelay(millisecondsDelay);
	}
	
	private String actionToInvoke;

	/**
	 * The name of the action executed when the timeout completes.
	 * @return the actionToInvoke
	 */
	public final String getActionToInvoke() {
		return actionToInvoke;
	}

	/**
	 * The name of the action executed when the timeout completes.
	 * @param actionToInvoke the actionToInvoke to set
	 */
	public final void setActionToInvoke(String actionToInvoke) {
		this.actionToInvoke = actionToInvoke;
	}
	
	private String cancelationName;

	/**
	 * The name identifying this timeout. It is used to cancel the timeout if needed.
	 * @return the cancelationName
	 */
	public final String getCancelationName() {
		return cancelationName;
	}

	/**
	 * The name identifying this timeout. It is used to cancel the timeout if needed.
	 * @param cancelationName the cancelationName to set
	 */
	public final void setCancelationName(String cancelationName) {
		this.cancelationName = cancelationName;
	}
	
	private int millisecondsDelay;

	/**
	 * The time in milliseconds before the action is invoked.
	 * @return the millisecondsDelay
	 */
	public final int getMillisecondsDelay() {
		return millisecondsDelay;
	}

	/**
	 * The time in milliseconds before the action is invoked. A negative value is stored as its absolute value.
	 * @param millisecondsDelay the millisecondsDelay to set
	 */
	public final void setMillisecondsDelay(int millisecondsDelay) {
		// -500 is stored as 500 and 0 stays 0. Integer.MIN_VALUE has no positive int, so negating
		// it overflows and it stays negative.
		this.millisecondsDelay = millisecondsDelay > 0 ? millisecondsDelay : -millisecondsDelay;
	}

	/* (non-Javadoc)
	 * @see com.att.uve.uveAction#prepareNode()
	 */
	@Override
	final void prepareNode() {
		addAttribute("type", "timeout");
		
		// action and key are optional and omitted when null; delay is always written.
		if (getActionToInvoke() != null)
		{
			addAttribute("action", getActionToInvoke());
		}
		
		if (getCancelationName() != null)
		{
			// The cancelation name is sent as the key attribute, the name used to cancel this
			// timeout.
			addAttribute("key", this.cancelationName);
		}
		
		// Milliseconds as a plain decimal integer, e.g. 1500 for one and a half seconds.
		addAttribute("delay", Integer.toString(this.millisecondsDelay));
		
		super.prepareNode();
	}

}
