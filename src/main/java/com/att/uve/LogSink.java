/*
 * Contract for a log destination that appends messages, returns its content as bytes or a stream,
 * flushes and reports its size.
 */
package com.att.uve;

import java.io.IOException;
import java.io.InputStream;

interface LogSink
{
	public void write(String message);
	public byte[] readBytes() throws IOException;
	public InputStream openStream() throws IOException;
	public void flush();
	public long size();
}
