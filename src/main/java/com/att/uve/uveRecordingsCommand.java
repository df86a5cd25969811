/*
 * Sends a recordings request and turns the XML reply into UverseProgram objects and paging
 * counters. processResponse wraps the reply in a pull parser, looks for a response element and
 * hands each recordings element inside it to parseRecordings. parseRecordings appends one program
 * per recording element to recordedPrograms and stores the totalResults, startIndex and
 * itemsPerPage texts. The getters then read these results back as numbers or as an iterator. The
 * parser field is shared by both methods, so parseRecordings only works while processResponse has
 * it positioned on a recordings start tag.
 */
package com.att.uve;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 This is the Object that defines a recordings command in Convergence.
 @seeAlso      uveBaseCommand
 */
public final class uveRecordingsCommand extends uveBaseCommand {

    /**
     * The counters are kept as the raw element text and are converted only when read, so a reply
     * without these elements leaves "0" and the getters return 0.
     */
    private String totalResults = "0";
    private String startIndex = "0";
    private String itemsPerPage = "0";
    /**
     * Programs from every parsed reply accumulate here; nothing in this class empties the list
     * between responses.
     */
    private final List<UverseProgram> recordedPrograms;
    private CommandArgs commandArgs;
    private XmlPullParser parser;

    /**
     * Args start as null, so the request carries no parameters unless the index constructor adds
     * one.
     */
    public uveRecordingsCommand() {
        metricName = Metrics.Metric.recordings;
        commandArgs = new CommandArgs("recordings", null);
        commands.add(commandArgs);
        ignoreResult = false;
        recordedPrograms = new ArrayList<UverseProgram>();
    }

    /**
     * Right after this() the args are still null, so index 20 gives the args "index=20"; the else
     * branch appends with an ampersand when args already exist.
     */
    public uveRecordingsCommand(int index) {
        this();
        if (this.commandArgs.args == null)
            this.commandArgs.args = "index=" + index;
        else
            this.commandArgs.args += "&index=" + index;
    }

    /**
     * The program list is copied into a new ArrayList, so adding to or removing from the copy's
     * list leaves the source's list unchanged, though both hold the same UverseProgram objects.
     */
    protected uveRecordingsCommand(uveRecordingsCommand copy) {
        super(copy);
        totalResults = copy.totalResults;
        startIndex = copy.startIndex;
        itemsPerPage = copy.itemsPerPage;

        if (copy.recordedPrograms != null) {
            recordedPrograms = new ArrayList<UverseProgram>(copy.recordedPrograms);
        } else {
            recordedPrograms = new ArrayList<UverseProgram>();
        }
    }

    /**
     * Must be called with the parser on a recordings start tag. It advances past that tag and
     * reads until the matching end tag, leaving the parser on it so the caller's next() moves past
     * it.
     */
    private void parseRecordings() throws XmlPullParserException, IOException {
        String elementName = null;
        String endTag = "recordings";
        boolean done = false;
        int eventType = parser.next();

        while (eventType != XmlPullParser.END_DOCUMENT && !done) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    elementName = parser.getName();

                    if (elementName.equalsIgnoreCase("recording")) {
                        String assetType = null;
                        String channel = null;
                        String desc = null;
                        String dur = null;
                        String timeString = null;
                        Date time = null;
                        String title = null;
                        String tune = null;
                        String status = null;
                        String type = null;
                        String ratings = null;
                        // Attribute names are matched case-insensitively, and any attribute not
                        // listed here is ignored; a missing attribute leaves its value null.
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            String attributeName = parser.getAttributeName(i);
                            if (attributeName.equalsIgnoreCase("assetType")) {
                                assetType = parser.getAttributeValue(i);
                            } else if (attributeName.equalsIgnoreCase("ch")) {
                                channel = parser.getAttributeValue(i);
                            } else if (attributeName.equalsIgnoreCase("desc")) {
                                desc = parser.getAttributeValue(i);
                            } else if (attributeName.equalsIgnoreCase("dur")) {
                                dur = parser.getAttributeValue(i);
                            } else if (attributeName.equalsIgnoreCase("time")) {
                                timeString = parser.getAttributeValue(i);
                            } else if (attributeName.equalsIgnoreCase("title")) {
                                title = parser.getAttributeValue(i);
                            } else if (attributeName.equalsIgnoreCase("tune")) {
                                tune = parser.getAttributeValue(i);
                            } else if (attributeName.equalsIgnoreCase("status")) {
                                status = parser.getAttributeValue(i);
                            } else if (attributeName.equalsIgnoreCase("type")) {
                                type = parser.getAttributeValue(i);
                            } else if (attributeName.equalsIgnoreCase("ratings")) {
                                ratings = parser.getAttributeValue(i);
                            }
                        }

                        // A recording whose assetType is "none" in any letter case produces no
                        // program, though its other attributes were already read.
                        if (assetType != null && assetType.equalsIgnoreCase("none")) {
                            UveLog.logDebug("uveRecordingsCommand", "returning from processRecording without creating program because assetType was set to none");
                        } else {
                            if (timeString != null) {
                                // The pattern expects year-month-day, a literal T, then an hour of
                                // one or two digits, minutes and seconds, read as GMT. A string
                                // that fails to parse is logged and the program is still created
                                // with a null time.
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy'-'MM'-'dd'T'H':'mm':'ss", Locale.getDefault());
                                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                                try {
                                    time = dateFormat.parse(timeString);
                                } catch (ParseException e) {
                                    UveLog.logDebugWithTrace("uveRecordingsCommand", "Unable to parse date: " + timeString, e);
                                }
                            }

                            int ch;
                            if (channel == null || channel.length() == 0) {
                                ch = 0;
                            } else {
                                // A missing or empty ch gives channel 0. A non-numeric ch throws
                                // NumberFormatException, which neither this method nor
                                // processResponse catches.
                                ch = Integer.parseInt(channel);
                            }

                            UverseProgram program = new UverseProgram(type, ch, dur, time, title, desc, tune, status, ratings);
                            recordedPrograms.add(program);
                        }
                    } else if (elementName.equalsIgnoreCase("totalResults")) {
                        // nextText reads the element's text and leaves the parser on its end tag,
                        // which the END_TAG case below skips because it is not the recordings tag.
                        totalResults = parser.nextText();
                    } else if (elementName.equalsIgnoreCase("startIndex")) {
                        startIndex = parser.nextText();
                    } else if (elementName.equalsIgnoreCase("itemsPerPage")) {
                        itemsPerPage = parser.nextText();
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // only the recordings end tag finishes parsing, also of an empty element
                    if (!parser.getName().equalsIgnoreCase(endTag))
                        break;

                    done = true;
                    break;
                default:
                    break;
            }
            // Once the recordings end tag is reached the parser is left there rather than
            // advanced.
            if (!done) {
                eventType = parser.next();
            }
        }
    }

    @Override
    protected final void processResponse(String resultsString, int resultsCode) {
        // The base class handles the response first; a null reply is only logged, leaving earlier
        // results untouched.
        super.processResponse(resultsString, resultsCode);
        if (resultsString == null) {
            UveLog.logDebug("uveRecordingsCommand", "Unable to generate RecordingsCommand: Result is null");
            return;
        }

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);

            parser = factory.newPullParser();
        } catch (XmlPullParserException e) {
            UveLog.logDebugWithTrace("uveRecordingsCommand", "Unable to generate RecordingsCommand", e);
        }
        int tries = 0;
        // Records how many programs existed before this reply, so a failed first parse can drop
        // only the programs it added; with 3 kept and 2 added before the error, sublist 3 to 5 is
        // cleared.
        int kept = recordedPrograms.size();
        // At most two passes: the raw reply, then the massaged reply after a first XML error.
        do {
            try {
                parser.setInput(new StringReader(resultsString));
                String elementName;
                String endTag = "response";
                boolean done = false;
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT && !done) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            elementName = parser.getName();
                            // Only elements inside a response element are examined; recordings
                            // elements elsewhere are skipped.
                            if (elementName.equals("response")) {

                                eventType = parser.next();

                                while (eventType != XmlPullParser.END_DOCUMENT && !done) {
                                    switch (eventType) {
                                        case XmlPullParser.START_TAG:
                                            elementName = parser.getName();
                                            if (elementName.equalsIgnoreCase(("recordings"))) {
                                                parseRecordings();
                                            }
                                            break;
                                        case XmlPullParser.END_TAG:
                                            elementName = parser.getName();
                                            // Reaching the response end tag ends both the inner
                                            // and the outer loop, since they share the done flag.
                                            done = elementName.equals(endTag);
                                            break;
                                    }

                                    eventType = parser.next();
                                }
                                break;
                            }
                    }

                    eventType = parser.next();
                }

                // A pass that ends without an exception leaves the retry loop here.
                break; // try loop breaks here
            } catch (XmlPullParserException e) {
                if (++tries == 1) {
                    UveLog.logDebug("uveRecordingsCommand", "Problem parsing reply to Recordings command, attempting to recover");
                    recordedPrograms.subList(kept, recordedPrograms.size()).clear();
                    // The reply is rewritten by massageInput and parsed again from the start on
                    // the next pass.
                    resultsString = massageInput(resultsString);
                } else {
                    UveLog.logDebugWithTrace("uveRecordingsCommand", "Unable to generate RecordingsCommand", e);
                    break;
                }
            } catch (IOException e) {
                UveLog.logDebugWithTrace("uveRecordingsCommand", "Unable to generate RecordingsCommand", e);
                break;
            }
        } while (tries != 2);
    }

    /**
     * Returns -1 when the stored text is null or not a number.
     */
    public final int getTotalResults() {
        if (this.totalResults != null) {
            try {
                return Integer.valueOf(this.totalResults);
            } catch (NumberFormatException e) {
                UveLog.logDebugWithTrace("uveRecordingsCommand", "NumberFormatException when parsing " + this.totalResults, e);
            }
        }
        return -1;
    }

    public final int getStartIndex() {
        if (this.startIndex != null) {
            try {
                return Integer.valueOf(this.startIndex);
            } catch (NumberFormatException e) {
                UveLog.logDebugWithTrace("uveRecordingsCommand", "NumberFormatException when parsing " + this.startIndex, e);
            }
        }
        return -1;
    }

    /**
     * The iterator walks the command's own list, so calling remove on it removes the program from
     * this command.
     */
    public final Iterator<UverseProgram> getRecordedPrograms() {
        if (this.recordedPrograms != null) {
            return this.recordedPrograms.iterator();
        } else {
            return null;
        }
    }
}
