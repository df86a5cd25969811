/*
 * Routes the package's logging through one filter: a call is dropped when its level is disabled or
 * its message is null or empty; otherwise it always goes to SupportLogger and is also printed to
 * the Android log only when enabledKey matches a fixed value. Levels are switched per LogLevel,
 * and any level never set counts as enabled.
 */
package com.att.uve;

import android.util.Log;

import java.util.Hashtable;

/**
 * Use this class for all logging.
 */
final class UveLog
{
	/**
	 * Wraps the Android priority constants so writeLog can pass the matching priority to
	 * Log.println.
	 */
	enum LogLevel
	{
		VERBOSE(android.util.Log.VERBOSE),
		DEBUG(android.util.Log.DEBUG),
		INFO(android.util.Log.INFO),
		WARN(android.util.Log.WARN),
		ERROR(android.util.Log.ERROR);

		private int	value;

		LogLevel(int value)
		{
			this.value = value;
		}

		public final int getValue()
		{
			return (value);
		}
	}

	protected static boolean							loggingEnabled	= false;
	protected static String								enabledKey		= "";
	private static Hashtable<LogLevel, Boolean>	levelFilter		= new Hashtable<LogLevel, Boolean>();
	
	static int logDebug(String tag, String message)
	{
		return (writeLog(LogLevel.DEBUG, tag, message));
	}

	static int logDebugWithTrace(String tag, String message, Throwable throwable)
	{		
		// The added newline and trace make the message non-empty, so a trace call is logged even
		// when the message text is empty or null.
		return (writeLog(LogLevel.DEBUG, tag, message + '\n' + android.util.Log.getStackTraceString(throwable)));
	}

	static int logError(String tag, String message)
	{
		return (writeLog(LogLevel.ERROR, tag, message));
	}

	static int logErrorWithTrace(String tag, String message, Throwable throwable)
	{
		return (writeLog(LogLevel.ERROR, tag, message + '\n' + android.util.Log.getStackTraceString(throwable)));
	}

	static int logInfo(String tag, String message)
	{
		return (writeLog(LogLevel.INFO, tag, message));
	}

	private static int writeLog(LogLevel level, String tag, String message)
	{
		if (isLevelEnabled(level) && (message != null) && (message.length() > 0))
		{
			String logMsg = level + "/" + tag + ": " + message;
			SupportLogger.log(logMsg);
						
			if (enabledKey.equals("ce0f18be3650eabba1efcc5a4fca44e2"))
			{
				return (android.util.Log.println(level.getValue(), "com.att.UverseEnabled." + tag, message));
			}
			else
			{
				// Without the Android output the return is the composed length, e.g. DEBUG, tag
				// "X", message "hi" gives "DEBUG/X: hi", which is 11.
				return (logMsg.length());
			}
		}
		else
		{
			// Zero means nothing was logged at all, not even to SupportLogger.
			return (0);
		}
	}

	static int logVerbose(String tag, String message)
	{
		return (writeLog(LogLevel.VERBOSE, tag, message));
	}

	static int logWarn(String tag, String message)
	{
		return (writeLog(LogLevel.WARN, tag, message));
	}

	static int logWarnWithTrace(String tag, String message, Throwable throwable)
	{
		return (writeLog(LogLevel.WARN, tag, message + '\n' + android.util.Log.getStackTraceString(throwable)));
	}

	static void flushLog()
	{
		SupportLogger.flush();
	}

	static boolean isLevelEnabled(LogLevel level)
	{
		if (levelFilter.containsKey(level))
		{
			return (levelFilter.get(level));
		}
		// else not in the hashtable and so defaults to true
		return (true);
	}

	static void setLevelEnabled(LogLevel level, boolean enabled)
	{
		levelFilter.put(level, enabled);
	}
}
