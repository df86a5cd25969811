package com.att.uve;

import com.att.uve.Metrics.Metric;

/**
 * SubtitlesCommand
 */
public final class uveSubtitlesCommand extends uveBaseCommand {

	private CommandArgs arguments;
	
	/**
	 * Names are sent lowercased, for example CC1 becomes "option=[cc1]".
	 */
	public enum uveSubtitle
	{
		hide, 
		DTVOff,
		DTV1,
		DTV2,
		DTV3,
		DTV4,
		DTV5,
		DTV6,
		Off,
		CC1,
		CC2,
		CC3,
		CC4
	}
	
	/**
	 * Constructor taking an on/off switch
	 * @param subtitlesEnabled - true sends the CC1 option, false sends the Off option
	 */
	public uveSubtitlesCommand(boolean subtitlesEnabled) {
		this.metricName = Metric.subtitles;
		UveLog.logDebug("uveSubtitlesCommand", "Creating uveSubtitlesCommand with value: " + new Boolean(subtitlesEnabled).toString());
		this.arguments = new CommandArgs("subtitles", null);
        // true sends "option=[cc1]" and false sends "option=[off]".
        if (subtitlesEnabled) {
        	// enabled subtitles use the CC1 option
        	this.arguments.args = "option=[" + uveSubtitle.CC1.toString().toLowerCase() + "]";
        } else {
        	this.arguments.args = "option=[" + uveSubtitle.Off.toString().toLowerCase() + "]";
        }
        commands.add(arguments);		
	}
	
	/**
	 * Constructor allowing option selection
	 * @param option - uveSubtitle enum to set the type of subtitles
	 */
	public uveSubtitlesCommand(uveSubtitle option) {
		this.metricName = Metric.subtitles;
		// A null option throws NullPointerException here.
		UveLog.logDebug("uveSubtitlesCommand", "Creating uveSubtitlesCommand with option: " + option.toString().toLowerCase());
		this.arguments = new CommandArgs("subtitles", "option=[" + option.toString().toLowerCase() + "]");
        commands.add(arguments);		
	}
	
	/**
	 * @brief Copy constructor
	 * 
	 * @param copy SubtitlesCommand to copy
	 */
	protected uveSubtitlesCommand(uveSubtitlesCommand copy) {
		super(copy);
		// A new CommandArgs is built so the copy does not share this arguments object with the
		// original.
		this.arguments = new CommandArgs(copy.arguments);
	}
}
