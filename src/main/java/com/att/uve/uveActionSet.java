package com.att.uve;

/**
 * Change a target control in some way, such as its text into a text field.
 */
public class uveActionSet extends uveAction {

	// Vars
	private String data;
	
	/**
	 * Defaults to "text", which the three-argument constructor leaves in place; the four-argument
	 * constructor overrides it.
	 */
	private String propertyName = "text";
	
	public String getData() {
		return data;
	}

	
	/**
	 * Change the target control in some way, such as its text into a text field.
	 * @param name -The name of the action.
	 * @param targetControlName -The target control used by the action.
	 * @param data - The value to set the controls contents to. 
	 */
	public uveActionSet(String name, String targetControlName, String data) {
		super("Action");
		
		setName(name);
		setTargetControlName(targetControlName);
		setData(data);
	}
	
	
	/**
	 * Create a set action object.
	 * @param name -The name of the action.
	 * @param targetControlName -The target control used by the action.
	 * @param propertyName - The name of the property of the taget control to set.
	 * @param data - The value to set the controls contents to. 
	 */
	public uveActionSet(String name, String targetControlName, String propertyName, String data) {
		super("Action");
		
		setName(name);
		setTargetControlName(targetControlName);
		setData(data);
		
		this.propertyName = propertyName;
	}
	/**
	 * The data to set the content to. If data is not supplied the clients will not the action will result
	 * in a blank value.
	 * @param value the data to set
	 */
	public void setData(String value)
	{
		data = value;
	}

	@Override
	void prepareNode() {
		addAttribute("type", "set");
		addAttribute("property", this.propertyName);
		// Property and data are passed to addAttribute as stored, even when null, with no
		// trimming.
		addAttribute("data", this.data);
		
		super.prepareNode();
	}
}
