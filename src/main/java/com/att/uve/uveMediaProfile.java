package com.att.uve;

/*
 * Allowed:
 * { liveHD liveSD vodHD vodSD dvrPlaybackHD dvrPlaybackSD dvrRecordHD dvrRecordSD PIPs UseApplicationPriority wmBitrate}
 */
public class uveMediaProfile extends XmlNode {
	/**
	 * If true, this app can play live HD content.
	 */
	private boolean liveHD;
	
	/**
	 * If true, this app can play live SD content.
	 */
	private boolean liveSD;
	
	/**
	 * If true, this app can play VOD HD content.
	 */
	private boolean vodHD;
	
	/**
	 * If true, this app can play VOD SD content.
	 */
	private boolean vodSD;
	
	/**
	 * If true, this app can play back HD DVR content.
	 */
	private boolean dvrPlaybackHD;
	
	/**
	 * If true, this app can play back SD DVR content.
	 */
	private boolean dvrPlaybackSD;
	
	/**
	 * If true, this app can record HD DVR content.
	 */
	private boolean dvrRecordHD;
	
	/**
	 * If true, this app can record SD DVR content.
	 */
	private boolean dvrRecordSD;
	
	/**
	 * Indicates how many PIPs this app can display.
	 */
	private short numberOfPIPs;
	
	/**
	 * An integer representing the bitrate in Kb/sec.
	 */
	private int wmBitrate;
	
	/**
	 * A boolean that indicates if this app uses the application priority logic.
	 */
	private boolean useApplicationPriority;
	
	/**
	 * Create a MediaProfile tag with all of the default parameters
	 */
	public uveMediaProfile() {
		// These are the values the fields would get anyway: every flag false, no PIPs, bitrate 0.
		super("MediaProfile");
		this.liveHD = false;
		this.liveSD = false;
		this.vodHD = false;
		this.vodSD = false;
		this.dvrPlaybackHD = false;
		this.dvrPlaybackSD = false;
		this.dvrRecordHD = false;
		this.dvrRecordSD = false;
		this.useApplicationPriority = false;
		this.numberOfPIPs = 0;
		this.wmBitrate = 0;
	}
	
	/**
	 * Create a MediaProfile tag with the given name and all of the default parameters
	 */
	public uveMediaProfile(String name) {
		// Same defaults as the no-name constructor.
		super("MediaProfile",name);
		this.liveHD = false;
		this.liveSD = false;
		this.vodHD = false;
		this.vodSD = false;
		this.dvrPlaybackHD = false;
		this.dvrPlaybackSD = false;
		this.dvrRecordHD = false;
		this.dvrRecordSD = false;
		this.useApplicationPriority = false;
		this.numberOfPIPs = 0;
		this.wmBitrate = 0;
	}
	
	/**
	 * Creates a MediaProfile tag with the given name and parameters set to the values passed in
	 * 
	 * @param name 
	 * 			The name given to this MediaProfile
	 * @param liveHD
	 * 			If true, this app can play live HD content
	 * @param liveSD
	 * 			If true, this app can play live SD content
	 * @param vodHD
	 * 			If true, this app can play VOD HD content
	 * @param vodSD
	 * 			If true, this app can play VOD SD content
	 * @param dvrPlaybackHD
	 * 			If true, this app can play back HD DVR content
	 * @param dvrPlaybackSD
	 * 			If true, this app can play back SD DVR content
	 * @param dvrRecordHD
	 * 			If true, this app can record HD DVR content
	 * @param dvrRecordSD
	 * 			If true, this app can record SD DVR content
	 * @param useApplicationPriority
	 * 			If true, this app uses the application priority logic
	 * @param numberOfPIPs
	 * 			Indicating how many PIPs this app can display
	 * @param wmBitrate
	 * 			An integer representing the bitrate in Kb/sec
	 */
	public uveMediaProfile(String name, boolean liveHD, boolean liveSD, boolean vodHD, boolean vodSD, boolean dvrPlaybackHD, boolean dvrPlaybackSD,
							boolean dvrRecordHD, boolean dvrRecordSD, boolean useApplicationPriority, short numberOfPIPs, int wmBitrate) {
		// Stores every value as given, with no range or combination checks.
		super("MediaProfile",name);
		this.liveHD = liveHD;
		this.liveSD = liveSD;
		this.vodHD = vodHD;
		this.vodSD = vodSD;
		this.dvrPlaybackHD = dvrPlaybackHD;
		this.dvrPlaybackSD = dvrPlaybackSD;
		this.dvrRecordHD = dvrRecordHD;
		this.dvrRecordSD = dvrRecordSD;
		this.useApplicationPriority = useApplicationPriority;
		// numberOfPIPs is a short, so callers cast literals, e.g. (short) 2; it holds -32768 to
		// 32767.
		this.numberOfPIPs = numberOfPIPs;
		this.wmBitrate = wmBitrate;
	}
	
	
	/**
	 * Get the live Tv HD status
	 * 
	 * @return liveHD
	 * 			If true, this app can play live HD content
	 */
	public boolean getLiveHD() {
		return this.liveHD;
	}
	
	/**
	 * Set the live Tv HD status
	 * 
	 * @param liveHD
	 * 			If true, this app can play live HD content
	 */
	public void setLiveHD(boolean liveHD) {
		this.liveHD = liveHD;
	}

	/**
	 * Get the live Tv SD status
	 * 
	 * @return liveSD
	 * 			If true, this app can play live SD content
	 */
	public boolean getLiveSD() {
		return this.liveSD;
	}
	
	/**
	 * Set the live Tv SD status
	 * 
	 * @param liveSD
	 * 			If true, this app can play live SD content
	 */
	public void setLiveSD(boolean liveSD) {
		this.liveSD = liveSD;
	}
	
	/**
	 * Get the VOD HD status
	 * 
	 * @return vodHD
	 * 			If true, this app can play VOD HD content
	 */
	public boolean getVodHD() {
		return this.vodHD;
	}
	
	/**
	 * Set the VOD HD status
	 * 
	 * @param vodHD
	 * 			If true, this app can play VOD HD content
	 */
	public void setVodHD(boolean vodHD) {
		this.vodHD = vodHD;
	}
	
	/**
	 * Get the VOD SD status
	 * 
	 * @return vodSD
	 * 			If true, this app can play VOD SD content
	 */
	public boolean getVodSD() {
		return this.vodSD;
	}
	
	/**
	 * Set the VOD SD status
	 * 
	 * @param vodSD
	 * 			If true, this app can play VOD SD content
	 */
	public void setVodSD(boolean vodSD) {
		this.vodSD = vodSD;
	}
	
	/**
	 * Get the DVR playback HD status
	 * 
	 * @return dvrPlaybackHD
	 * 			If true, this app can play back HD DVR content
	 */
	public boolean getDvrPlaybackHD() {
		return this.dvrPlaybackHD;
	}
	
	/**
	 * Set the DVR Playback HD Status
	 * 
	 * @param dvrPlaybackHD
	 * 			If true, this app can play back HD DVR content
	 */
	public void setDvrPlaybackHD(boolean dvrPlaybackHD) {
		this.dvrPlaybackHD = dvrPlaybackHD;
	}

	/**
	 * Get the DVR PlaybackSD status
	 * 
	 * @return dvrPlaybackSD
	 * 			If true, this app can play back SD DVR content
	 */
	public boolean getDvrPlaybackSD() {
		return this.dvrPlaybackSD;
	}
	
	/**
	 * Set the DVR Playback SD Status
	 * 
	 * @param dvrPlaybackSD
	 * 			If true, this app can play back SD DVR content
	 */
	public void setDvrPlaybackSD(boolean dvrPlaybackSD) {
		this.dvrPlaybackSD = dvrPlaybackSD;
	}
	
	/**
	 * Get the DVR record HD status
	 * 
	 * @return dvrRecordHD
	 * 			If true, this app can record HD DVR content
	 */
	public boolean getDvrRecordHD() {
		return this.dvrRecordHD;
	}
	
	/**
	 * Set the DVR Record HD Status
	 * 
	 * @param dvrRecordHD
	 * 			If true, this app can record HD DVR content
	 */
	public void setDvrRecordHD(boolean dvrRecordHD) {
		this.dvrRecordHD = dvrRecordHD;
	}
	
	/**
	 * Get the DVR Record SD status
	 * 
	 * @return dvrRecordSD
	 * 			If true, this app can record SD DVR content
	 */
	public boolean getDvrRecordSD() {
		return this.dvrRecordSD;
	}
	
	/**
	 * Set the DVR Record SD Status
	 * 
	 * @param dvrRecordSD
	 * 			If true, this app can record SD DVR content
	 */
	public void setDvrRecordSD(boolean dvrRecordSD) {
		this.dvrRecordSD = dvrRecordSD;
	}
	
	/**
	 * Get the number of allowed PIPs for this application
	 * 
	 * @return numberOfPIPs
	 * 			The number of PIPs this app can display
	 */
	public short getNumberOfPIPs() {
		return this.numberOfPIPs;
	}
	
	/**
	 * Set the number of PIPs this application can scheduled on
	 * 
	 * @param numberOfPIPs
	 * 			The number of PIPs this app can display
	 */
	public void setNumberOfPIPs(short numberOfPIPs) {
		// No bounds check; a negative count is stored as given.
		this.numberOfPIPs = numberOfPIPs;
	}
	
	/**
	 * Get the Bit Rate in KB/sec that this app uses
	 * 
	 * @return wmBitrate
	 * 			The bitrate this app uses in KB/sec
	 */
	public int getWmBitrate() {
		return this.wmBitrate;
	}
	
	/**
	 * Set the amount of bandwidth this app uses in KB/sec
	 * 
	 * @param wmBitrate
	 * 			The bitrate this app uses in KB/sec
	 */
	public void setWmBitrate(int wmBitrate) {
		// No bounds check; zero or a negative value is stored as given.
		this.wmBitrate = wmBitrate;
	}
	
	/**
	 * Gets a boolean indicating if this app uses the application priority logic
	 * 
	 * @return true if this app should use the application priority logic, false otherwise
	 */
	public boolean getUseApplicationPriority() {
		return this.useApplicationPriority;
	}
	
	/**
	 * Sets a boolean indicating if this app uses the application priority logic
	 * 
	 * @param useApplicationPriority
	 * 		A boolean that indicates if this app should use application priority logic or not
	 */
	public void setUseApplicationPriority(boolean useApplicationPriority) {
		this.useApplicationPriority = useApplicationPriority;
	}
}
