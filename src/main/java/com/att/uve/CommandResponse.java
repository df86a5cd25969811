package com.att.uve;

class CommandResponse
{
	public String	resultText;
	public int		resultCode;

	/**
	 * The first argument is stored as resultText unchanged.
	 */
	public CommandResponse(String command, int code)
	{
		this.resultText = command;
		this.resultCode = code;
	}
}
