/*
 * Builds a "tune" command that selects a channel by its call letters and passes them as a
 * URL-encoded query value. A null or empty value is rejected in the constructor, before any
 * command is queued.
 */
package com.att.uve;

import com.att.uve.Metrics.Metric;
import java.net.URLEncoder;

/**
 * TuneToCallLettersCommand
 */
public final class uveTuneToCallLettersCommand extends uveBaseCommand {

	public uveTuneToCallLettersCommand(String callLetters) {
		// The exception is thrown before metricName is set or any command is added.
		if(callLetters == null || callLetters.length() == 0) {
			throw new IllegalArgumentException("callLetters sent to uveTuneToCallLettersCommand cannot be null or zero-length");
		} else {
			UveLog.logDebug("uveTuneToCallLettersCommand", "Creating uveTuneToCallLettersCommand with callLetters: " + callLetters);
			metricName = Metric.tunetoletters;

			// The value goes into a query string, so encoding turns a space into "+" and "&" into
			// "%26"; without it those characters would split or corrupt the arguments.
			callLetters = URLEncoder.encode(callLetters);
			
			commands.add(new CommandArgs("tune", "s=" + callLetters + "&type=callLetters"));
		}
	}

	/**
	 * @brief Copy constructor
	 * 
	 * @param copy TuneToCallLettersCommand to copy
	 */
	protected uveTuneToCallLettersCommand(uveTuneToCallLettersCommand copy) {
		super(copy);
	}	
}
