package com.att.uve;

/**
 *
 * Container class which everything we need to know about a specific channel of programming on the STB.
 * 
 */
public class UverseChannel {

	/**
	 * 0 means unset; the constructor maps non-positive numbers to 0.
	 */
	private int number;
	
	private int ref;
	
	private String callLetters;
	
	private String name;
	
	private String tuneString;
	
	protected UverseChannel(int 		num,
					int		ref,
					String	callLetters,
					String	name ) {
		
		// Non-positive numbers become 0 and null or empty strings become "", so these getters
		// never return null. tuneString is not normalized and may be null.
		if( num <= 0 ) num = 0;
		if( ref <= 0) ref = 0;
		if( null == callLetters || callLetters.length() <= 0)callLetters = "";
		if( null == name || name.length() <= 0) name = "";
		
		this.number = num;
		this.ref = ref;
		this.callLetters = callLetters;
		this.name = name;
	}
	
	protected UverseChannel(UverseChannel chan) {
		this(chan.number, chan.ref, chan.callLetters, chan.name);
		// tuneString goes through the setter because the normalizing constructor does not take it.
		setTuneString(chan.tuneString);
	}
	
	protected String getString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Number=").append(number).append(" ");
		sb.append("Name=").append(name).append(" ");
		sb.append("CallLetters=").append(callLetters).append(" ");
		sb.append("Ref=").append(ref).append(" ");
		// An unset tuneString prints as "null".
		sb.append("TuneString=").append(tuneString).append(" ");
		return sb.toString();
	}
	
	/**
	 * Get the channel number
	 * @return the channel number, 0 if not set
	 */
	public int getNumber() {
		return number;
	}
	
	/**
	 * Get the channel reference
	 * @return the channel reference, 0 if not set
	 */
	public int getRef() {
		return ref;
	}
	
	/**
	 * Get the call letters for the channel
	 * @return the call letters, empty if not set
	 */
	public String getCallLetters() {
		return callLetters;
	}
	
	/**
	 * Get the full name for the channel
	 * @return the name, empty if not set
	 */
	public String getName() {
		return name;
	}
	
	public void setTuneString(String s)
	{
		tuneString = s;
	}
}
