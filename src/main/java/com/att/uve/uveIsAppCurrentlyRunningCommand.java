package com.att.uve;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Sends the "Apps" command and records whether any application listed in the reply mentions
 * appName.
 */
public final class uveIsAppCurrentlyRunningCommand extends uveBaseCommand {
	private XmlPullParser parser;
	private String appName;
	private boolean currentRunning = false;
	
	/**
	 * Creates an uve command to determine if the given application is currently running on the STB
	 * 
	 * @param appName 
	 * 			A String that contains the application name
	 */
	public uveIsAppCurrentlyRunningCommand(String appName) {
		super();
		// An empty name is rejected as well as null.
		if (appName == null || appName.length() == 0) {
			throw new IllegalArgumentException("appName passed to uveIsAppCurrentlyRunningCommand cannot be null");
		}
		metricName = Metrics.Metric.isapprunning;
		commands.add(new CommandArgs("Apps", null));
		this.ignoreResult = false;
		this.appName = appName;
	}
	
	uveIsAppCurrentlyRunningCommand(uveIsAppCurrentlyRunningCommand copy) {
		super(copy);
		this.appName = copy.appName;
		// Copies the name and the result flag; the parser is not copied.
		this.currentRunning = copy.currentRunning;
	}
	
	/**
	 * Check if the requested application was running on its STB when processResponse was called
	 * 
	 * @return <code>true</code> If the requested application was running on its STB when the command was processed
	 * <code>false</code> If the requested application wasn't running on its STB when the command was processed
	 */
	public final boolean isCurrentRunning() {
		// Starts false and is only ever set to true, so once a processed reply matched, it stays
		// true for this command.
		return this.currentRunning;
	}
	
	/**
	 * Returns the appName that this command was requested to get the run status of
	 * 
	 * @return The appName that this command was requested to get the run status of
	 */
	public final String getAppNameRequested() {
		return this.appName;
	}
	
	@Override
	protected final void processResponse(String Result, int commandResultCode) {
		super.processResponse(Result, commandResultCode);
		
		if (Result == null){
			UveLog.logDebug("uveisAppCurrentRunningCommand", "Unable to generate uveIsAppCurrentlyRunningCommand: Result is null");
			return;
		}
		
		int tryCount = 0;
		XmlPullParserFactory factory;
		
		try {
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			this.parser = factory.newPullParser();
		} catch (XmlPullParserException v_Exception) {
			UveLog.logDebugWithTrace("uveisAppCurrentRunningCommand", "Unable to generate uveIsAppCurrentlyRunningCommand", v_Exception);
		}

		try {
			do {
				try {
					final String tagName = "response";
					String lastTag = null;
					boolean end = false;
					int eventType = -1;

					this.parser.setInput(new StringReader(Result));
					eventType = this.parser.getEventType();

					// Unlike the loop in uveInfoCommand, this one also stops once the closing
					// response tag sets end.
					while (eventType != XmlPullParser.END_DOCUMENT && !end) {
						switch (eventType) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							lastTag = this.parser.getName();
							if (lastTag.equals(tagName)) {
								eventType = this.parser.next();
								while (eventType != XmlPullParser.END_DOCUMENT && !end) {
									switch (eventType) {
									case XmlPullParser.START_TAG:
										lastTag = this.parser.getName();
										if (lastTag.equalsIgnoreCase("applications")) {
											this.processApplications();
										}
										break;

									case XmlPullParser.END_TAG:
										lastTag = parser.getName();
										end = lastTag.equals(tagName);
										break;
									}

									eventType = this.parser.next();
								}
							}
							break;
						case XmlPullParser.END_TAG:
							break;
						}
						eventType = this.parser.next();
					}
					tryCount = 2;
				} catch (XmlPullParserException v_Exception) {
					// Pre-increment: the first failure gives 1, so the input is massaged and
					// parsed again; the second gives 2, which logs and ends the loop.
					if (++tryCount < 2) {
						UveLog.logDebug("uveisAppCurrentRunningCommand", "Problem parsing reply to isAppCurrentlyRunning command, attempting to recover");
						Result = massageInput(Result);
					} else {
						UveLog.logDebugWithTrace("uveisAppCurrentRunningCommand", "Unable to generate isAppCurrentlyRunningCommand", v_Exception);
					}
				}
			} while (tryCount != 2);
		} catch (IOException v_Exception) {
			UveLog.logDebugWithTrace("uveisAppCurrentRunningCommand", "Unable to generate RecordingsCommand", v_Exception);
		}
	}
	
	/**
	 * Expects the parser on the applications start tag, and stops at END_DOCUMENT or at the
	 * applications end tag.
	 */
	protected final void processApplications() throws XmlPullParserException, IOException {
		final String tagName = "applications";
		String lastTag = null;
		boolean end = false;
		int eventType = parser.next();
		while (eventType != XmlPullParser.END_DOCUMENT && !end) {
			switch (eventType) {
				case XmlPullParser.START_TAG:
					lastTag = this.parser.getName();
					if (lastTag.equalsIgnoreCase("application")) {
						for (int i = 0; i < this.parser.getAttributeCount(); i++) {
							String value = this.parser.getAttributeValue(i);
							
							// Case-sensitive substring test against every attribute value, not
							// only a name: appName "TV" matches a value "MyTV".
							if(value.contains(this.appName)) {
								currentRunning = true;
							}
						}
					}
					break;

				case XmlPullParser.END_TAG:
					end = parser.getName().equalsIgnoreCase(tagName);
					break;
			}
			if (!end) {
				eventType = this.parser.next();
			}
		}
	}
	
}
