/*
 * Holds the text and numeric code of one command result.
 */
package com.att.uve;

class CommandResponse
{
	public String	resultText;
	public int		resultCode;

	public CommandResponse(String resultText, int code)
	{
		this.resultText = resultText;
		this.resultCode = code;
	}
}
