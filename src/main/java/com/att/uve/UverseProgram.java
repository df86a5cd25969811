package com.att.uve;

import java.io.Serializable;
import java.util.Date;

/**
 * This class models U-verse recording/program
 * 
 *
 */
public class UverseProgram implements Serializable
{
	/**
	 * Changing this value makes instances serialized with the current value fail to deserialize.
	 */
	private static final long serialVersionUID = -1971567009618171851L;
	
	/**
	 * The UverseProgram type
	 */
	public enum uverseProgramType {
		LiveTV,
		DVR,
		StreamProgramType};

	/** Custom program type */
	private UverseProgram.uverseProgramType programType;
	/** Channel number */
	private int channel;
	/** HD flag */
	private boolean hd = false;
	/** Reference (?) */
	private int ref;
	/** UverseProgram duration */
	private String duration;
	/** UverseProgram start */
	private Date time;
	/** UverseProgram title */
	private String title;
	/** UverseProgram description */
	private String description;
	/** UverseProgram episode number */
	private String episode;
	/** UverseProgram recording type */
	private String recordingType = "";
	/** UverseProgram status */
	private String status = "";
	/** UverseProgram tune info */
	private String tune;
	/** UverseProgram ratings info */
	private String ratings = "";
	
	/**
	 * Represents a U-verse program instance
	 * @param type The program type
	 * @param channel The program channel
	 * @param duration The program duration
	 * @param time The program start
	 * @param title The program title
	 * @param description The program description
	 * @param tune The program tune info
	 * @param episode The program episode number
	 * @param rating The program ratings info
	 */
	public UverseProgram(UverseProgram.uverseProgramType type, int channel, String duration, Date time, String title,
			String description,String tune, String episode, String rating )
	{
		// Every null argument is replaced with a default, so the string getters return "" rather
		// than null for values passed in here.
		if (episode == null)
			episode = "";
		if (type == null)
			type = uverseProgramType.LiveTV;
		// A missing start time becomes the time of construction, not an empty value.
		if (time == null)	
			time = new Date();
		if (duration == null)
			duration = "";
		if (title == null)
			title = "";
		if (description == null)
			description = "";
		if (tune == null)
			tune = "";
		if (rating == null)
			rating = "";
		
		this.programType = type;
		this.setChannel(channel);
		this.setDuration(duration);
		this.setTime(time);
		this.setTitle(title);
		this.setDescription(description);
		// setTune must run after setChannel: a channel parsed from the tune string overwrites the
		// channel argument.
		this.setTune(tune);
		this.setEpisode(episode);
		this.ratings = rating;
		
		UveLog.logDebug("UverseProgram","Uverse program created ");
		UveLog.logDebug("UverseProgram","Uverse program recordingType: " + type);
		UveLog.logDebug("UverseProgram","Uverse program channel: " + channel);
		UveLog.logDebug("UverseProgram","Uverse program duration: " + duration);
		UveLog.logDebug("UverseProgram","Uverse program time: " + (time));
		UveLog.logDebug("UverseProgram","Uverse program title: " + title);
		UveLog.logDebug("UverseProgram","Uverse program description: " + description);
		UveLog.logDebug("UverseProgram","Uverse program tune: " + tune);
		UveLog.logDebug("UverseProgram","Uverse program episode: " + episode);
		UveLog.logDebug("UverseProgram","Uverse program rating: " + rating);
	}

	/**
	 * Represents a U-verse dvr recording instance
	 * @param type programType DVR
	 * @param channel The recording channel
	 * @param duration The recording duration
	 * @param time The recording start
	 * @param title The recording title
	 * @param description The program description
	 * @param tune The recording tune info
	 * @param status The recording status (watched/unwatched)
	 * @param ratings The recording ratings info
	 */
	public UverseProgram(String type, int channel, String duration, Date time, String title,
			String description,String tune, String status, String ratings )
	{
		// There is no episode parameter here, so this reads the field, which is still null and
		// becomes "".
		if (episode == null)
			episode = "";
		if (type == null)
			type = "";
		if (time == null)	
			time = new Date();
		if (duration == null)
			duration = "";
		if (title == null)
			title = "";
		if (description == null)
			description = "";
		if (tune == null)
			tune = "";
		if (status == null)
			status = "";
		if (ratings == null)
			ratings = "";
		
		// This constructor fills recordingType and never sets programType, so getProgramType()
		// returns null for these instances.
		recordingType = type;
		this.setChannel(channel);
		this.setDuration(duration);
		this.setTime(time);
		this.setTitle(title);
		this.setDescription(description);
		this.setStatus(status);
		// As in the other constructor, setTune follows setChannel so that a channel parsed from
		// the tune string wins.
		this.setTune(tune);
		this.ratings = ratings;
		
		UveLog.logDebug("UverseProgram","Uverse program/recording created ");
		UveLog.logDebug("UverseProgram", "Uverse program recordingType: " + type);
		UveLog.logDebug("UverseProgram", "Uverse program channel: " + channel);
		UveLog.logDebug("UverseProgram", "Uverse program duration: " + duration);
		UveLog.logDebug("UverseProgram", "Uverse program time: " + (time));
		UveLog.logDebug("UverseProgram", "Uverse program title: " + title);
		UveLog.logDebug("UverseProgram", "Uverse program description: " + description);
		UveLog.logDebug("UverseProgram", "Uverse program tune: " + tune);
		UveLog.logDebug("UverseProgram", "Uverse program status: " + status);
		UveLog.logDebug("UverseProgram", "Uverse program ratings: " + ratings);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		// The null checks are needed because recordings built with a String type have no
		// programType.
		return "Type: " + (this.getProgramType() == null?"null":this.getProgramType().toString()) + "; Channel: " + this.getChannel() + 
			"; Duration: " + this.getDuration() + "; Time: " + (this.getTime() == null?"null":this.getTime().toString()) +
			"; Title: " + this.getTitle();
	}
	/**
	 * @param newTitle the program title to set
	 */
	protected void setTitle(String newTitle)
	{
		this.title = newTitle;
	}
	
	/**
	 * @return the program title
	 */
	public String getTitle()
	{
		return title;
	}
	
	/**
	 * @param newdescription the program description to set
	 */
	protected void setDescription(String newdescription)
	{
		this.description = newdescription;
	}
	
	/**
	 * @return the program description
	 */
	public String getDescription()
	{
		return description;
	} 
	
	/**
	 * @param newepisode the program episode number to set
	 */
	protected void setEpisode(String newepisode)
	{
		this.episode = newepisode;
	}
	
	/**
	 * @return the program episode number
	 */
	public String getEpisode()
	{
		return episode;
	} 
	
	/**
	 * @param duration the program duration to set
	 */
	protected void setDuration(String duration)
	{
		this.duration = duration;
	}
	
	/**
	 * @return the program duration 
	 */
	public String getDuration()
	{
		return duration;
	}
	
	/**
	 * @return the program type
	 */
	public uverseProgramType getProgramType()
	{
		return programType;
	}

	/**
	 * @param newChannel the program channel to set
	 */
	protected void setChannel(int newChannel)
	{
		this.channel = newChannel;
	}
	
	/**
	 * @return the program channel
	 */
	public int getChannel()
	{
		return channel;
	}

	/**
	 * @param newTune the tune data to set
	 */
	protected void setTune(String newTune)
	{
		// The tune string is stored unchanged even when the channel cannot be parsed from it.
		String channelStr = null;
		this.tune = newTune;
		if(newTune!=null) {
			// Without an '&' the channel keeps its earlier value.
			if(newTune.indexOf("&") !=-1) {
				// The channel is the text between the first '=' and the first '&'; for example
				// "ch=105&x=1" gives "105", so the channel becomes 105.
				channelStr = newTune.substring(newTune.indexOf("=")+1,newTune.indexOf("&"));
				try {
					this.setChannel(Integer.parseInt(channelStr));
				} catch(NumberFormatException NaN) {
					// A non-numeric value leaves the earlier channel in place and raises no error.
					return;
				}
			}
		} 
	}
	
	/**
	 * @return the tune data
	 */
	public String getTune()
	{
		return tune;
	}

	/**
	 * @param newTime the program start to set
	 */
	protected void setTime(Date newTime)
	{
		this.time = newTime;
	}
	
	/**
	 * @return the program start
	 */
	public Date getTime()
	{
		return time;
	}
	
	/**
	 * @return the recording type
	 */
	protected String getRecordingType()
	{
		return recordingType;
	}

	/**
	 * @param newStatus the recording status to set
	 */
	protected void setStatus(String newStatus)
	{
		this.status = newStatus;
	}
	
	/**
	 * @return the recording status
	 */
	public String getStatus()
	{
		return status;
	}

	/**
	 * @return the ratings data
	 */
	public String getRatings()
	{
		return ratings;
	}

	/**
	 * @param newHD the HD flag to set
	 */
	protected void setHD(boolean newHD)
	{
		UveLog.logDebug("UverseProgram","HD: " + newHD);
		this.hd = newHD;
	}
	
	/**
	 * @return whether program is HD or not
	 */
	public boolean isHD()
	{
		return hd;
	}

	/**
	 * @param newRef the program Ref number to set
	 */
	protected void setRef(int newRef)
	{
		this.ref = newRef;
	}
	
	/**
	 * @return the program Ref number
	 */
	public int getRef()
	{
		return ref;
	}

}
