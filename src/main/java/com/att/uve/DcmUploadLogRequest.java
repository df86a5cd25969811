package com.att.uve;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * This class is used to create and send a Dcm Upload Log request
 */

final class DcmUploadLogRequest extends DcmRequest {
	private Context context;
	private boolean encrypted;
	private String sessionId;
	/**
	 * Kept as a field so the finally block in send() can disconnect it.
	 */
	private HttpURLConnection httpConnection = null;
    private Metrics stats = null;
    /**
     * True only for the stats constructor, whose send() posts the serialized xmlBuffer instead of
     * streaming the stored log.
     */
    private boolean sendDirect = false;

	/**
	 * This constructor is called to create the request that uploads the stored log.
	 * The data is always marked as encrypted; the encryption flag is not used.
	 * @param applicationContext
	 * @param encryption
	 */
	DcmUploadLogRequest(Context applicationContext, boolean encryption) {
		super("DcmUploadLog");

		System.gc();
		this.context = applicationContext;
		this.encrypted = true;
		this.sendDirect = false;
		String tempSession = uveManager.instance.sessionState.getSessionId();
		// An empty session id means no session, and the header then carries the application element
		// instead.
		if ("".equals(tempSession))
			this.sessionId = null;
		else
			this.sessionId = tempSession;
		// Metrics
		super.requestType = Metrics.Metric.dcmuploadlog;
	}

	/**
	 * This constructor is called to create a request that sends the given client stats
	 * without reading the stored log.
	 * This calls the execute method to fill in the data in the request.
	 * @param stats
	 */
    DcmUploadLogRequest(Metrics stats) {
        super("DcmUploadLog");
        this.context = null;
        this.encrypted = false;
        this.stats = stats;
        // execute() runs before sessionId is assigned, so sessionId is still null here. The built
        // request therefore carries the application element rather than a session.
        this.execute();
        this.sendDirect = true;
        String tempSession = uveManager.instance.sessionState.getSessionId();
        if ("".equals(tempSession))
            this.sessionId = null;
        else
            this.sessionId = tempSession;
        // Metrics
        super.requestType = null;
    }

    /* (non-Javadoc)
     * @see com.att.uve.DcmRequest#send()
     */
    @Override
	public void send() throws IOException, uveException {
        if (sendDirect) {
            /***
             * SEND metrics - bypass reading the log messages stored on the device
             */
            super.send();
        }
        else {
            /***
             * SEND the actual log via the connection
             */
            byte[] encoded = new byte[4];
            byte[] unencoded = new byte[3];
            int lineLength = 0;
            String header = buildHeader();
            StringBuilder footerBuilder = new StringBuilder();
            footerBuilder.append("\n</data>").append("\n");
            footerBuilder.append("</").append("dcmUploadLog").append(">\n");
            String footer = footerBuilder.toString();
            long fileSize = uveManager.getLogSize(context);
            long logSize = fileSize;
            // Base64 estimate: every 3 input bytes become 4 characters and a partial group still
            // takes 4. One newline is added per 72 characters, plus one more. Example: 100 bytes
            // gives 33*4 = 132, +4 for the leftover byte = 136, +136/72+1 = 2, so 138 in total.
            long base64Size = (fileSize / 3) << 2;
            if (fileSize % 3 > 0) {
                base64Size += 4;
            }
            base64Size += base64Size / 72 + 1;  // account for newlines
            long estimatedSize = base64Size + header.length() + footer.length();
            Log.d("DCMUploadLogRequest", "initial file size = " + fileSize);
            BufferedInputStream logReader = null;
            try {
                //establish a connection with the URL and stream the blob data
                if (estimatedSize > Integer.MAX_VALUE) {
                    // A length beyond int range cannot be declared, so the connection is opened
                    // without a fixed length.
                    httpConnection = openConnection(false, 0);
                }
                else {
                    httpConnection = openConnection(true, (int) estimatedSize);
                }
                BufferedOutputStream buffer = new BufferedOutputStream(httpConnection.getOutputStream());
                int bytesRead = 0;
                buffer.write(header.getBytes());

                long totalBytesWritten = 0;
                logReader = new BufferedInputStream(uveManager.openLogStream(context));
                // fileSize counts down from the size measured above. Once more bytes have been
                // read than that, the loop stops and the last chunk is not encoded, so the body
                // stays within the estimate even if the log grew meanwhile.
                while ((fileSize >= 0) && ((bytesRead = logReader.read(unencoded, 0, 3)) != -1)) {
                    fileSize -= bytesRead;
                    if (fileSize >= 0) {
                        Base64.encodeBlock(encoded, unencoded, bytesRead, 0);
                        buffer.write(encoded);
                        totalBytesWritten += 4;
                        lineLength += 4;
                        // A newline follows every 72 encoded characters, matching the newline
                        // allowance in the estimate.
                        if (lineLength >= 72) {
                            buffer.write('\n');
                            lineLength = 0;
                            totalBytesWritten += 1;
                        }
                    }
                }
                logReader.close();

                buffer.write(footer.getBytes());
                totalBytesWritten += header.length() + footer.length();
                Log.d("DCMUploadLogRequest", "uploadLog initial fileSize=" + logSize + " estimated size=" + estimatedSize + " actual=" + totalBytesWritten);
                // Fixed-length streaming requires exactly the declared number of bytes. Spaces
                // after the closing root tag make up the difference and keep the XML well formed.
                while (totalBytesWritten < estimatedSize) {
                    // pad with spaces up to the size that was announced for the request
                    buffer.write(' ');
                    totalBytesWritten++;
                }
                Log.d("DCMUploadLogRequest", "uploadLog adjusted size=" + totalBytesWritten);
                buffer.flush();
                buffer.close();

                // The finally block disconnects even if reading the response fails.
                readResponse(httpConnection);
                System.gc();
            } finally {
                disconnect(httpConnection);
                if (logReader != null) {
                    logReader.close();
                }
            }
        }
    }

    /**
     * Builds the part of the upload request that precedes the log data.
     * @return the request header
     */
    private String buildHeader() {
        StringBuilder result = new StringBuilder();

        try {
            // requestStartTag() also sets rootTag, which readResponse() uses in its log lines.
            String start = requestStartTag("dcmUploadLog");
            result.append(start).append("\n");
            if (sessionId == null) {
                result.append(applicationXml(uveManager.appId, uveManager.appVersion, uveManager.appHash,
                        "5.2.0", "android")).append("\n");
            }
            else {
                result.append(sessionXml(sessionId, uveManager.daisDeviceId, uveManager.appId)).append("\n");
            }
            // The data element is left open here. The encoded log follows and the footer closes
            // it.
            result.append("<data ");

            if (encrypted) {
                result.append("format=\"encrypted\">");
            }
            else {
                result.append("format=\"text\">");
            }

            result.append("\n");
        } catch (IllegalArgumentException iae) {
            UveLog.logWarnWithTrace("DCMUploadLogRequest", "IllegalArgumentException: ", iae);
        } catch (IllegalStateException ise) {
            UveLog.logWarnWithTrace("DCMUploadLogRequest", "IllegalStateException: ", ise);
        } catch (IOException ioe) {
            UveLog.logWarnWithTrace("DCMUploadLogRequest", "IOException: ", ioe);
        }

        return result.toString();
    }

	/* (non-Javadoc)
	 * @see com.att.uve.DcmRequest#execute()
	 */
	@Override
	protected final void execute() {
		try {
			this.startRequest("dcmUploadLog");
			if (sessionId == null){
				this.writeRequest(uveManager.appId, uveManager.appVersion, uveManager.appHash,
						"5.2.0", "android");
			} else {
				this.writeSession(sessionId, uveManager.daisDeviceId, uveManager.appId);
			}

            // Empty data element
			serializer.startTag("", "data");
			serializer.endTag("", "data");

            if (stats != null && stats.hasData()) {
                this.writeClientStats(stats);
            }

			this.finishTrace();
		} catch (IllegalArgumentException iae) {
			UveLog.logWarnWithTrace("DCMUploadLogRequest", "IllegalArgumentException: ", iae);
		} catch (IllegalStateException ise) {
			UveLog.logWarnWithTrace("DCMUploadLogRequest", "IllegalStateException: ", ise);
		} catch (IOException ioe) {
			UveLog.logWarnWithTrace("DCMUploadLogRequest", "IOException: ", ioe);
		} catch (uveException uve) {
			UveLog.logWarnWithTrace("DCMUploadLogRequest", "uveException: Code: " + uve.getErrorCode(), uve);
		}
	}

}
