package com.att.uve;

/**
 * Gadget holding a JSON text exactly as given; null is stored too.
 */
public class uveJSONContainer extends uveGadget {
	private String JSONString;
	
	/**
	 * Initializes a JSONContainer with the given JSONString. 
	 * @param JSONString
	 */
	public uveJSONContainer(String JSONString) {
		// Every instance passes this same fixed string to uveGadget.
		super("Jane & John");
		this.JSONString = JSONString;
	}

	/**
	 * Returns this uveJSONContainer's JSONString
	 * @return the JSONString
	 */
	public String getJSONString() {
		return JSONString;
	}

	/**
	 * Set this uveJSONContainer's JSONString value
	 * @param jSONString the jSONString to set
	 */
	public void setJSONString(String jSONString) {
		JSONString = jSONString;
	}

}
