package com.att.uve;

import com.att.uve.Metrics.Metric;

/**
 * TuneToChannelNumberCommand
 */
public final class uveTuneToChannelNumberCommand extends uveBaseCommand {

	/**
	 * Simple Channel Number
	 * @param channelNum - channel number to tune to
	 */
	public uveTuneToChannelNumberCommand(int channelNum) {
		UveLog.logDebug("uveTuneToChannelNumberCommand", "Creating uveTuneToChannelNumberCommand with #: " + channelNum);
		metricName = Metric.tunetonumbers;
		// The number is sent as given, including zero or negative values, with type channelNumber.
		commands.add(new CommandArgs("tune", "s=" + channelNum + "&type=channelNumber"));
	}
	
	/**
	 * Tune to the display channel of a program
	 * @param program - program object which is set up with the channel number
	 */
	public uveTuneToChannelNumberCommand(UverseProgram program) {
		// A null program is rejected before anything is logged or queued.
		if(program == null)
		{
			throw new IllegalArgumentException("url sent to uveTuneToURLCommand cannot be null or empty");
		}
		else
		{
			UveLog.logDebug("uveTuneToChannelNumberCommand", "Creating uveTuneToChannelNumberCommand with UverseProgram: " + program.toString());
			metricName = Metric.tunetonumbers;
        	// The program's channel is sent with type displayChannel, unlike the int constructor.
        	commands.add(new CommandArgs("tune", "s=" + program.getChannel() + "&type=displayChannel"));
		}
	}
	
	/**
	 * @brief Copy constructor
	 * 
	 * @param copy TuneToChannelNumberCommand to copy
	 */
	protected uveTuneToChannelNumberCommand(uveTuneToChannelNumberCommand copy) {
		super(copy);
	}	
}
