package com.att.uve;

public enum RemoteKey {
	/**
	 * Digit keys carry a code, so their toString is "0" to "9". Every other key gives its enum
	 * name, e.g. "channelup".
	 */
	asterisk, pound, zero(0), one(1), two(2), three(3), four(4), five(5), six(6), seven(7), eight(8), nine(9), app1, app2, app3, app4, 
	app5, app6, blue, green, red, yellow,
	channelup, channeldown, up, down, left, right, select, volumedown, volumeup, back, 
	enter, clear, exit, favorites, info, menu, mute, options, recordedtv,
	guide, help, recent, search, teletext, vod,
	ffwd, rwd, pause, play, playpause, power, poweron, stop, record, skipback, skipfwd, poweroff, backspace;

	/**
	 * Null means no code, and toString then uses the enum name.
	 */
	private Integer keyCode = null;
	
	RemoteKey() {}
	
	/**
	 * Constructor for keys whose string form is the assigned integer value
	 * instead of the enum name.
	 * 
	 * @param keyCode The value to return from toString.
	 */
	RemoteKey(final int keyCode) { this.keyCode = keyCode; }
	
	@Override
	public final String toString() {
		if (keyCode == null)  // Use enum's String
			return super.toString();
		return keyCode.toString(); // Use keyCode's String.
	}
}
