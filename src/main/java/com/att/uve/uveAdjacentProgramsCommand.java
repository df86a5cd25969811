package com.att.uve;

import com.att.uve.Metrics.Metric;
import java.util.Iterator;

/**
 * Represents a command for retrieving programs adjacent to the specified
 * program within the program guide for the specified channel.
 * This command is only supported when the UVE content server is an HH device.
 * No cached data or external content server data is used for these requests.
 * 
 */
public final class uveAdjacentProgramsCommand extends uveBaseChannelCommand {

	/**
	 * The command args for the command.
	 */
	private uveBaseCommand.CommandArgs commandArgs;
	
	/**
	 * Constructs the command instance.
	 */
	public uveAdjacentProgramsCommand() {
		metricName = Metric.adjprograms;
		// Every instance carries one surf command whose args start as null; the channel
		// constructor fills them in.
		commandArgs = new CommandArgs("surf",null);
		commands.add(commandArgs);
	}

	protected uveAdjacentProgramsCommand(uveAdjacentProgramsCommand command) {
		super(command);
	}
	
	public uveAdjacentProgramsCommand(int currentChannel) {
		this();
		metricName = Metric.adjprograms;
		// Channel 7 gives the args "channel=7".
		commandArgs.args = "channel=" + currentChannel;
	}
	
	/**
	 * Gets the results as an array of UverseProgram objects.
	 * 
	 * @return The program list.
	 */
	@Override
	public final Iterator<UverseProgram> getPrograms() {
		Iterator<UverseProgram> iterReturn = null;
				
		// Returns null, not an empty iterator, when no programs are loaded.
		if (programs != null) {
			iterReturn = programs.iterator();
		}
		
		return iterReturn;
	}
}
