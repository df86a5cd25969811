package com.att.uve;

/**
 * Executes a predefined script on the client.
 *
 */

public final class uveActionScript extends uveAction {
	
	/**
	 * Creates a new script action.
	 * @param actionName - name of the action.
	 * @param functionName - The name of the script function that will run. Functions are added during GadgetCache initialization.
	 * @param data - The values to pass into the script.
	 */
	public uveActionScript(String actionName, String functionName, String data) {
		super("Action");
		setName(actionName);
		this.functionName = functionName;
		this.data = data;
	}
	
	/**
	 * The name of the function that will run. Functions are added during GadgetCache initialization
	 * when a function script is encountered. If a function is not present on the client then this
	 * action will do nothing.
	 */
	private String functionName;
	private String data;
	
	@Override
	final void prepareNode() {
		// Function and data are written exactly as given, with no trimming or null check; the
		// constructor is the only place they are set.
		addAttribute("type", "script");
		addAttribute("function", this.functionName);
		addAttribute("data", this.data);
		super.prepareNode();
	}
}
