/*
 * Turns the XML reply of a channel command into a list of UverseProgram entries and one
 * UverseChannel field. processResponse builds a pull parser over the reply text, stores it in a
 * field and walks it. Inside the "response" element it hands "programs", "program" and "channel"
 * start tags to the private parse methods, which read attributes at the parser's current position
 * and append to programs or replace uChannel. If the parser throws XmlPullParserException, the
 * reply is cleaned once with massageInput and parsed a second time, after dropping the programs
 * the failed attempt added.
 */
package com.att.uve;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Base for commands whose replies carry channel and program data.
 *
 */
class uveBaseChannelCommand extends uveBaseCommand {
	
	/**
	 * Extends the base summary with the parsed programs and the channel; the channel prints as
	 * "null" until a "channel" tag has been parsed.
	 */
	@Override
	protected String getString() {
		StringBuffer sb = new StringBuffer(super.getString());
		if (programs!= null) sb.append(" Programs=").append(programs.toString());
		sb.append(" Channel=").append(uChannel);
		return sb.toString();
	}
	
	/**
	 * Starts empty, and every parsed program is appended. processResponse never clears it; a retry
	 * drops only what its failed attempt appended.
	 */
	ArrayList<UverseProgram> programs = new ArrayList<UverseProgram>();
	/**
	 * Set by parseChannel; each "channel" tag replaces it, so the last one in the reply wins, and
	 * a retry does not reset it.
	 */
	protected UverseChannel uChannel = null;
	/**
	 * Shared cursor: processResponse creates it and the parse methods read attributes and advance
	 * from wherever it stands, so each must be called only while it sits on its matching start
	 * tag.
	 */
	private XmlPullParser parser;
	
	protected uveBaseChannelCommand() {
		super();
	}
	
	/**
	 * The programs list is new but holds the same UverseProgram objects, and the channel is built
	 * with UverseChannel's copy constructor. A null programs list in the source becomes an empty
	 * one, and the parser is not copied.
	 */
	protected uveBaseChannelCommand (uveBaseChannelCommand src) {
		super(src);
		if (src.programs != null){
			programs = new ArrayList<UverseProgram>(src.programs);
		} else {
			programs = new ArrayList<UverseProgram>();
		}
		if (src.uChannel != null) {
			uChannel = new UverseChannel(src.uChannel);
		} else {
			uChannel = null;
		}
	}
	
	/**
	 * Builds one UverseProgram from the attributes of the "program" start tag the parser is on and
	 * appends it to programs; it does not advance the parser.
	 */
	private void parseProgram() {
		String type = null;
		String ch = null;
		String desc = null;
		String dur = null;
		String refStr = null;
		String timeStr = null;
		String title = null;
		String tune = null;
		String episode = null;
		String ratings = null;
		String hd = null;
		
		//get the attributes
		for (int idx=0;idx<parser.getAttributeCount(); idx++) {
			// Attribute names match case-insensitively; unknown attributes are ignored, and a
			// repeated one keeps its last value.
			String attrName = parser.getAttributeName(idx);
			if (attrName.equalsIgnoreCase("assetType")) {
				type=parser.getAttributeValue(idx);
			} else if (attrName.equalsIgnoreCase("ch")) {
				ch=parser.getAttributeValue(idx);
			} else if (attrName.equalsIgnoreCase("desc")) {
				desc=parser.getAttributeValue(idx);
			} else if (attrName.equalsIgnoreCase("dur")) {
				dur=parser.getAttributeValue(idx);
			} else if (attrName.equalsIgnoreCase("ref")) {
				refStr=parser.getAttributeValue(idx);
			} else if (attrName.equalsIgnoreCase("time")) {
				timeStr=parser.getAttributeValue(idx);
			} else if (attrName.equalsIgnoreCase("title")) {
				title=parser.getAttributeValue(idx);
			} else if (attrName.equalsIgnoreCase("tune")) {
				tune=parser.getAttributeValue(idx);
			} else if (attrName.equalsIgnoreCase("episode")) {
				episode=parser.getAttributeValue(idx);
			} else if (attrName.equalsIgnoreCase("ratings")) {
				ratings=parser.getAttributeValue(idx);
			} else if (attrName.equalsIgnoreCase("hd")) {
				hd=parser.getAttributeValue(idx);
			}
		}
		
		// assetType maps live, DVR and VOD to a type; a missing or other value leaves the type
		// null, and the program is still added.
		UverseProgram.uverseProgramType programType = null;
		
		if (type != null && type.equalsIgnoreCase("live")) {
			programType = UverseProgram.uverseProgramType.LiveTV;
		} else if (type != null && type.equalsIgnoreCase("DVR")) {
			programType = UverseProgram.uverseProgramType.DVR;
		} else if (type != null && type.equalsIgnoreCase("VOD")) {
			programType = UverseProgram.uverseProgramType.StreamProgramType;
		} else if (type != null && type.equalsIgnoreCase("none")) {
			//entries of type "none" are not added
			return;
		}
		
		Date startTime = null;
		// Expects year-month-day, a literal T, then hour:minute:second, read as GMT; a value that
		// fails to parse is logged and startTime stays null.
		if (timeStr != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd'T'H':'mm':'ss",Locale.getDefault());
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			try {
				startTime = sdf.parse(timeStr);
			} catch (ParseException e) {
				UveLog.logErrorWithTrace("uveBaseChannelCommand", "Unable to parse date: " + timeStr, e);
			}
		}
		int channelNumber = 0;
		
		if (ch != null && ch.length()>0) { 
			// As with ref, an empty ch stays 0. A non-numeric value throws NumberFormatException,
			// which no catch in this class handles.
			channelNumber=Integer.parseInt(ch);
		}
		UverseProgram uProgram = new UverseProgram(programType, channelNumber, dur, startTime, title, desc, tune, episode, ratings);
		// A non-numeric ref throws NumberFormatException out of this method.
		if (refStr != null && refStr.length()>0){
			uProgram.setRef(new Integer(refStr));
		}
		// Only the value "1" marks the program as HD; anything else leaves the flag unset.
		if (hd != null && hd.equalsIgnoreCase("1")){
			uProgram.setHD(true);
		}
		programs.add(uProgram);
	}
	
	/**
	 * Advances past the "programs" start tag and hands each "program" start tag to parseProgram.
	 * It stops on the "programs" end tag, or at the end of the document.
	 */
	private void parsePrograms() throws XmlPullParserException, IOException {
		boolean done = false;
		String curTag = "programs";
		String name = null;
		int event=parser.next();
		
		while (event != XmlPullParser.END_DOCUMENT && !done) {
			switch(event) {
		     case XmlPullParser.START_TAG:
		    	 name = parser.getName();
		    	 if (name.equalsIgnoreCase("program")) 
		    	 {
		    		 parseProgram();
		    	 }
		     	 break;
		     case XmlPullParser.END_TAG:
		    	 // Only the "programs" end tag ends the loop, so "program" end tags pass through;
		    	 // the parser is left on that end tag for the caller to step past.
		    	 done = parser.getName().equalsIgnoreCase(curTag);
		     	 break;
			}
			if (!done) {
				event = parser.next();
			}
		}
	}
	
	/**
	 * Reads the "channel" start tag's attributes into a new UverseChannel that replaces uChannel;
	 * a missing or empty ch or ref becomes 0, and a non-numeric one throws NumberFormatException.
	 */
	private void parseChannel() {
		String shortName = null;
		String ch = null;
		String ref = null;
		String longName = null;
		//get the attributes
		for (int idx=0;idx<parser.getAttributeCount(); idx++) {
			String attrName = parser.getAttributeName(idx);
			if (attrName.equalsIgnoreCase("ch")) {
				ch=parser.getAttributeValue(idx);
			} else if (attrName.equalsIgnoreCase("ref")) {
				ref=parser.getAttributeValue(idx);
			} else if (attrName.equalsIgnoreCase("shortName")) {
				shortName=parser.getAttributeValue(idx);
			} else if (attrName.equalsIgnoreCase("longName")) {
				longName=parser.getAttributeValue(idx);
			}
		}
		int channel = 0;
		int refInt = 0;
		if (ch != null && ch.length()>0){
			Integer cChannel = new Integer(ch);
			channel = cChannel.intValue();
		}
		if (ref != null && ref.length() > 0){
			Integer cRef = new Integer(ref);
			refInt = cRef.intValue();
		}
		
		uChannel = new UverseChannel(channel, refInt, shortName, longName);
	}
	
	@Override
	protected final void processResponse(String conResultText, int conResultCode) {
		// The base call sets isSuccessful from the status code first, so the flag holds even when
		// the text is null or fails to parse.
		super.processResponse(conResultText, conResultCode);
		if (conResultText==null) {
			UveLog.logError("uveBaseChannelCommand", "Unable to generate uveBaseChannelCommand: Result is null");
			return;
		}
		try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
			parser = factory.newPullParser();

    	} catch  (XmlPullParserException e){
        	UveLog.logErrorWithTrace("uveBaseChannelCommand", "Unable to generate uveBaseChannelCommand", e);
    	}
		
        int retries = 0;
        // Number of programs held before this reply; a failed attempt cuts the list back to this
        // size so the retry does not add the same entries twice.
        int kept = programs.size();
    	String curTag = "response";
        String name = null;
        int event;
        // An IOException from any attempt ends all attempts at once, with no retry.
        try {
		do {
        	
        	try{
				boolean commandDone = false;
				// Each attempt restarts from the beginning of the text, which after a failure is
				// the massaged version.
				parser.setInput( new StringReader ( conResultText ) );
				//We will unbundle the xml here.
				event=parser.getEventType();
				while (event != XmlPullParser.END_DOCUMENT && !commandDone) {
					switch(event)
					{
				     case XmlPullParser.START_TAG:
					     name = parser.getName();
					     // Tags outside a "response" element are skipped; this name check is
					     // case-sensitive, unlike the inner tag names.
					     if (name.equals("response")) { 
					    	 
								int innerEvent;
								innerEvent = parser.next();
								while (innerEvent != XmlPullParser.END_DOCUMENT && !commandDone) {
							    	switch(innerEvent) {
							    	case XmlPullParser.START_TAG:
							    		name = parser.getName();
							    		if (name.equalsIgnoreCase("programs")) 
						    			{
						    				parsePrograms();
						    			}
							    		else if (name.equalsIgnoreCase("program")) 
						    			{
						    				parseProgram();
						    			}
							    		else if (name.equalsIgnoreCase("channel")) 
						    			{
						    				parseChannel();
						    			}
							    		break;
							    	case XmlPullParser.END_TAG:
							    		// Only a case-sensitive "response" end tag finishes the
							    		// command, and it also stops the outer loop.
							    		commandDone = parser.getName().equals(curTag);
							    		break;
							    	}
									innerEvent = parser.next();
								}
					     	}
					     	break;
						}
						event = parser.next();
					}
					// 2 is the stop value, so a clean parse ends the loop at once.
					retries = 2;
				} catch (XmlPullParserException e) {
					// A first failure makes retries 1, below 2, so the text is massaged and parsed
					// again; a second failure makes it 2, logs and ends the loop, keeping whatever
					// that attempt appended.
					retries++;
					if (retries < 2){
						UveLog.logError("uveBaseChannelCommand", "Problem parsing reply to channel command, attempting to recover");
						programs.subList(kept, programs.size()).clear();
						conResultText = massageInput(conResultText);
					} else {
						UveLog.logErrorWithTrace("uveBaseChannelCommand", "Unable to generate channel command", e);
					}
				}
		} while (retries != 2);
		} catch  (IOException e){
        	UveLog.logErrorWithTrace("uveBaseChannelCommand", "Unable to generate channel Command", e);
    	} 
	}
	
	/**
	 * Returns an iterator over the live list, not a copy; it returns null only if programs has
	 * been set to null.
	 */
	protected Iterator<UverseProgram> getPrograms() {
		if (programs != null) {
			return programs.iterator();
		} else {
			return null;
		}
	}
}
