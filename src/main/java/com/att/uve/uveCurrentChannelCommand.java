package com.att.uve;

import java.util.Iterator;

public final class uveCurrentChannelCommand extends uveBaseChannelCommand {

	public uveCurrentChannelCommand() {
		super();
		
		metricName = Metrics.Metric.currentchannel;
		// Exactly one channels request is queued. ignoreResult is false so that its result is
		// kept, which getUverseChannel and getPrograms then read.
		commands.add(new CommandArgs("channels", "index=-1&count=1&programs=1"));
		ignoreResult=false;
	}
	
	/**
	 * Copies only what the base copy constructor copies; no fields of this class are set here.
	 */
	protected uveCurrentChannelCommand(uveCurrentChannelCommand copyMe) {
		super(copyMe);
	}

	/* 
	 * overriding the default base class implementation for iterating over the
	 * programs so that a missing program list yields null
	 */
	@Override
	public Iterator<UverseProgram> getPrograms() {
		// Returns null, not an empty iterator, when no program list was received, so callers must
		// check for null.
		if(programs != null)
			return programs.iterator();
		return null;
	}
	
	/*
	 * the channel reported by this command
	 */
	public UverseChannel getUverseChannel() {
		return uChannel;
	}
}
