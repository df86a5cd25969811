/*
 * Serves one HTTP or HTTPS connection on its own thread. run reads the request head through
 * readData, splits out the request line, and sends GET to the listener's gadget or resource lookup
 * and POST to handlePost. Gadgets are sized from the UA-WindowPixels header by setGadgetFrame and
 * clampFrame, then turned into XML by CertificateHandler.gadgetToXml. sendResponse writes an
 * HTTP/1.0 reply. The reader, output, socket and resource fields are shared by run, handlePost and
 * sendResponse, and run's finally closes them, so each instance answers one request and then drops
 * the connection.
 */
package com.att.uve;

import android.graphics.Rect;
import android.os.SystemClock;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocket;

final class HttpRequestHandler extends Thread
{
	private Socket socket;
	private InputStreamReader reader;
	private DataOutputStream output;
	private HostModeListener  listener;
	private uveGadget gadget;
	private InputStream resource;
	private StringBuffer log;
	/**
	 * Set only for the keep-alive request; it changes nothing but the level at which run's summary
	 * is logged.
	 */
	private boolean   keepAlive;
	private String    protocol;

	/**
	 * A null socket leaves every stream field null, so run only logs "Client is null" and returns
	 * without writing anything.
	 */
	protected HttpRequestHandler (Socket socket, HostModeListener listener)
	{
		this.socket = null;
		this.reader = null;
		this.output = null;
		this.gadget = null;
		this.resource = null;
		this.log = null;
		this.keepAlive = false;
		this.protocol = "";

		if (socket == null)
		{
			UveLog.logError ("uveWebServerResponse", "HostMode HTTP Request URI Received,"
				+ " Failed, Invalid input parameters, Socket is null");
			return;
		}

		this.protocol = "HTTP";
		this.listener = listener;
		this.socket = socket;
	}

	protected HttpRequestHandler (SSLSocket socket, HostModeListener listener)
	{
		this.socket = null;
		this.reader = null;
		this.output = null;
		this.gadget = null;
		this.resource = null;
		this.log = null;
		this.keepAlive = false;
		this.protocol = "";

		if (socket == null)
		{
			UveLog.logError ("uveWebServerResponse", "HostMode HTTPS Request URI Received,"
				+ " Failed, Invalid input parameters, Socket is null");
			return;
		}

		this.protocol = "HTTPS";
		// Only the HTTPS constructor names the thread.
		this.setName("ServerResponse");
		this.listener = listener;
		this.socket = socket;
	}

	/**
	 * Reads one char at a time so the reader stops right after the head and handlePost can go on
	 * reading the body from the same reader. On end of stream or on an exception, the text read so
	 * far is returned.
	 */
	private String readData ()
	{
		StringBuilder sb = new StringBuilder ();
		try
		{

			if (reader != null)
			{
				try
				{
					while (true)
					{
						int ret = reader.read ();
						if (ret < 0)
						{
							// end of stream reached
							return sb.toString ();
						}

						String buf = String.valueOf ((char) ret);
						if (buf != null && buf.toString () != "")
							sb.append (buf);

						// the request's head ends at its first empty line; a POST body is read to its Content-Length
						String end = sb.substring (Math.max (0, sb.length () - 3));
						// Checking the last three chars covers both endings, e.g. "...\r\n\r\n"
						// ends with "\n\r\n" and "...\n\n" ends with "\n\n".
						if (end.endsWith ("\n\n") || end.endsWith ("\n\r\n"))
							break;
					}

					UveLog.logDebug("uveWebServerResponse", "C3 no more chars to read");
				}
				catch (IOException ioex)
				{
					UveLog.logDebugWithTrace ("uveWebServerResponse", "IOException in receiveData while loop:", ioex);
				}
				catch (Exception ex)
				{
					UveLog.logDebugWithTrace ("uveWebServerResponse", "Exception in receiveData while loop:", ex);
				}
			}
		}
		catch (Exception ex)
		{
			UveLog.logDebugWithTrace ("uveWebServerResponse", "Exception in receiveData:", ex);
		}

		return sb.toString ();
	}

	@Override
	/** run method for multi threading the Discovered URI */
	public final void run ()
	{
		log = new StringBuffer ();
		try
		{
			log.append ("HostMode ").append (protocol).append (" request URI received");
			if (socket == null)
			{
				log.append (" from unknown client.");
				log.append ("  Failed, Client is null");
				return; // exit trying, something in a wonky state.
			}
			reader = new InputStreamReader (socket.getInputStream (), "UTF-8");
			output = new DataOutputStream (socket.getOutputStream ());
			String requestString = readData ();
			// Only a head with at least two lines is processed; otherwise nothing is written and
			// finally just closes the connection.
			String[] lines = requestString.split ("\\r?\\n");
			if (lines.length > 1)
			{
				requestString = lines[0];
				log.append (" from ").append (socket.getInetAddress ().getHostAddress ());
				log.append (":").append (socket.getPort ());

				if (requestString != null)
				{
					log.append (" with request string ").append (requestString);
					StringTokenizer parse = new StringTokenizer (requestString);
					// A request line with fewer than two tokens throws NoSuchElementException
					// here, which the outer catch logs as a failure without sending a reply.
					String method = parse.nextToken (); // find out the type of http request.
					String URI = parse.nextToken ();

					if (method.equals ("GET"))
					{
						Rect wFrame = null;
						// go through client's request and find out the UA-WindowPixels
						StringBuffer requestEcho = new StringBuffer ();
						// Every head line is echoed with "<BR>" as the body for "/"; if several
						// UA-WindowPixels lines appear, the last one wins.
						for (int i = 0; i < lines.length; i++)
						{
							requestEcho.append (lines[i] + "<BR>");
							if (lines[i] == null)
							{
								log.append (" requestString was null");
								log.append (" so wFrame passed to host mode listener will be null");
							}
							else if (lines[i].contains("UA-WindowPixels: "))
							{
								wFrame = parseWindowPixels(lines[i]);
							}
						}

						if (URI.equals ("/"))
						{
							sendResponse (200, requestEcho.toString (), null);
						}
						else
						{
							uveGadget page;
							// Only the first '/' is removed, so "/a/b.xml" becomes "a/b.xml".
							String UVEURI = URI.replaceFirst ("/", "");
							HashMap<String, String> mapArgs = new HashMap<String, String> ();
							Map<String, String> map;

							// Without a query, the listener gets an empty unmodifiable map.
							map = Collections.unmodifiableMap (mapArgs);

							if (UVEURI.contains ("KeepAliveDS06072012.xml"))
							{
								keepAlive = true;
								sendResponse (200, "", null);
							}
							else
							{

								// check to see if there are any arguments passed in the request
								if (UVEURI.contains ("?"))
								{
									String[] rawdata = UVEURI.split ("\\?");

									// split drops trailing empty strings, so "page.xml?" gives one
									// element and the '?' stays in UVEURI.
									if (rawdata.length > 1)
									{
										UVEURI = rawdata[0];
										String[] args = rawdata[1].split ("\\&");

										// ok, have the raw args to parse, if can.
										map = parseQueryArgs (args);

									}
									else // not valid, filter out the rest
									{
										UveLog.logVerbose ("uveWebServerResponse", "Not enough arguments to create an ArgMap");
									}

								}
								// decoded once split, so an encoded '?', '&' or '=' stays in its name or value
								UVEURI = URLDecoder.decode (UVEURI, "UTF-8");
								// A null result, or a gadget other than a panel, page or JSON
								// container, falls through to the resource lookup.
								page = listener.OnSetTopBoxGadgetRequest (UVEURI, map, wFrame);
								if (page != null
									&& (page instanceof uvePanel || page instanceof uvePage || page instanceof uveJSONContainer))
								{
									String xml;
									if (page instanceof uveJSONContainer)
									{
										// JSON containers skip the frame adjustment that pages
										// get.
										xml = CertificateHandler.gadgetToXml (page);
									} else {
										setGadgetFrame(page, wFrame);
										xml = CertificateHandler.gadgetToXml (page);
									}									
									sendResponse (200, xml, null);
								}
								else
								{
									UveLog.logDebug ("uveWebServerResponse", "No page object returned");
									// Kept in a field so that finally closes it even if sending
									// fails.
									resource = listener.OnSetTopBoxResourceRequest (UVEURI, map);
									if (resource == null)
									{
										UveLog.logDebug ("uveWebServerResponse", "No resource object returned for " + UVEURI);
										sendResponse (404, "<b>The Requested resource not found", null);
									}
									else if (resource != null)
									{
										// The resource name is passed as the body so sendResponse
										// can pick the Content-Type from its extension.
										sendResponse (200, UVEURI, resource);
									}
								}
							}
						}
					}
					else if (method.equals ("POST"))
					{
						handlePost (URI, lines);
					}
					else
					{
						sendResponse (404, "<b>The Requested resource not found ....", null);
					}
				} // end if RequestString
				else
				{
					log.append (" Failed. No Request String given from client!");
				}
			}
		}
		catch (Exception ex)
		{
			log.append (" Failed with exception ").append (ex);
			UveLog.logErrorWithTrace ("uveWebServerResponse", "Got an Exception processing the Server response", ex);

		}
		finally
		{
			// Keep-alive requests are logged at verbose, all others at debug.
			if (keepAlive)
			{
				UveLog.logVerbose ("uveWebServerResponse", log.toString ());
			}
			else
			{
				UveLog.logDebug ("uveWebServerResponse", log.toString ());
			}
			try
			{
				if (output != null)
					output.close ();
				if (reader != null)
					reader.close (); // close all output and input stream
				if (socket != null)
					socket.close (); // close socket connection
				if (resource != null)
					resource.close ();
				output = null;
				reader = null;
				socket = null;
				resource = null;
			}
			catch (IOException e)
			{
				UveLog.logErrorWithTrace ("uveWebServerResponse", "Error closing connection ", e);
			}
		} // end finally
	}

	/**
	 * Builds a frame anchored at 0,0 from a header line such as "UA-WindowPixels: 1920x1080",
	 * giving right 1920 and bottom 1080. A null line gives 1280x720.
	 */
	private static Rect parseWindowPixels (String toParse)
	{
		Rect wFrame;
		final String device_default_size = "1280x720";
		if (toParse == null)
		{
			wFrame = new Rect(0, 0, 1280, 720);
		}
		else
		{
			String[] regions = toParse.split(" +");
			// A line with no value after the header name throws ArrayIndexOutOfBoundsException,
			// and a non-numeric size throws NumberFormatException; both reach run's catch.
			String[] widthAndHeight = regions[1].split("x");
			// A half-filled size such as "1920x" splits to a single element, so the default
			// 1280x720 is used instead.
			if (widthAndHeight.length < 2 || widthAndHeight[0] == null || widthAndHeight[0].compareTo("") == 0  || widthAndHeight[1] == null || widthAndHeight[1].compareTo("") == 0)
			{
				// The default string has no spaces, so its only element is at index 0.
				regions = device_default_size.split(" +");
				widthAndHeight = regions[0].split("x");
			}
			wFrame = new Rect();
			wFrame.top = 0;
			wFrame.right = Integer.parseInt(widthAndHeight[0]);
			wFrame.bottom = Integer.parseInt(widthAndHeight[1]);
			wFrame.left = 0;
		}
		
		return wFrame;
	}

	private static final Rect WIDESCREEN_RECT = new Rect(0,0,1280,720);
	private static final Rect NTSC_RECT = new Rect(0,0,640,480);
	/**
	 * Keeps a frame that fits in 1280x720. Otherwise both right and bottom are replaced, so even
	 * 1920x480 becomes 1280x720, while left and top are kept. A null frame becomes 1280x720.
	 */
	private Rect clampFrame(Rect frame) {
		if (frame == null) {
			return parseWindowPixels(null);
		} else if ((frame.right <= WIDESCREEN_RECT.right) && (frame.bottom <= WIDESCREEN_RECT.bottom)) {
			return frame;
		} else {
			return new Rect(frame.left, frame.top, WIDESCREEN_RECT.right, WIDESCREEN_RECT.bottom);
		}
	}

	/**
	 * Only uvePage gadgets are changed. A missing or empty page frame takes the request frame,
	 * otherwise the page's own frame is clamped. An AUTOMATIC page becomes WIDESCREEN or NTSC only
	 * when its whole Rect equals 0,0,1280,720 or 0,0,640,480; any other frame stays AUTOMATIC.
	 */
	private void setGadgetFrame(uveGadget gadget, Rect wFrame) {
		if (gadget != null && gadget instanceof uvePage) {
			if (gadget.getFrame() == null || gadget.getFrame().isEmpty()) {
				gadget.setFrame(clampFrame(wFrame));
			} else {
				gadget.setFrame(clampFrame(gadget.getFrame()));
			}
			if (((uvePage)gadget).getPageDimensions() == uvePage.uvePageDimensionsType.AUTOMATIC) {
				if (gadget.getFrame().equals(WIDESCREEN_RECT)) {
					((uvePage)gadget).setPageDimensions(uvePage.uvePageDimensionsType.WIDESCREEN);
				} else if (gadget.getFrame().equals(NTSC_RECT)) {
					((uvePage)gadget).setPageDimensions(uvePage.uvePageDimensionsType.NTSC);
				}
			}
		}
	}

	/**
	 * Walks the head lines in order, so a UA-WindowPixels line counts only if it comes before the
	 * multipart Content-Type line; the frame defaults to 1280x720. Only multipart/form-data bodies
	 * are handled, and without a Content-Length header no body is read and no reply is written.
	 * lines has at least two entries here because run checks that first.
	 */
	private void handlePost(String URI, String[] lines) throws IOException, Exception, FileNotFoundException {
		int index = 0;
		Rect wFrame = parseWindowPixels(null);
		do
		{
			String current = lines[index++];
			String length = "";
			String bodyText = null;
			if (current.contains("UA-WindowPixels: "))
			{
				wFrame = parseWindowPixels(current);
			}

			if (current.indexOf ("Content-Type: multipart/form-data") != -1)
			{
				// "Content-Type: multipart/form-data; boundary=XyZ" gives "XyZ"; any quotes around
				// the value are kept.
				String boundary = current.split ("boundary=")[1];
				// Content-Length may come before or after Content-Type
				for (int at = 0; at < lines.length; at++)
				{
					current = lines[at];
					if (current.indexOf ("Content-Length:") != -1)
					{
						// "Content-Length: 342" gives "342"; a non-numeric value throws
						// NumberFormatException in Integer.valueOf below.
						length = current.split (" ")[1];
						break;
					}
				}

				if (!"".equals (length))
				{
					StringBuilder sb = new StringBuilder ();
					int lnum = 0;

					// the body is read to its length in bytes (UTF-8), whether it came with the head or after it
					StringBuilder body = new StringBuilder ();
					// Each char is charged its UTF-8 size: below 0x80 one byte, below 0x800 two,
					// each half of a surrogate pair two (four per pair), anything else three. For
					// example, "aé" uses 1 + 2 = 3 bytes. Reading also stops at end of stream.
					for (int left = Integer.valueOf (length), c; left > 0 && (c = reader.read ()) >= 0;
						left -= c < 0x80 ? 1 : (c < 0x800 || Character.isSurrogate ((char) c)) ? 2 : 3)
					{
						body.append ((char) c);
					}
					bodyText = body.toString ();
					String[] bodyLines = bodyText.split ("\\r?\\n");

					// Joining the lines again with "\n" turns CRLF into LF, which parseSections
					// depends on when it splits on "\n".
					for (; lnum < bodyLines.length;)
					{
						sb.append (bodyLines[lnum++]).append ("\n");
					}
					// The text before the first boundary and the closing "--" after the last one
					// become parts with no ';', which parseSections skips.
					String[] parts = sb.toString ().split ("--" + boundary);

					HashMap<String, String> mapArgs = parseSections (parts);
					Map<String, String> map = Collections.unmodifiableMap (mapArgs);

					// strip the '/', if it exists
					String strippedUri = URI.replaceFirst ("/", "");
					if (strippedUri.contains ("KeepAliveDS06072012.xml"))
					{
						keepAlive = true;
						sendResponse (200, "", null);
						return;
					}
					else
					{
						gadget = listener.OnSetTopBoxGadgetRequest (strippedUri, map, wFrame);

						if (gadget != null && (gadget instanceof uvePanel || gadget instanceof uvePage || gadget instanceof uveJSONContainer))
						{
							String xml;
							if (gadget instanceof uveJSONContainer) {
								xml = CertificateHandler.gadgetToXml(gadget);
							} else {
								setGadgetFrame(gadget, wFrame);
								
								xml = CertificateHandler.gadgetToXml (gadget);
								
							}
							sendResponse (200, xml, null);
						}
						else
						{
							sendResponse (404, "<b>The Requested resource not found ....", null);
						}
					}
				}
			}
		}
		while (index < lines.length);
	}

	/**
	 * For a part "Content-Disposition: form-data; name=\"f\"\n\nvalue\n", the header line is cut
	 * from ';' to "; name=\"f\"", and the name is read from two chars after the first '=' up to
	 * the last char but one, giving "f". The following lines are joined without separators, so the
	 * value is "value" and a value on several lines loses its line breaks. A later part with the
	 * same name replaces an earlier one.
	 */
	private static HashMap<String, String> parseSections (String[] parts) {
		HashMap<String, String> mapArgs = new HashMap<String, String> ();

		for (String part : parts)
		{
			String fname = null;
			String fcontent = "";

			if (part.startsWith ("\n"))
				part = part.substring (1);

			String[] sections = part.split ("\n");

			if (sections.length > 0)
			{
				int startindex = sections[0].indexOf (";");
				if (startindex >= 0)
				{
					fname = sections[0].substring (startindex);
					if (fname != null)
					{
						int equalssign = fname.indexOf ("=");
						if (equalssign >= 0)
						{
							// With a filename the name runs to the line's end, e.g. name="f";
							// filename="a.txt" gives f"; filename="a.txt.
							fname = (String) fname.subSequence (equalssign + 2, fname.length () - 1);
							for (int linenum = 1; linenum < sections.length; linenum++)
							{
								if (sections[linenum] != "\n")
									fcontent = fcontent + sections[linenum];
							}

							mapArgs.put (fname, fcontent);
						}
						else
						{
							UveLog.logDebug ("uveWebServerResponse", "CCW no equal sign found");
						}
					}
					else
					{
						UveLog.logDebug ("uveWebServerResponse", "CCW no substring found with semi colon");
					}
				}
				else
				{
					UveLog.logDebug ("uveWebServerResponse", "CCW no semi found");
				}
			}
			else
			{
				UveLog.logDebug ("uveWebServerResponse", "CCW no sections found");
			}
		}
		return mapArgs;
	}

	/**
	 * "a=1&b=2" gives {a=1, b=2}. A pair like "a=" is dropped because split removes the empty
	 * value, and "a=1=2" keeps only "1". Names and values are URL-decoded, and a bad %-escape
	 * makes URLDecoder throw IllegalArgumentException. A repeated name keeps its last value.
	 */
	private static Map<String, String> parseQueryArgs (String[] args) throws UnsupportedEncodingException {
		Map<String, String> map;
		if (args != null && args.length > 0)
		{
			HashMap<String, String> mapArgs = new HashMap<String, String> ();
			for (String chunk : args)
			{
				if (chunk.contains ("="))
				{
					String[] data = chunk.split ("=");
					if (data.length > 1)
					{
						mapArgs.put (URLDecoder.decode (data[0], "UTF-8"), URLDecoder.decode (data[1], "UTF-8"));
					}
				}
			}
			map = Collections.unmodifiableMap (mapArgs);
		}
		else
		{
			HashMap<String, String> tmp = new HashMap<String, String> ();
			map = Collections.unmodifiableMap (tmp);
		}
		return map;
	}

	/** Writes the status line, headers and body of the response to the client */
	private void sendResponse (int statusCode, String body, InputStream resourceStream) throws Exception {

		// Codes up to 299 are logged as success, but only 200 gets the "200 OK" status line; every
		// other code is sent as "404 Not Found".
		if (statusCode <= 299)
		{
			log.append (" Success HTTP Code = ").append (statusCode);
			if (body != "")
				log.append (" Response :").append (body);
		}
		else
		{
			log.append (" Failure:  HTTP Code=").append (statusCode);
			if (body != "")
				log.append (" Error=").append (body);
		}

		// Encoded once so that Content-Length counts the same UTF-8 bytes that are written later.
		byte[] bodyBytes = body == null ? null : body.getBytes ("UTF-8");
		String serverHeader = "";

		/** Start generating the response and sending it over the socket */
		serverHeader = "Server: Java HTTPServer\r\n";

		String statusLine = null;
		String header = "Content-Type: text/html\r\n";
		String contentLength;

		if (statusCode == 200)
			statusLine = "HTTP/1.0 200 OK\r\n";
		else
			statusLine = "HTTP/1.0 404 Not Found\r\n";

		if (resourceStream != null)
		{
			// The length comes from the stream's available(). A resource whose name does not end
			// in .htm or .html is sent with an empty Content-Type value instead of text/html.
			contentLength = "Content-Length: " + Integer.toString (resourceStream.available ()) + "\r\n";
			if (!body.endsWith (".htm") && !body.endsWith (".html"))
			{
				header = "Content-Type: " + "\r\n";
			}
		}
		else if (body != null)
		{
			contentLength = "Content-Length: " + bodyBytes.length + "\r\n";
		}
		else
		{
			contentLength = "Content-Length: " + 0 + "\r\n";
		}

		// writeBytes writes only the low byte of each char, which is enough for these ASCII header
		// lines.
		output.writeBytes (statusLine); // Status-Line
		output.writeBytes (serverHeader); // General-Header
		output.writeBytes (header); // Entity-Header
		output.writeBytes (contentLength); // Entity-Header
		output.writeBytes ("Connection: close\r\n"); // General-Header
		output.writeBytes ("\r\n"); // last line is just a carriage return

		/** If a resource stream was given, writes its content to the DataOutputStream,
		 * otherwise writes the given text  */
		if (resourceStream != null)
		{
			copyStream (resourceStream, output);
		}
		else if (body != null)
		{
			output.write (bodyBytes);
		}

	}

	/**
	 * Copies in chunks of 500 KiB until end of stream, closes the input and logs the time taken in
	 * milliseconds.
	 */
	private static void copyStream (InputStream input, DataOutputStream output) throws Exception
	{
		long nStartTime = SystemClock.uptimeMillis ();
		byte buf[] = new byte[500 * 1024];
		int len;

		while ((len = input.read (buf)) != -1) {
			output.write(buf, 0, len);
		}

		input.close ();

		long nEndTime = SystemClock.uptimeMillis ();
		UveLog.logDebug ("uveWebServerResponse", "File transfer speed: " + (nEndTime - nStartTime) + " ms");
	} // end copyStream
}
