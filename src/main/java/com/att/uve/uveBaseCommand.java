/*
 * Holds the state shared by the device commands: the name and argument pairs to send, issue and
 * answer times, the response, timing metrics and a success flag. Subclasses add to commands, and a
 * subclass override of processResponse calls this one first so isSuccessful is set before parsing.
 * copyCommand duplicates a command through its subclass's copy constructor, which in turn runs the
 * copy constructor here. The static massageInput cuts stray text around a reply and escapes
 * ampersands that don't start a known XML entity, so a reply the parser rejected can be parsed
 * again.
 */
package com.att.uve;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public abstract class uveBaseCommand  {

	/**
	 * One command to send, such as "open" with a "url=" argument; as an inner class, each instance
	 * holds a reference to its enclosing command.
	 */
	public class CommandArgs {
		String name;
		String args;
		
		protected CommandArgs(String name, String args) {
			super();
			this.args = args;
			this.name = name;
		}


		public CommandArgs(CommandArgs src) {
			this(src.name,src.args);
		}
	}
	
	protected Date whenIssued = null;
	protected Date whenAnswered = null;

	protected Boolean ignoreResult = false;
	public boolean isSuccessful = false;
	protected CommandResponse response = null;
	protected Metrics.Metric metricName = Metrics.Metric.stbsendcommand;
	protected Metrics.Timing metric = null;
	/**
	 * Subclass constructors add entries here; a copy gets a new list holding the same CommandArgs
	 * objects.
	 */
	protected List<CommandArgs> commands = new ArrayList<CommandArgs>();
	

	protected uveBaseCommand() {
		super();
	}

	/**
	 * Dates are cloned and the response is rebuilt from its text and code, so the copy shares none
	 * of them, while the CommandArgs in commands are shared objects in a new list.
	 */
	protected uveBaseCommand(uveBaseCommand src) {
		this();
		if (src.commands != null) {
			commands = new ArrayList<CommandArgs>(src.commands);
		}
		ignoreResult = src.ignoreResult.booleanValue();
		isSuccessful = src.isSuccessful;
		if (src.metric != null) {
			metric = new Metrics.Timing(src.metric);
		}
		metricName = src.metricName;
		if (src.response != null) {
			response = new CommandResponse(src.response.resultText, src.response.resultCode);
		}
		if (src.whenAnswered != null) {
			whenAnswered = (Date) src.whenAnswered.clone();
		}
		if (src.whenIssued != null) {
			whenIssued = (Date) src.whenIssued.clone();
		}

	}

	/**
	 * The first instanceof that matches decides the copy, so a subtype listed after one of its
	 * supertypes would be copied as the supertype; a type not listed comes back as the same
	 * object, not a copy.
	 */
	static uveBaseCommand copyCommand (uveBaseCommand src) {
		
		if (src instanceof ActivityCommand) {
			return new ActivityCommand((ActivityCommand) src);
		} else if (src instanceof uveInfoCommand) {
			return new uveInfoCommand((uveInfoCommand) src);
		} else if (src instanceof uveRemoteButtonCommand) {
			return new uveRemoteButtonCommand((uveRemoteButtonCommand) src);
		} else if (src instanceof uveListenCommand) {
			return new uveListenCommand((uveListenCommand) src);
		} else if (src instanceof uveOpenURLCommand) {
			return new uveOpenURLCommand((uveOpenURLCommand) src);
		} else if (src instanceof uveCurrentChannelCommand) {
			return new uveCurrentChannelCommand((uveCurrentChannelCommand) src);
		} else if (src instanceof uveTuneToCallLettersCommand) {
			return new uveTuneToCallLettersCommand((uveTuneToCallLettersCommand) src);
		} else if (src instanceof uveTuneToChannelNumberCommand) {
			return new uveTuneToChannelNumberCommand((uveTuneToChannelNumberCommand) src);
		} else if (src instanceof uveTuneToURLCommand) {
			return new uveTuneToURLCommand((uveTuneToURLCommand) src);
		} else if (src instanceof uveRequestCommand) {
			return new uveRequestCommand((uveRequestCommand) src);
		} else if (src instanceof uveRecordingsCommand) {
			return new uveRecordingsCommand((uveRecordingsCommand) src);
		} else if (src instanceof uveSeekTimeCommand) {
			return new uveSeekTimeCommand((uveSeekTimeCommand) src);
		} else if (src instanceof uveSendEventCommand) {
			return new uveSendEventCommand((uveSendEventCommand) src);
		} else if (src instanceof uveSubtitlesCommand) {
			return new uveSubtitlesCommand((uveSubtitlesCommand) src);
		} else if (src instanceof uveAdjacentProgramsCommand) {
			return new uveAdjacentProgramsCommand((uveAdjacentProgramsCommand) src);
		} else if (src instanceof uveIsAppCurrentlyRunningCommand) {
			return new uveIsAppCurrentlyRunningCommand((uveIsAppCurrentlyRunningCommand) src);
		} 
		return src;
	}

	protected void processResponse(String strResult, int nResponseCode) {
		// Only 200 and 204 count as success; any other code, including another 2xx such as 201,
		// clears the flag. strResult is not read here.
		if (nResponseCode == 204 || nResponseCode == 200) {
			isSuccessful = true;
		} else {
			isSuccessful = false;
		}

	}

	/**
	 * Builds a space-separated key=value summary; unset dates, response and metric print as
	 * "null".
	 */
	protected String getString() {
		StringBuffer sb = new StringBuffer();
		sb.append(metricName.toString()).append(" ");
		sb.append("ignoreResult=").append(ignoreResult).append(" ");
		sb.append("isSuccessful=").append(isSuccessful).append(" ");
		sb.append("whenIssued=").append(whenIssued).append(" ");
		sb.append("whenAnswered=").append(whenAnswered).append(" ");
		sb.append("response=").append(response).append(" ");
		sb.append("metric=").append(metric).append(" ");
		return sb.toString();
	}

    protected void setResponse(CommandResponse resp) {
		response = resp;
	}
	
	/**
	 * Returns the command response, if any, else null.
	 * @return the command response.
	 */
	protected CommandResponse getResponse() {
		return this.response;
	}

	/*
	 * Known XML escape sequences, used to tell bare ampersands from escaped ones.
	 */

	private static HashMap<String, String> xmlEscapes;
	static {
		// Only the values are consulted, as the five named entities that count as already escaped.
		// A numeric reference such as "&#38;" is not among them and gets escaped again.
		xmlEscapes = new HashMap<String, String>();
		xmlEscapes.put("&", "&amp;");
		xmlEscapes.put("<", "&lt;");
		xmlEscapes.put(">", "&gt;");
		xmlEscapes.put("'", "&apos;");
		xmlEscapes.put("\"", "&quot;");
	}
	/**
	 * Sometimes we get bad xml back from the STB, try to tidy it up and send it out.
	 * 
	 * @param input the string which needs to be processed.
	 * @return cleaned up xml
	 */
	protected static String massageInput(String input) {
		// Trimming runs before escaping so text outside the XML is dropped rather than escaped;
		// for example "xx<?xml?><response>a & b</response>yy" becomes "<?xml?><response>a &amp;
		// b</response>".
		String trimmed;
		String escaped;
		
		trimmed = correctBeginningAndEnd(input);
		
		escaped = replaceBareAmpersandsInsideXML(trimmed);
		
		return escaped;
	}
	/**
	 * Remove stray symbols at the beginning and end of the xml.
	 * @param input the string which needs to be processed.
	 * @return the post processed string.
	 */
	protected static String correctBeginningAndEnd(String input) {
		// A null input comes back as null. If "<?xml" or "</response>" is absent, a warning is
		// logged and that end is left as it is.
		String result = input;
		if (input != null) {
			if (!result.startsWith("<?xml")) {
				if (result.indexOf("<?xml")>=0) {
					UveLog.logWarn("processResponse", "Bad XML returned. Removed garbage from beginning of XML.");
					result = result.substring(result.indexOf("<?xml"));
				} else {
					UveLog.logWarn("processResponse", "Bad response returned, improperly started XML. Cannot recover.");
				}
			} 

			if (!result.endsWith("</response>")) {
				if (result.indexOf("</response>")>=0) {
					UveLog.logWarn("processResponse", "Bad XML returned. trimming the end of the response");
					// Cuts after the first "</response>", so everything after it, even a second
					// response, is dropped.
					result = result.substring(0,result.indexOf("</response>") + "</response>".length());
				} else {
					UveLog.logWarn("processResponse", "Bad response returned, improperly ended XML.  Cannot recover.");
				}
			}
		}
		return result;
	}
	/**
	 * Replace bare ampersands inside xml with escaped sequence so that the xml parser can handle it.
	 * @param input the string to be processed.
	 * @return the post processed string.
	 */
	protected static String replaceBareAmpersandsInsideXML(String input) {
		StringBuilder sb = new StringBuilder();
		int ampPos, semicolonPos;
		int currentPos = 0;

		if (input == null) {
			return null;
		}

		// For each '&', the text up to the next ';' is compared with the five entities: a match is
		// copied and skipped, otherwise "&amp;" is written and scanning resumes just after the
		// '&'. For example "a&b;c&amp;" gives "a&amp;b;c&amp;".
		while (currentPos < input.length()) {
			ampPos = input.indexOf('&', currentPos);

			if (ampPos >= 0) {
				if (ampPos != 0) sb.append(input.substring(currentPos, ampPos));
				// The ';' found may be far off, past other '&' signs; such a span matches no
				// entity, so the '&' is escaped.
				semicolonPos = input.indexOf(';', ampPos);
				if (semicolonPos >= 0) {
					String escape = input.substring(ampPos, semicolonPos + 1);
					if (xmlEscapes.values().contains(escape)) {
						sb.append(escape);
						currentPos = semicolonPos + 1;
					} else {
						UveLog.logWarn("processResponse", "Bad XML returned. Escaped bare ampersands.");
						sb.append("&amp;");
						currentPos = ampPos + 1;
					}
				} else {
					UveLog.logWarn("processResponse", "Bad XML returned. Escaped bare ampersands.");
					sb.append("&amp;");
					currentPos = ampPos + 1;
				}
			} else {
				sb.append(input.substring(currentPos, input.length()));
				currentPos = input.length();
			}
		}

		return sb.toString();
	}

}
