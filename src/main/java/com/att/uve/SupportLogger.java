package com.att.uve;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static facade that creates a file sink lazily on the first non-empty message after setLogFolder.
 */
final class SupportLogger {
	
	private static LogSink sink = null;
	static File logFolder = null;
	
	public static void log(String message) {
		// Null or empty messages only leave a marker, and only once a sink exists.
		if (message == null || message.length() == 0) {
			if (sink != null)
				sink.write("null message found!");
			return;
		}
		// Without a file, messages go to logcat and no sink is created.
		if (logFolder == null) {
			Log.w("SupportLog", "USBOnly: " + message);
			return;
		}
		if (sink == null)
			sink = new FileSupportLog(logFolder);
		sink.write(message);
	}
	
	public static void setLogFolder(File folder)
	{
		// An existing sink keeps its old file until reset().
		logFolder = folder;
	}
	
	public static void reset()
	{
		sink = null;
	}

	public static byte[] readBytes() throws IOException {
		// Before a message was written to a file there is no sink, and so no bytes, as when the file is missing.
		return sink == null ? null : sink.readBytes();
	}

	public static InputStream openStream() throws IOException {
		return sink == null ? null : sink.openStream();
	}

	public static void flush() {
		if (sink != null)
			sink.flush();
	}

	public static long size() {
		return sink == null ? 0 : sink.size();
	}

}
