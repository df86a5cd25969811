/*
 * Sends an "activity" command and reads the XML reply into four flags: awake, recording, streaming
 * and screensaver. processResponse builds a pull parser, finds the response element, and hands
 * each data element to parseDataItems. parseDataItems reads each item's name and value attributes
 * and converts the value with parseFlag. A parse error triggers one retry on text passed through
 * massageInput, while a second error or an I/O error is logged and parsing stops. Flags not named
 * in the reply keep their earlier values.
 */
package com.att.uve;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

final class ActivityCommand extends uveBaseCommand {
	
	/**
	 * Defaults to awake and not recording until a reply says otherwise; these two are
	 * package-visible, unlike the streaming and screensaver flags.
	 */
	boolean isAwake = true;
	boolean isRecording = false;

	private boolean isStreaming = false;
	private boolean isScreenSaverOn = false;

	/**
	 * Created anew on each processResponse call and shared with parseDataItems, which keeps
	 * reading from the parser's current position.
	 */
	private XmlPullParser parser;
	
	protected ActivityCommand() {
		super();
		metricName = Metrics.Metric.activity;
		ignoreResult = true;
		commands.add(new CommandArgs("activity", null));
	}
	
	/**
	 * Copies the four flags but not the parser, since processResponse creates its own.
	 */
	protected ActivityCommand(final ActivityCommand other) {
		super(other);
		isAwake = other.isAwake;
		isRecording = other.isRecording;
		isScreenSaverOn = other.isScreenSaverOn;
		isStreaming = other.isStreaming;
	}

	@Override
	protected final String getString() {
		final StringBuffer sb = new StringBuffer(super.getString());
		sb.append(" isAwake=").append(isAwake);
		sb.append(" isRecording=").append(isRecording);
		sb.append(" isScreenSaverOn=").append(isScreenSaverOn);
		sb.append(" isStreaming=").append(isStreaming);
		return sb.toString();
	}
	
	/**
	 * Only a value that parses to integer 1 gives true: "1" and "01" give true and "2" gives
	 * false. Null, empty or non-numeric text such as "yes" gives false, and non-numeric text also
	 * logs an error.
	 */
	private static boolean parseFlag(final String value) {
		if (value == null || value.length() <= 0)
			return false;
		int v = 0;
		try {
			v = new Integer(value);
		} catch (final Exception e) {
			UveLog.logErrorWithTrace("uveActivityCommand", "Unable to convert string to int", e);
			return false;
		}
		if (value != null && v == 1)
			return true;
		return false;
	}
	
	@Override
	protected final void processResponse(String conResultText, final int conResultCode) {
		super.processResponse(conResultText, conResultCode);
		// A null reply leaves every flag unchanged.
		if (conResultText == null) {
			UveLog.logDebug("uveActivityCommand", "Unable to generate RecordingsCommand: Result is null"); //$NON-NLS-1$
			return;
		}
		try {
			final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			parser = factory.newPullParser();
		} catch (final XmlPullParserException e) {
			UveLog.logDebugWithTrace("uveActivityCommand", "Unable to generate RecordingsCommand", e); //$NON-NLS-1$
		}
		final String tag = "response"; //$NON-NLS-1$

		int attempts = 0;
		try {
			do {
				try {
					// Each attempt restarts from the beginning of the current text, so values read
					// before a failure can be overwritten by the retry.
					parser.setInput(new StringReader(conResultText));
					int eventType = parser.getEventType();
					boolean doneProcessing = false;
					// The outer scan skips everything until a response start tag. The inner loop
					// then handles data elements until the matching response end tag.
					for (String name = null; !(eventType == XmlPullParser.END_DOCUMENT || doneProcessing); eventType = parser.next()) {
						switch (eventType) {
						case XmlPullParser.START_TAG:
							name = parser.getName();
							if (name.equals(tag)) { // $NON-NLS-1$
								eventType = parser.next();
								for (; !(eventType == XmlPullParser.END_DOCUMENT || doneProcessing); eventType = parser
										.next()) {
									switch (eventType) {
									case XmlPullParser.START_TAG:
										name = parser.getName();
										if (name.equalsIgnoreCase("data")) { //$NON-NLS-1$
											parseDataItems();
										}
										break;
									case XmlPullParser.END_TAG:
										name = parser.getName();
										// Setting doneProcessing here also ends the outer loop, so
										// content after the first response element is never read.
										doneProcessing = name.equals(tag);
										break;
									}
								}
							}
							break;
						case XmlPullParser.END_TAG:
							break;
						}
					}
					// Marks success, since 2 is the loop's exit value.
					attempts = 2;
				} catch (final XmlPullParserException e) {
					// On the first failure attempts becomes 1, and the text is cleaned by
					// massageInput and parsed again. A second failure reaches 2 and breaks out.
					++attempts;
					if (attempts < 2) { // Retry once with cleaned-up input.
						UveLog.logDebug("uveActivityCommand",
								"Problem parsing reply to activity command, attempting to recover");
						conResultText = massageInput(conResultText);
					} else {
						UveLog.logDebugWithTrace("uveActivityCommand", "Unable to generate ActivityCommand", e);
						break;
					}
				}
			} while (attempts != 2);
		} catch (final IOException e) {
			UveLog.logDebugWithTrace("uveActivityCommand", "Unable to generate ActivityCommand", e);
		}
	}
	
	/**
	 * Called with the parser on a data start tag. It reads items until the data end tag and leaves
	 * the parser there, so the caller's next() moves past it.
	 */
	private void parseDataItems() throws XmlPullParserException, IOException {
		final String tag = "data"; //$NON-NLS-1$
		boolean doneProcessing = false;
		int eventType = parser.next();
		while (!(eventType == XmlPullParser.END_DOCUMENT || doneProcessing)) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				final String name = parser.getName();
				if ("item".equalsIgnoreCase(name)) { //$NON-NLS-1$
					String itemName = "";
					// An item's name attribute must come before its value. Otherwise itemName is still
					// "" and the value is ignored. Unknown names are skipped.
					for (int i = 0; i < parser.getAttributeCount(); ++i) {
						final String attributeName = parser.getAttributeName(i);
						if (attributeName.equalsIgnoreCase("name")) { //$NON-NLS-1$
							itemName = parser.getAttributeValue(i);
						} else if (attributeName.equalsIgnoreCase("value")) { //$NON-NLS-1$
							if (itemName.equalsIgnoreCase("awake")) { //$NON-NLS-1$
								isAwake = parseFlag(parser.getAttributeValue(i));
							} else if (itemName.equalsIgnoreCase("streaming")) { //$NON-NLS-1$
								isStreaming = parseFlag(parser.getAttributeValue(i));
							} else if (itemName.equalsIgnoreCase("recording")) { //$NON-NLS-1$
								isRecording = parseFlag(parser.getAttributeValue(i));
							} else if (itemName.equalsIgnoreCase("screensaver")) { //$NON-NLS-1$
								isScreenSaverOn = parseFlag(parser.getAttributeValue(i));
							}
						}
					}
				}
				// Checks the element that has just started, so a nested data start tag also ends
				// the loop.
				doneProcessing = parser.getName().equals(tag);
				break;
			case XmlPullParser.END_TAG:
				doneProcessing = parser.getName().equals(tag);
				break;
			default:
				break;
			}
			// The parser is not advanced once done, which leaves the data end tag for the caller.
			if (!doneProcessing)
				eventType = parser.next();
		}
	}
}
