/*
 * Sends an "info" command and turns the XML reply into a list of UverseProgram entries.
 * processResponse builds a pull parser and looks for a response element. Inside it, each programs
 * element is handed to parsePrograms, which reads the attributes of each program element into a
 * UverseProgram. Both methods share the parser field. parsePrograms must start with the parser on
 * the programs start tag, and it returns with the parser on the matching end tag. If an
 * XmlPullParserException occurs, the entries added in that pass are dropped, the text goes through
 * massageInput, and the parse is tried once more.
 */
package com.att.uve;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class uveInfoCommand extends uveBaseCommand {
	/**
	 * New entries are appended to this list, so entries that were already here survive a call to
	 * processResponse.
	 */
	ArrayList<UverseProgram> programs = new ArrayList<UverseProgram>();
	private XmlPullParser parser;
	
	uveInfoCommand() {
		super();
		metricName = Metrics.Metric.info;
		commands.add(new CommandArgs("info", null));
		this.ignoreResult = true;
	}
	
	protected uveInfoCommand(uveInfoCommand copy) {
		super(copy);
		if (copy.programs != null) {
			// The copy gets its own list that holds the same UverseProgram objects, so adding to
			// or removing from one list does not change the other.
			programs = new ArrayList<UverseProgram>(copy.programs);
		}
	}
	
	/**
	 * Expects the parser on the programs start tag. Reads every program until the programs end tag.
	 */
	private void parsePrograms() throws XmlPullParserException, IOException {
		final String tagName = "program";
		String lastTag = null;
		boolean end = false;

		// The parser first moves past the programs start tag. The loop then stops only on an end
		// tag named programs, in any letter case.
		int eventType = this.parser.next();
		while (!end) {
			switch(eventType) {
			case XmlPullParser.START_TAG:
				lastTag = parser.getName();
				
				// Other elements nested in programs are skipped, so only program elements create
				// entries.
				if (lastTag.equalsIgnoreCase(tagName)) {
					String assetType = null;
					String channel = null;
					String desc = null;
					String duration = null;
					String ref = null;
					String timeSaved = null;
					String title = null;
					String tune = null;
					String episode = null;
					String ratings = null;
					String hd = null;
					
					// Attribute names are matched without regard to case and unknown names are
					// ignored. If a name repeats, the last value wins.
					for (int i = 0; i < this.parser.getAttributeCount(); i++) {
						String attributeName = this.parser.getAttributeName(i);
						
						if (attributeName.equalsIgnoreCase("assetType")) {
							assetType = this.parser.getAttributeValue(i);
						}
						else if(attributeName.equalsIgnoreCase("ch")) {
							channel = this.parser.getAttributeValue(i);
						}
						else if(attributeName.equalsIgnoreCase("desc")) {
							desc = this.parser.getAttributeValue(i);
						}
						else if(attributeName.equalsIgnoreCase("dur")) {
							duration = this.parser.getAttributeValue(i);
						}
						else if(attributeName.equalsIgnoreCase("ref")) {
							ref = this.parser.getAttributeValue(i);
						}
						else if(attributeName.equalsIgnoreCase("time")) {
							timeSaved = this.parser.getAttributeValue(i);
						}
						else if(attributeName.equalsIgnoreCase("title")) {
							title = this.parser.getAttributeValue(i);
						}
						else if(attributeName.equalsIgnoreCase("tune")) {
							tune = this.parser.getAttributeValue(i);
						}
						else if(attributeName.equalsIgnoreCase("episode")) {
							episode = this.parser.getAttributeValue(i);
						}
						else if(attributeName.equalsIgnoreCase("ratings")) {
							ratings  = this.parser.getAttributeValue(i);
						}
						else if(attributeName.equalsIgnoreCase("hd")) {
							hd = this.parser.getAttributeValue(i);
						}
					}
					
					// An assetType other than live, DVR, VOD or none leaves type null, and the
					// program is still added. For "none" the break leaves the switch, so nothing
					// is added.
					UverseProgram.uverseProgramType type = null;
					
					if (assetType.equalsIgnoreCase("live")) { //live
						type = UverseProgram.uverseProgramType.LiveTV;
					}
					else if (assetType.equalsIgnoreCase("DVR")) {
						type = UverseProgram.uverseProgramType.DVR;
					}
					else if (assetType.equalsIgnoreCase("VOD")) { //VOD
						type = UverseProgram.uverseProgramType.StreamProgramType;
					}
					else if (assetType.equalsIgnoreCase("none")) { //no content playing
						//no program
						break;
					}
					
					Date date = null;
					if (timeSaved != null) {
						// The time is read as GMT. The single H lets the hour have one or two
						// digits. If parsing fails, date stays null and the program is still
						// added.
						SimpleDateFormat v_Format = new SimpleDateFormat("yyyy'-'MM'-'dd'T'H':'mm':'ss",Locale.getDefault());
						v_Format.setTimeZone(TimeZone.getTimeZone("GMT"));
						
						try {
							date = v_Format.parse(timeSaved);
						}
						catch (ParseException v_Exception)
						{
							UveLog.logDebugWithTrace("uveInfoCommand", "Unable to parse date: " + timeSaved, v_Exception);
						}
					}
					
					// A missing or empty ch attribute gives channel 0. Non-numeric text throws
					// NumberFormatException, which propagates out of processResponse.
					int chInt = 0;
					if (channel != null && channel.length() > 0) {
						chInt = Integer.parseInt(channel);
					}
						
					UverseProgram program = new UverseProgram(type, chInt, duration, date, title, desc, tune, episode, ratings);
					
					if (ref != null && ref.length() > 0) {
						// A ref that is not numeric throws NumberFormatException, which leaves
						// processResponse uncaught, just as a bad ch value does.
						Integer recordingRef = new Integer(ref);
						program.setRef(recordingRef);
					}
					// HD is set only when the hd attribute is exactly "1". Any other value leaves
					// the program's default.
					if (hd != null && hd.equalsIgnoreCase("1")) {
						program.setHD(true);
						
					}
					
					this.programs.add(program);
				}

				break;
				
			case XmlPullParser.END_TAG:
				end = parser.getName().equalsIgnoreCase("programs");
				break;
			}
			
			// On the programs end tag the parser is not advanced, so the caller's own next() is
			// the call that moves past it.
			if (!end) {
				eventType = this.parser.next();
			}
		}
	}
	
	@Override
	protected final void processResponse(String Result, int commandResultCode)
	{
		super.processResponse(Result,commandResultCode);

		// A null reply leaves programs unchanged.
		if (Result == null) 
		{
			UveLog.logDebug("uveInfoCommand", "Unable to generate InfoCommand: Result is null");
			return;
		}
		
		XmlPullParserFactory factory;

		try {
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			parser = factory.newPullParser();
		} catch (XmlPullParserException v_Exception) {
			UveLog.logDebugWithTrace("uveInfoCommand", "Unable to generate InfoCommand", v_Exception);
		}

		// try up to 2 times
		int v_TryCount = 0;
		// The list size is recorded before parsing, so a failed pass removes only the entries it
		// added itself.
		int kept = programs.size();
		try {
			do {
				try {
					final String tagName = "response";
					String lastTag = null;
					boolean end = false;
					int eventType = -1;

					// Each attempt parses Result again from its first character, so a retry reads
					// the massaged text from the start.
					parser.setInput(new StringReader(Result));
					eventType = parser.getEventType();
					// parse until we hit the end OR no more tokens left
					while (eventType != XmlPullParser.END_DOCUMENT) {
						switch (eventType) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							lastTag = parser.getName();
							// Unlike programs, the response tag must match exactly, including
							// case.
							if (lastTag.equals(tagName)) {
								eventType = parser.next();
								while (eventType != XmlPullParser.END_DOCUMENT && !end) {
									switch (eventType) {
									case XmlPullParser.START_TAG:
										lastTag = parser.getName();
										if (lastTag.equalsIgnoreCase("programs")) {
											parsePrograms();
										}
										break;

									case XmlPullParser.END_TAG:
										lastTag = parser.getName();
										// Once the response end tag is seen, the inner loop exits.
										// The outer loop then keeps calling next() until
										// END_DOCUMENT.
										end = lastTag.equals(tagName);
										break;
									}

									eventType = parser.next();
								}
							}
						break;
						case XmlPullParser.END_TAG:
							break;
						}
						eventType = parser.next();
					}
					// Setting the count to 2 is what ends the do-while after a successful parse.
					v_TryCount = 2;
				} catch (XmlPullParserException v_Exception) {
					// The first failure makes the count 1: partial entries are cleared and the
					// massaged text is retried. A second failure makes it 2: the error is logged
					// and the loop ends, and entries from that second pass stay in the list.
					v_TryCount++;
					if (v_TryCount < 2) {
						UveLog.logDebug("uveInfoCommand", "Problem parsing reply to info command, attempting to recover");
						programs.subList(kept, programs.size()).clear();
						Result = massageInput(Result);
					} else {
						UveLog.logDebugWithTrace("uveInfoCommand", "Unable to generate InfoCommand", v_Exception);
					}
				}
			} while (v_TryCount != 2);
		} catch (IOException v_Exception) {
			// An IOException ends the parse with no retry.
			UveLog.logDebugWithTrace("uveInfoCommand", "Unable to generate InfoCommand", v_Exception);
		}
	}

}
