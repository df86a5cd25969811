package com.att.uve;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import java.net.URI;
import java.util.Locale;

/***
 * Tunes to a channel. The action also changes the state to indicate the current, next, and previous channels depending on the tune action.
 * Note that the new channel will only be used if there is permissions to see the channel.
 *
 */
public final class uveActionTune extends uveAction {
	
	/**
	 * Creates a tune action.
	 * @param name - The name of the tune action.
	 * @param targetControlName - The name of the Control that use this action. All actions are targeted.
	 * @param channel - A positive number is a tune value. The specific number of the channel to tune to.
	 */
	public uveActionTune(String name, String targetControlName, int channel) {
		super("Action");
		setName(name);
		
		setTargetControlName(targetControlName);
		setChannel(channel);
	}
	
	/**
	 * Creates a tune action.
	 * @param name - The name of the tune action.
	 * @param targetControlName - The name of the Control that use this action. All actions are targeted.
	 * @param callLetters - A call letter identifier for the specific channel to tune to. Examples are "MTV" and "ESPN".
	 */
	public uveActionTune(String name, String targetControlName, String callLetters) {
		super("Action");
		setName(name);
		
		setTargetControlName(targetControlName);
		setCallLetters(callLetters);	
	}
	
	/**
	 * Creates a tune action.
	 * @param name - The name of the tune action.
	 * @param targetControlName - The name of the Control that use this action. All actions are targeted.
	 * @param tuneURI - A url value that typically points to a media source. VOD or App may be used to play the
	 * 			media.
	 */
	public uveActionTune(String name, String targetControlName, URI tuneURI) {
		super("Action");
		setName(name);
		
		setTargetControlName(targetControlName);
		setTuneURI(tuneURI);
		
	}
	
	/**
	 * Creates a detune action.
	 * @param name - The name of the tune action.
	 * @param targetControlName - The name of the Control that use this action. All actions are targeted.
	 */
	public uveActionTune(String name, String targetControlName) {
		super("Action");
		setName(name);
		
		setTargetControlName(targetControlName);
		setDetune(true);
		
	}
	
	
	/**
	 * A channel/track number. Positive numbers are to be used as the channel to tune to for the action.
	 * Any negative value supplied in this property will result in a positive number being set instead. 
	 */
	private int channel;

	public final int getChannel() {
		return channel;
	}

	/**
	 * A channel/track number. Positive numbers are to be used as the channel to tune to for the action.
	 * Any negative value supplied in this property will result in a positive number being set instead. 
	 * @param channel the channel to set
	 */
	public final void setChannel(int channel) {
		// Each of the four tune kinds clears the other three, so at most one of channel,
		// callLetters, detune and tuneURI is set, and prepareNode writes at most one data value.
		detune = false;
		// -7 becomes 7; 0 stays 0 and means no channel. Integer.MIN_VALUE overflows on negation
		// and stays negative.
		this.channel = channel > 0 ? channel : -channel;
		callLetters = null;
		tuneURI = null;
	}
	
	private String callLetters;
	/**
	 * The call letters used to identify channels/tracks for a station. Examples: "MTV" and "ESPN".
	 * @return the callLetters
	 */
	public final String getCallLetters() {
		return callLetters;
	}

	/**
	 * The call letters used to identify channels/tracks for a station. Examples: "MTV" and "ESPN".
	 * @param value the callLetters to set
	 */
	public final void setCallLetters(String value) {
		detune = false;
		this.channel = 0;
		callLetters = value;
		this.tuneURI = null;
	}

	private URI tuneURI;
	
	/**
	 * A uri value that typically points to a media source. VOD or App may be used to play the
	 * media.
	 * @return the tuneURI
	 */
	public final URI getTuneURI() {
		return tuneURI;
	}

	/**
	 * A uri value that typically points to a media source. VOD or App may be used to play the
	 * media.
	 * @param tuneURI the tuneURI to set
	 */
	public final void setTuneURI(URI tuneURI) {
		this.detune = false;
		this.channel = 0;
		this.callLetters = null;
		this.tuneURI = tuneURI;
	}
	
	private boolean detune;
	/**
	 * Whether this action detunes (sent as the channel value -1).
	 * @return the detune
	 */
	public final boolean getDetune() {
		return detune;
	}

	/**
	 * Sets whether this action detunes; clears the channel, call letters and tune uri.
	 * @param detune the detune to set
	 */
	public final void setDetune(boolean detune) {
		// setDetune(false) clears every tune kind, leaving an action that writes only its type.
		this.detune = detune;
		this.channel = 0;
		this.callLetters = null;
		this.tuneURI = null;
	}

	/* (non-Javadoc)
	 * @see com.att.uve.uveAction#prepareNode()
	 */
	@Override
	final void prepareNode() {
		// Channel 0 means no channel was set, so nothing is written for it.
		if (getChannel() != 0) {
			addAttribute("data", "tune:"+ Integer.toString(this.getChannel()));
		}
		
		if (getCallLetters() != null) {
			// Call letters are trimmed and bracketed: " ESPN " gives "tune:[ESPN]".
			addAttribute("data", "tune:["+ this.getCallLetters().trim() +"]");
		}
		
		if (getDetune()) {
			// Detune is sent as channel -1, a value setChannel does not store because it keeps
			// only the absolute value.
			addAttribute("data", "tune:-1");
		}
		
		if (getTuneURI() != null) {
			
			String uriString = getTuneURI().toString();
			
			// Checks are case-insensitive. Anything starting with http, which includes https, is
			// sent unchanged.
			if (!uriString.regionMatches(true, 0, "http", 0, 4))
			{
				// If the uri is a path and not a tune or dvr address, then it must
				// first prepend the gadget server address and append the uri
				if (!uriString.regionMatches(true, 0, "tune:", 0, 5) && !uriString.regionMatches(true, 0, "dvr:", 0, 4))
				{	
					// Determine address for tuning command
					WifiManager wifiManager = (WifiManager) uveManager.instance.context.getSystemService(android.content.Context.WIFI_SERVICE);
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					int ip = wifiInfo.getIpAddress();
					String ipString = Formatter.formatIpAddress(ip);
					StringBuilder uriBuilder = new StringBuilder();
					java.util.Formatter formatter = new java.util.Formatter(uriBuilder, Locale.US);
					formatter.format(("http://%s:" + HostModeWebServer.httpPort + "/%s"), ipString, uriString);
					uriString = uriBuilder.toString();
				}
			}	
			
			addAttribute("data", uriString);
					
		}
		
		addAttribute("type", "tune");
		
		super.prepareNode();
	}
}
