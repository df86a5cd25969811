/*
 * Queries the TV's seek position, parses the first `item` element of the XML reply into an
 * "hh:mm:ss" string, and converts it to seconds in getTime. processResponse must have run and
 * setProgramInfo must have supplied start time, duration text and program type, or getTime returns
 * 0. For DVR and stream programs the string is converted directly to seconds. For live TV it is
 * read as a 12-hour clock time, and computeSeekTime measures how far it lies past the show's
 * start, rejecting offsets beyond the show's duration. Any negative result is returned as 0.
 */
package com.att.uve;

import com.att.uve.Metrics.Metric;
import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class uveSeekTimeCommand extends uveBaseCommand {
	/**
	 * Show start time from setProgramInfo; getTime rejects a value with a negative epoch time for
	 * live TV.
	 */
	private Date startTime;
	/**
	 * Show length in seconds, parsed from durationText by getTime; stays -1 until a parse happens
	 * and keeps the last parsed value across calls.
	 */
	private long duration = -1;
	private String durationText;
	/**
	 * Raw position string taken from the reply; null until processResponse finds an `item` start
	 * tag.
	 */
	private String seekTime;
    private UverseProgram.uverseProgramType programType;

    protected XmlPullParser parser;
    /**
     * When null, the date formats and Calendar in this class fall back to the JVM's default zone.
     */
    SimpleTimeZone timeZone;

    public uveSeekTimeCommand() {
    	metricName = Metric.seektime;
        // Asks the local TV source for its seekPosition state; the reply is parsed in
        // processResponse.
        commands.add(new CommandArgs("state", "source=local://tv&path=seekPosition"));
        ignoreResult = false;
    }
    
    /**
     * @brief Copy constructor
     * 
     * @param copy SeekTimeCommand to copy
     */
    protected uveSeekTimeCommand(uveSeekTimeCommand copy) {
    	super(copy);
    	seekTime = copy.seekTime;
    	// Date and SimpleTimeZone are mutable, so they are duplicated rather than shared with the
    	// original.
    	if(copy.startTime != null) {
    		startTime = new Date(copy.startTime.getTime());
    	}
    	durationText = copy.durationText;
    	if(copy.timeZone != null) {
    		timeZone = (SimpleTimeZone) copy.timeZone.clone();
    	}
    	programType = copy.programType;
    }

    @Override
    protected final void processResponse(String rawResult, int resultCode) {
        super.processResponse(rawResult, resultCode);
        
        if(rawResult == null) {
        	UveLog.logError("uveSeekTimeCommand", "Unable to generate SeekTimeCommand: Result is null");
        	return;
        }
        
        try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			parser = factory.newPullParser();
		} catch (XmlPullParserException e) {
			UveLog.logDebugWithTrace("uveSeekTimeCommand", "Unable to generate InfoCommand", e);
		}
        
        try {
        	// Set at the first closing `item` tag so the loop stops there, and any later `item`
        	// cannot overwrite seekTime.
        	boolean breakParser = false;
	        rawResult = replaceBareAmpersandsInsideXML(rawResult);
	        parser.setInput(new StringReader(rawResult));
	        
	        int eventType = parser.next();
	        
	        while (eventType != XmlPullParser.END_DOCUMENT && (breakParser == false)) {
	            switch (eventType) {
	            case XmlPullParser.START_TAG:
	            	if ("item".equalsIgnoreCase(parser.getName())) {
	            		// Reads the attribute at index 1, the second attribute of the element, not
	            		// one looked up by name.
	            		seekTime = parser.getAttributeValue(1);
	            	}
	                break;
	                
	            case XmlPullParser.END_TAG:
	            	String nodeName = parser.getName();	            	
	            	if (nodeName.equals("item")) {
	            		breakParser = true;
	            	}
	                break;
	            }
	            
	            // After the closing `item` the parser is not advanced, so the loop condition sees
	            // breakParser and exits.
	            if(!breakParser) {
	            	eventType = parser.next();
	            }
	        }
        } catch (XmlPullParserException e) {
            UveLog.logDebug("uveSeekTimeCommand", "XmlPullParser was unable to parse seek time string");
        } catch (IOException e) {
        	UveLog.logDebugWithTrace("uveSeekTimeCommand", "IOException received when processing seekTime response", e);
        }
    }
    
    public final long getTime() {
    	long result = 0;
    	String[] timeSplit = null;

    	// Any missing input leaves result at 0, which is what the method returns.
    	if(durationText == null || programType == null || startTime == null || seekTime == null) {
    		UveLog.logDebug("uveSeekTimeCommand", "At least one of [showDuration|programType|startTime|seekTime] was null");
    	} else {
    		// An empty string leaves timeSplit null, so the format check below logs and returns 0.
    		if("".equals(seekTime) == false) {
    			timeSplit = seekTime.split(":");
    		}

    		// Exactly three colon-separated fields are required; "1:43" splits into 2 and yields
    		// 0.
    		if(timeSplit == null || timeSplit.length != 3) {
    			UveLog.logDebug("uveSeekTimeCommand", "SeekPosition value is not formatted correctly, cannot calculate SeekTime");
    		}
    		else if(programType == UverseProgram.uverseProgramType.LiveTV) {
    			Date showStartTime = null;
    			Date showEndTime = null;

    			showStartTime = this.startTime;

    			if(this.startTime.getTime() < 0) {
    				UveLog.logDebug("uveSeekTimeCommand", "Got an invalid start time from info command");
    			} else {
    				// Duration is returned in form like this: durationMeta="P0DT0H30M0S"
    				// Where the first digit is days, H hours, M minutes and S seconds
    				long startTimeSeconds = showStartTime.getTime() / 1000;
    				long endTimeSeconds = 0;

    				if(durationText != null && durationText.startsWith("P")) {
    					// For "P0DT0H30M0S" the split gives ["", "0D", "0", "30", "0"], so index 2
    					// is hours, 3 minutes and 4 seconds: 0*3600 + 30*60 + 0 = 1800. The day
    					// field at index 1 is not read.
    					String[] durationSplit = durationText.split("[PTHMS]");
    					duration = Integer.parseInt(durationSplit[2]) * 3600;
    					duration = duration + (Integer.parseInt(durationSplit[3]) * 60);
    					duration = duration + Integer.parseInt(durationSplit[4]);
    				}

    				// A duration of 0 or less leaves endTimeSeconds at 0 and showEndTime null, so
    				// no seek time is computed.
    				if(duration > 0) {
    					endTimeSeconds = startTimeSeconds + duration;
    				}

    				if(endTimeSeconds > 0){
    					showEndTime = new Date(endTimeSeconds * 1000);
    				}

    				if(showEndTime == null) {
    					UveLog.logDebug("uveSeekTimeCommand", "showEndTime could not be calculated so incomplete info to compute seek time");
    				} else if(duration > 12*60*60) {
    					result = -1;
    					UveLog.logDebug("uveSeekTimeCommand", "Duration is > 12 hours, cannot return valid seek time");
    				} else {
    					result = computeSeekTime(showStartTime, showEndTime, timeSplit, duration, timeZone);

    					// A position past the end of the show becomes -1, which the final check
    					// turns into 0.
    					if(result > duration) {
    						result = -1;
    						UveLog.logDebug("uveSeekTimeCommand", "Seek time exceeds show Duration");
    					}
    				}
    			}
    		} else if(programType == UverseProgram.uverseProgramType.DVR) {
    			// seekTime format is 01:43:00
    			// Return value is in seconds
    			result = (Integer.parseInt(timeSplit[0])*3600) + 
    					(Integer.parseInt(timeSplit[1])*60) +
    					Integer.parseInt(timeSplit[2]);
    		} else if(programType == UverseProgram.uverseProgramType.StreamProgramType) {
    			// seekTime format is 01:43:00
    			// Return value is in seconds
    			result = (Integer.parseInt(timeSplit[0])*3600) + 
    					(Integer.parseInt(timeSplit[1])*60) +
    					Integer.parseInt(timeSplit[2]);
    		}
    	}

    	// Negative values from any branch are reported as 0.
    	if(result < 0) {
    		UveLog.logDebug("uveSeekTimeCommand", "Invalid SeekTime Result");
    		result = 0;
    	} else {
    		// Unit seconds. When more than 12 hours are reported, the whole hours are dropped
    		int hours = (int) (result / 3600);
    		
    		if(hours > 12) {
    			result = result - (hours * 3600);
    		}
    		
    		UveLog.logDebug("uveSeekTimeCommand", "SeekTime Result: " + result);
    	}
    	
    	return result;
    }

    /**
     * Computes the seek offset in seconds from the show start, comparing the seek position
     * with the start time on a 12-hour clock.
     * 
     * @return offset in seconds, or -1 if it falls outside the show
     */
    private long computeSeekTime(Date showStartTime, Date showEndTime, String[] timeSplit, long showDuration, SimpleTimeZone zone) {
    	long result = 0;
    	Date seekDate = null;

    	if(showStartTime != null && showEndTime != null) {
    		// "hh" gives the 12-hour hour (01 to 12), so the start time is compared on the same
    		// 12-hour clock as the seek string.
    		DateFormat format = new SimpleDateFormat("hh:mm:ss");
    		if(zone != null) {
    			format.setTimeZone(zone);
    		}
    		String[] startSplit = format.format(showStartTime).split(":");
    		int startHours = Integer.parseInt(startSplit[0]);
    		int startMinutes = Integer.parseInt(startSplit[1]);
    		int startSeconds = Integer.parseInt(startSplit[2]);

    		int seekSeconds = Integer.parseInt(timeSplit[0]) * 3600 + Integer.parseInt(timeSplit[1]) * 60
    				+ Integer.parseInt(timeSplit[2]);
    		// For a start of "07:30:00" (27000 s) and a seek of "07:45:10" (27910 s), the offset
    		// is 910.
    		int offset = seekSeconds - (startHours * 3600 + startMinutes * 60 + startSeconds);
    		// For a start of "11:50:00" (42600 s) and a seek of "00:10:00" (600 s), the offset is
    		// -42000; adding 43200 gives 1200.
    		if(offset < 0) {
    			// wrap around the 12-hour clock
    			offset += 43200;
    		}

    		// seekDate is only built for the log line below; the returned value is the offset
    		// alone.
    		if(offset >= 0 && offset <= showDuration) {
    			result = offset;
    			Calendar calendar;
    			if(zone == null) {
    				calendar = Calendar.getInstance();
    			} else {
    				calendar = Calendar.getInstance(zone);
    			}
    			calendar.setTime(showStartTime);
    			calendar.add(Calendar.SECOND, offset);
    			seekDate = calendar.getTime();
    		} else {
    			result = -1;
    		}
    	} else {
    		UveLog.logDebug("uveSeekTimeCommand", "Null value present, cannot computeSeekTime: showStartTime=" + showStartTime + " showEndTime=" + showEndTime);
    	}

    	// This runs on both paths, so the null case also logs, with whichever dates are present.
    	logSeekTimes("seekTimeStr=" + seekTime + " Duration=" + showDuration, showStartTime, showEndTime, seekDate);
    	return result;
    }

    /**
     * Logs the message followed by the given start, end and seek dates.
     */
    private void logSeekTimes(String message, Date showStartTime, Date showEndTime, Date seekDate) {
    	StringBuffer buffer = new StringBuffer();
    	// Uses a 12-hour clock with an AM/PM marker so the logged times read the same way the seek
    	// string is compared.
    	DateFormat format = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
    	if(timeZone != null) {
    		format.setTimeZone(timeZone);
    	}
    	if(message != null) {
    		buffer.append(message);
    	}
    	if(showStartTime != null) {
    		buffer.append(" start=").append(format.format(showStartTime));
    	}
    	if(showEndTime != null) {
    		buffer.append(" end=").append(format.format(showEndTime));
    	}
    	if(seekDate != null) {
    		buffer.append(" seek=").append(format.format(seekDate));
    	}
    	UveLog.logDebug("uveSeekTimeCommand", buffer.toString());
    }
    
    /**
     * @brief Set program info to compute seek time
     * 
     * @param program
     *            - Contains the StartTime, ShowDuration, and programType
     */
    protected final void setProgramInfo(UverseProgram program) {
    	if(program == null) {
    		UveLog.logDebug("uveSeekTimeCommand", "No Program Info Available");
    	} else {
			// A null program leaves the earlier values in place rather than clearing them.
			this.startTime = program.getTime();
			this.durationText = program.getDuration();
			this.programType = program.getProgramType();
    	}
    }
}
