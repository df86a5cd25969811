package com.att.uve;

import android.os.Build;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Hashtable;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlSerializer;

/**
 * This class is the common part for all the DCM requests.
 */

class DcmRequest {
	/**
	 * The serializer writes into xmlBuffer once startRequest() has run. Subclasses build the whole
	 * request into that buffer in execute(), and send() posts the buffer's contents.
	 */
	protected XmlSerializer serializer;
	protected String response;
	protected StringWriter xmlBuffer;
	/**
	 * Passed to Metrics.startTiming() when the connection is opened, so a subclass sets it before
	 * send() is called.
	 */
	protected Metrics.Metric requestType;
	/**
	 * Timing for the current request. openConnection() finishes it only when connecting fails.
	 * Otherwise readResponse() finishes it with the outcome it saw.
	 */
	private Metrics.Timing timing;
	private String url;
	/**
	 * Set by startRequest() or requestStartTag(). finishTrace() and send() throw a uveException
	 * while it is still null.
	 */
	private String rootTag;

	private static Hashtable<Character, String> xmlEscapes = null;

	// Keeps the pairingSet start tag and its first colon-delimited field and drops the second field
	// together with its colon when the response is written to the log.
	private static String pairingSetPattern = "(<pairingSet>[^:]*:)[^:]*:";



	static {
		xmlEscapes = new Hashtable<Character, String>(5);
		xmlEscapes.put('<',  "&lt;");
		xmlEscapes.put('>',  "&gt;");
		xmlEscapes.put('&',  "&amp;");
		xmlEscapes.put('\'', "&apos;");
		xmlEscapes.put('\"', "&quot;");
	}

	/**
	 * This constructor is called with the url extension corresponding to the different requests
	 * the initialization of the url with base url and extension happens here.
	 * @param urlExtension
	 */
	protected DcmRequest(String urlExtension) {
		this.serializer = Xml.newSerializer();
		this.xmlBuffer = new StringWriter();
		// The base url and the extension are joined with no separator, so any slash has to be part
		// of one of them.
		this.url = uveManager.baseUrl + urlExtension;
		UveLog.logDebug("DCMRequest", "Sending DCMRequest to: " + this.url);
	}

	/**
	 * This method sets the application entity based on the data given in the configuration
	 * @param appId
	 * @param appVersion
	 * @param appHash
	 * @param dcmVersion
	 * @param dcmPlatform
	 * @throws IllegalArgumentException
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	protected void writeRequest(String appId, String appVersion, String appHash, String dcmVersion, String dcmPlatform)
	throws IllegalArgumentException, IllegalStateException, IOException {
		// Validation runs before any tag is written, so an invalid argument makes this call throw
		// without touching the serializer.
		DcmRequest.validateArguments(appHash, appId, appVersion);
		startApplication();
		writeApplication(appId, appVersion, appHash, dcmVersion, dcmPlatform);
	}

	/**
	 * This method is called to start the Application tag
	 * @throws IllegalArgumentException
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	protected final void startApplication()
	throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag("", "application");
	}

	/**
	 * This method is used to valid the application related data
	 * @param appHash
	 * @param appId
	 * @param appVersion
	 * @throws IllegalArgumentException
	 */
	protected static void validateArguments(String appHash, String appId, String appVersion)
	throws IllegalArgumentException {
		// The hash must be exactly 64 characters, the id at most 64 and the version at most 60,
		// and null fails each test. The checks run in that order, so only the first failing field
		// is reported.
		if ((appHash != null) && (appHash.length() == 64))
		{
			if ((appId != null) && (appId.length() <= 64))
			{
				if ((appVersion != null) && (appVersion.length() <= 60))
				{
					return;
				}
				else {
					throw new IllegalArgumentException("Invalid Version");
				}
			}
			else {
				throw new IllegalArgumentException("Invalid App ID");
			}
		}
		else {
			throw new IllegalArgumentException("Invalid Hash");
		}
	}

	/**
	 * This method is used to write the application element to the request
	 * @param appId
	 * @param appVersion
	 * @param appHash
	 * @param dcmVersion
	 * @param dcmPlatform
	 * @throws IllegalArgumentException
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	protected final void writeApplication(String appId, String appVersion, String appHash, String dcmVersion, String dcmPlatform)
	throws IllegalArgumentException, IllegalStateException, IOException {
		writeElement("id", appId);
		writeElement("version", appVersion);
		writeElement("hash", appHash);
		writeElement("dcmVersion", dcmVersion);
		writeElement("dcmPlatform", dcmPlatform);
		serializer.endTag("", "application");
	}

	/**
	 * Variant of writeApplication() that returns the application XML as a String.
	 */
	protected final String applicationXml(String appId, String appVersion, String appHash, String dcmVersion, String dcmPlatform)
	throws IllegalArgumentException, IllegalStateException, IOException {
		// Same checks and messages as validateArguments(), for requests whose body is built as a
		// string rather than through the serializer.
		StringBuilder result = new StringBuilder();
		if ((appHash != null) && (appHash.length() == 64))
		{
			if ((appId != null) && (appId.length() <= 64))
			{
				if ((appVersion != null) && (appVersion.length() <= 60))
				{
					result.append("<application>");
					result.append("<id>").append(escapeXml(appId)).append("</id>");
					result.append("<version>").append(escapeXml(appVersion)).append("</version>");
					result.append("<hash>").append(escapeXml(appHash)).append("</hash>");
					result.append("<dcmVersion>").append(escapeXml(dcmVersion)).append("</dcmVersion>");
					result.append("<dcmPlatform>").append(escapeXml(dcmPlatform)).append("</dcmPlatform>");
					result.append("</application>");
					return result.toString();
				}
				else {
					throw new IllegalArgumentException("Invalid Version");
				}
			}
			else {
				throw new IllegalArgumentException("Invalid App ID");
			}
		}
		else {
			throw new IllegalArgumentException("Invalid Hash");
		}
	}


	/**
	 * This method creates the daisdevice element in the request
	 * @param isFirstDevice
	 * @param id
	 * @param ip
	 * @param mac
	 * @param port
	 * @param friendlyName
	 * @throws IllegalArgumentException
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	protected final void writeDaisDevice(boolean isFirstDevice, String id, String ip, String mac, String port, String friendlyName)
	throws IllegalArgumentException, IllegalStateException, IOException {
		// NOTE: the "isFirstDevice" parameter isn't used.
		if ((id != null) && (id.length() <= 128))
		{
			// Reached only when id is non-null and at most 128 characters. Otherwise nothing is
			// written and IllegalArgumentException is thrown.
			serializer.startTag("", "daisDevice");
			writeElement("id", id);
			writeElement("ip", ip);
			// The macAddress element is left out entirely when mac is null.
			if (mac != null) {
				writeElement("macAddress", mac);
			}
			writeElement("port", port);
			writeElement("friendlyName", friendlyName);
			// OS version, manufacturer and model come from the running device, not from the
			// arguments.
			writeElement("osVersion", android.os.Build.VERSION.RELEASE);
			writeElement("manufacturer", android.os.Build.MANUFACTURER);
			writeElement("model", android.os.Build.MODEL);
			// Carrier is an Optional XML request element (if we have it)
			if ((uveManager.instance.carrier != null) && !("".equals(uveManager.instance.carrier))) {
				writeElement("carrier", uveManager.instance.carrier);
			}
			serializer.endTag("", "daisDevice");
		}
		else {
			throw new IllegalArgumentException("Invalid ID");
		}
	}

	/**
	 * This method adds the external auth element to the request
	 * @param dbAuthenticationType
	 * @throws IllegalArgumentException
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	protected final void writeExternalAuth(String dbAuthenticationType)
	throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag("", "externalAuth");
		writeElement("dbAuthenticationType", dbAuthenticationType);
		serializer.endTag("", "externalAuth");
	}

	/**
	 * This method adds the session element to the request
	 * @param id
	 * @param daisDeviceId
	 * @param appId
	 * @throws IllegalArgumentException
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	protected final void writeSession(String id, String daisDeviceId, String appId)
	throws IllegalArgumentException, IllegalStateException, IOException {
		// The start tag is written before the arguments are checked, so a missing value throws
		// with the session element still open.
		serializer.startTag("", "session");
		if (id != null) {
			writeElement("id", id);
			if (daisDeviceId != null) {
				writeElement("daisDeviceId", daisDeviceId);
				if (appId != null) {
					writeElement("appId", appId);
					serializer.endTag("", "session");
				}
				else {
					throw new IllegalArgumentException("No appId given");
				}
			}
			else {
				throw new IllegalArgumentException("No daisDeviceId given");
			}
		}
		else {
			throw new IllegalArgumentException("No SessionID given");
		}
	}

	/**
	 * Variant of writeSession() that returns the session XML tag as a String.
	 * @param id session identifier
	 * @param daisDeviceId ID of the device on which the app for which a session is being started is running
	 * @param appId ID of the app for which a session is being started
	 * @return String containing the session XML
	 * @throws IllegalArgumentException if one of the arguments is null
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	protected final String sessionXml(String id, String daisDeviceId, String appId)
	throws IllegalArgumentException, IllegalStateException, IOException {
		StringBuilder result = new StringBuilder();
		// A null id, daisDeviceId or appId throws, checked in that order. No partial string is
		// ever returned.
		result.append("<session>");

		if (id != null) {
			result.append("<id>").append(escapeXml(id)).append("</id>");
			if (daisDeviceId != null) {
				result.append("<daisDeviceId>").append(escapeXml(daisDeviceId)).append("</daisDeviceId>");
				if (appId != null) {
					result.append("<appId>").append(escapeXml(appId)).append("</appId>");
					result.append("</session>");
				}
				else {
					throw new IllegalArgumentException("No appId given");
				}
			}
			else {
				throw new IllegalArgumentException("No daisDeviceId given");
			}
		}
		else {
			throw new IllegalArgumentException("No SessionID given");
		}
		return result.toString();
	}



	/**
	 * This method adds the client stats element to the request
	 * @param stats
	 * @throws IllegalArgumentException
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	protected final void writeClientStats(Metrics stats)
	throws IllegalArgumentException, IllegalStateException, IOException {
		// With no stats or no data, no clientStats element is written at all, not even an empty
		// one.
		if (stats != null && stats.hasData()) {
			serializer.startTag("", "clientStats");
			Metrics.serialize(stats, serializer);
			serializer.endTag("", "clientStats");
		}
	}

	/**
	 * This method writes the set top box element to the DCM Request
	 * @param deviceID
	 * @param ipAddress
	 * @param port
	 * @param friendlyName
	 * @param passcode
	 * @throws IllegalArgumentException
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	protected final void writeSetTopBox(String deviceID, String ipAddress, String port, String friendlyName, String passcode)
	throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag("", "setTopBox");

		// Each field is optional and a null value leaves out its element. A request may therefore
		// carry only an id and a nonce.
		if (null != deviceID) {
			writeElement("id", deviceID);
		}

		if (null != ipAddress) {
			writeElement("ip", ipAddress);
		}

		if (null != port) {
			writeElement("port", port);
		}

		if (null != friendlyName) {
			writeElement("friendlyName", friendlyName);
		}

		// The passcode is sent under the element name nonce.
		if (null != passcode) {
			UveLog.logDebug("DCMRequest", "Adding Nonce to request");
			writeElement("nonce", passcode);
		}

		serializer.endTag("", "setTopBox");
	}

	/**
	 * This method is used by all other methods to write a specific element to the request
	 * @param name
	 * @param text
	 * @throws IllegalArgumentException
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	protected final void writeElement(String name, String text)
	throws IllegalArgumentException, IllegalStateException, IOException {
		// Writes a leaf element with no attributes. A null text gives an empty element; the
		// serializer escapes the text itself.
		serializer.startTag("", name);
		serializer.text(text == null ? "" : text);
		serializer.endTag("", name);
	}

	/**
	 * This writes the end knownsettopboxes tag to the request
	 * @throws IllegalArgumentException
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	protected final void endKnownSetTopBoxes()
	throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.endTag("", "knownSetTopBoxes");
	}

	/**
	 * Writes the trace element, closes the root tag and ends the document.
	 * @throws uveException if no root tag was started
	 */
	protected final void finishTrace()
	throws IllegalArgumentException, IllegalStateException, IOException, uveException {
		// The root tag name is needed to close the document, so a request whose root was never
		// started cannot be finished.
		if (rootTag == null) {
			throw new uveException(ErrorMessage.appIssue, uveException.uveErrorCodes.uveInternalError);
		}

		// Each request carries a fresh random UUID in trace/in, so two otherwise identical
		// requests still differ.
		String myTrace = UUID.randomUUID().toString();
		serializer.startTag("", "trace");
		serializer.startTag("", "in");
		serializer.text(escapeXml(myTrace));
		serializer.endTag("", "in");
		serializer.endTag("", "trace");

		// After endDocument() the document is complete and xmlBuffer holds the whole request.
		serializer.endTag("", rootTag);
		serializer.endDocument();
	}

	/**
	 * Overridden by the request classes to add the elements that are specific for the request type.
	 */
	protected void execute()
	{
	}

	/**
	 * This method escapes the xml characters if any, and writes the original string as is to the xml buffer
	 * @param original
	 * @return String modified
	 */
	private static String escapeXml(String original) {
		Character thisChar;
		StringBuilder output = new StringBuilder();

		// A null input gives an empty string rather than null.
		if (null != original) {
			char[] chars = original.toCharArray();
			for (int i = 0; i < chars.length; ++i) {
				thisChar = chars[i];
				if (xmlEscapes.containsKey(thisChar)) {
					output.append(xmlEscapes.get(thisChar));
				}
				else {
					output.append(thisChar);
				}
			}
		}
		return output.toString();
	}

	/**
	 * This method is called to send the request to the server
	 * Sequence of events:
	 * openConnection() gets the URL connection ready
	 * readResponse() fetch the output response from the server
	 * disconnect() closes the connection
	 * @throws IOException, uveException
	 */
	public void send() throws IOException, uveException {
		HttpURLConnection connection = null;
		try {
			// open a URL connection to the Server
			connection = openConnection(false, 0);

			// The connection is already open when rootTag is checked. The finally block
			// disconnects it either way.
			if (rootTag == null) {
				throw new uveException(ErrorMessage.appIssue, uveException.uveErrorCodes.uveInternalError);
			}

			UveLog.logDebug("DCMRequest", "Sending Request: " + this.rootTag);
			// Without a charset argument the writer uses the platform default charset.
			OutputStreamWriter stream = new OutputStreamWriter(connection.getOutputStream());
			UveLog.logDebug("DCMRequest", "Sending Request : " + this.rootTag + "XML: " + xmlBuffer.toString());
			stream.write(xmlBuffer.toString());
			stream.flush();
			stream.close();

			readResponse(connection);
		} finally {
			disconnect(connection);
		}
	}

	/**
	 * This method creates a HTTPConnection connection.
	 * @param fixedLength
	 * @param fileSize
	 * @return HttpURLConnection httpConnection
	 * @throws IOException, uveException
	 */
	protected final HttpURLConnection openConnection(boolean fixedLength, int fileSize) throws IOException, uveException {
		HttpURLConnection connection = null;
		URL requestUrl = new URL(this.url);
		boolean httpsFlag = false;
		boolean allConnected = false;

		// A url containing https or HTTPS in exactly one of those cases is treated as secure.
		// Mixed-case forms are not matched.
		if (url.contains("https") || url.contains("HTTPS")) {
			httpsFlag = true;
		}

		// Start timing the request; a failure before the connection is made is recorded below.
		Metrics metrics = uveManager.instance.metrics;
		// Timing starts before the connection attempt, so a failed attempt can still be finished
		// as a failure below.
		timing = Metrics.startTiming(this.requestType);

		try {
			try {
				if (httpsFlag) {
					connection = (HttpsURLConnection) requestUrl.openConnection();
				}
				else {
					connection = (HttpURLConnection) requestUrl.openConnection();
				}

				if (fixedLength) {
					Runtime runtime = Runtime.getRuntime();
					long maxMemory = runtime.maxMemory();
					UveLog.logVerbose("DCMRequest", "runtime.maxMemory:" + Long.toString(maxMemory));
					// Fixed-length streaming is set only below API level 16. From 16 on, fileSize
					// is ignored.
					if (Build.VERSION.SDK_INT < 16) {
						connection.setFixedLengthStreamingMode(fileSize);
						UveLog.logDebug("DCMRequest","Setting fixed length streaming mode");
					}
					else {
						UveLog.logDebug("DCMRequest","Not setting fixed length streaming mode because we're JellyBean plus");
					}
				}
			} catch (IOException e) {
				UveLog.logDebugWithTrace("DCMRequest","unable to open URL Connection with server" , e );
				// The original exception is rethrown as a new IOException that carries only its
				// message.
				throw new IOException(e.getMessage()) ;
			}
			if (httpsFlag) {
				((HttpsURLConnection)connection).setSSLSocketFactory(CertificateHandler.clientSocketFactory);
			}
			connection.setRequestProperty("Content-Type", "text/xml");
			connection.setDoOutput(true);
			// Read and connect timeouts are both 30 seconds.
			connection.setReadTimeout(30000);
			connection.setConnectTimeout(30000);

			connection.connect();
			allConnected = true;
		} finally {
			// Only a failed connect finishes the timing here. On success it stays open until
			// readResponse().
			if (timing != null && ! allConnected) {
				timing.finish(Metrics.Outcome.failure);
			}
		}

		return connection;
	}

	/**
	 * This method reads the response from the server.
	 * @param httpConnection
	 * @throws IOException, uveException
	 */
	protected final void readResponse(HttpURLConnection httpConnection) throws IOException, uveException {
		InputStreamReader replyReader = null;
		Metrics.Outcome outcome = Metrics.Outcome.failure;

		try {
			try {
				UveLog.logDebug("DCMRequest", "Server response code: " + httpConnection.getResponseCode());
				// Any status above 299 reads the error stream and is timed as a failure.
				// Everything up to 299 counts as success.
				if (httpConnection.getResponseCode() > 299) {
					InputStream errorStream = httpConnection.getErrorStream();
					if (errorStream != null) {
						replyReader = new InputStreamReader(errorStream);
					}
				}
				else {
					outcome = Metrics.Outcome.success;
					replyReader = new InputStreamReader(httpConnection.getInputStream());
				}
			} catch (SocketTimeoutException ste) {
				UveLog.logDebug("DCMRequest", "Timeout waiting for a response from server");
			} catch (IOException ioe) {
				UveLog.logDebugWithTrace("DCMRequest", "IO Exeception while getting the input", ioe);
			} finally {
				// The timing is finished here, before the body is read, whether or not getting the
				// stream succeeded.
				if (timing != null) {
					timing.finish(outcome);
				}
			}

			StringBuilder resultBuilder = new StringBuilder();
			char readBuffer[] = new char[2048];
		    int bytesRead;
		    // If no stream could be obtained (timeout, IO error, or an error status with no body),
		    // response keeps its previous value and nothing is logged.
		    if (replyReader == null) {
		    	return;
		    }
		    while (-1 != (bytesRead = replyReader.read(readBuffer))) {
		    	resultBuilder.append(new String(readBuffer), 0, bytesRead);
		    }
			// An empty body sets response to an empty string rather than leaving it null.
			if (resultBuilder.length() > 0) {
				response = resultBuilder.toString();
			}
			else {
				response = "";
			}
			// Only the logged copy is trimmed. response itself keeps the full pairingSet content.
			String logResponse = response.replaceAll(pairingSetPattern,"$1");

			// Long responses are logged in parts of at most max_log_size characters
		    int max_log_size = 2000;
		    // Example: a 4,500-character response is logged as characters 0–2000, 2000–4000 and
		    // 4000–4500. Only the first part carries the request name.
		    if (logResponse.length() > max_log_size) {
		    	int start = 0;
		    	while (start < logResponse.length()) {
		    		int end = 0;
		    		if (start + max_log_size > logResponse.length()) {
		    			end = logResponse.length();
		    		}
		    		else {
		    			end = start + max_log_size;
		    		}
		    		String messagePart = logResponse.substring(start, end);
		    		if (start == 0) {
		    			UveLog.logDebug("DCMRequest", "Response for : " + rootTag + "XML: " + messagePart);
		    		}
		    		else {
		    			UveLog.logDebug("DCMRequest", messagePart);
		    		}
		    		start += max_log_size;
		    	}
		    }
		    else {
		    	UveLog.logDebug("DCMRequest", "Response for : " + rootTag + "XML: " + logResponse);
		    }
		} finally {
			if (null != replyReader) {
				replyReader.close();
			}
		}
	}

	/**
	 * This method disconnects from the server
	 * @param httpConnection
	 */
	protected static void disconnect(HttpURLConnection httpConnection) {
		// Accepts null so it can run in finally blocks even when opening the connection failed.
		if (httpConnection != null) {
			httpConnection.disconnect();
		}
	}

	/**
	 * This method is called to start the Known Set Top Boxes tag
	 * @throws IllegalArgumentException
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	protected final void startKnownSetTopBoxes()
	throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag("", "knownSetTopBoxes");
	}

	/**
	 * This method is called to start the Known Set Top Boxes tag with fromCache attribute
	 * @throws IllegalArgumentException
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	protected final void startKnownSetTopBoxesCached(Boolean fromCache)
	throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag("", "knownSetTopBoxes");
		// A null fromCache leaves out the attribute. The attribute has to be written right after
		// startTag(), before any child element or text.
		if (null != fromCache) {
			serializer.attribute("", "fromCache", fromCache.toString());
		}
	}

	/**
	 * This method is used to start the root tag
	 * @param elementName
	 * @throws IllegalArgumentException
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	protected final void startRequest(String elementName)
	throws IllegalArgumentException, IllegalStateException, IOException {
		rootTag = elementName;

		// Binds the serializer to xmlBuffer. This must be the first write on a new request.
		serializer.setOutput(xmlBuffer);
		serializer.startTag("", elementName);
		// Every request root carries dcpVersion="1.4".
		serializer.attribute("", "dcpVersion", "1.4");
	}

	/**
	 * Like startRequest() but it just returns the start tag in a string
	 * @param elementName
	 * @return the start tag
	 */
	protected final String requestStartTag(String elementName) {
		// Sets rootTag as a side effect even though nothing is written to the serializer. For
		// dcmUploadLog the result is <dcmUploadLog dcpVersion="1.4">.
		rootTag = elementName;
		StringBuilder result = new StringBuilder();
		result.append("<").append(elementName).append(" ");
		result.append("dcpVersion").append("=\"").append("1.4");
		result.append("\">");
		return result.toString();
	}

}
