package com.att.uve;

import com.att.uve.Metrics.Metric;

/**
 * SendEventCommand
 */
public final class uveSendEventCommand extends uveBaseCommand {

	/**
	 * Constructor
	 * @param Event - name of event to send; "urn:" is prefixed if missing
	 */
	public uveSendEventCommand(String Event)
    {
		UveLog.logDebug("uveSendEventCommand", "Creating uveSendEventCommand with Event: " + Event);
    	metricName = Metric.sendevent;
    	// A null Event throws NullPointerException here. A name that already starts with "urn:" is
    	// sent unchanged.
    	if(!Event.startsWith("urn:")) {
    		Event = "urn:" + Event;
    	}
    	commands.add(new CommandArgs("event", "event=" + Event));
    }
    
    /**
     * @brief Copy constructor
     * 
     * @param copy SendEventCommand to copy
     */
    protected uveSendEventCommand(uveSendEventCommand copy) {
    	super(copy);
    }
}
