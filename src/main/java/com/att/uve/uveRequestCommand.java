package com.att.uve;

/**
 * A request to the set-top box by name, with its arguments already in query-string form.
 */
public final class uveRequestCommand extends uveBaseCommand {

	/**
	 * @param name the request's name, e.g. "channels"
	 * @param args its arguments, e.g. "index=-1&count=1"
	 */
	public uveRequestCommand(String name, String args) {
		commands.add(new CommandArgs(name, args));
	}

	protected uveRequestCommand(uveRequestCommand copy) {
		super(copy);
	}
}
