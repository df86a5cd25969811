/*
 * Builds and sends a status report under the request name DcmReport, doing all its work from the
 * constructor, which stores the status, optional extra text and optional key/value pairs, tags the
 * metric and calls execute. execute opens the request, writes the session identifiers, then nests
 * code, description and any info entries inside a status element before finishing the trace. Every
 * failure on the way is logged and swallowed, so callers never see an exception.
 */
package com.att.uve;

import java.io.IOException;
import java.util.HashMap;

final class DCMReportRequest extends DcmRequest
{
	private DCMStatusCode status;
	private String description;
	private HashMap<String, String> info;

	/**
	 * Class to encapsulate the codes and descriptions sent to the DCM Server
	 */
	public static enum DCMStatusCode
	{
		/**
		 * Each constant pairs a dotted three-part code, which is what gets written as the code
		 * element, with a fixed description that execute puts before any caller text.
		 */
		GenericReport("0.0.0", ""),
		StbHelloSucceededWithPrimary("0.0.1", "Pairing succeeded."),
		StbHelloFailedWithPrimary("4.0.2", "Primary companion key tag failed, alternate succeeded."),
		StbHelloFailedWithAlt("5.0.3", "Alternate companion key tag failed."),
		StbCommandFailed("5.0.4", "Companion command failed."),
		StbHelloFailedWithPrimaryNoAlt("5.0.5", "Primary companion key tag failed, no alternate.");

		private final String	code;
		private final String	description;

		DCMStatusCode(String code, String description)
		{
			this.code = code;
			this.description = description;
		}

		/** @return the code */
		public final String getCode()
		{
			return code;
		}

		/** @return the description */
		public final String getDescription()
		{
			return (description);
		}

		@Override
		public final String toString()
		{
			return (new StringBuilder().append("Code: ").append(this.code).append(" Description: ").append(description).toString());
		}
	}

	DCMReportRequest(DCMStatusCode code, String description, HashMap<String, String> info)
	{
		super("DcmReport");
		this.status = code;
		this.description = description;
		this.info = info;
		this.requestType = Metrics.Metric.dcmreport;
		execute();
	}

	protected final DCMStatusCode getStatus()
	{
		return status;
	}

	@Override
	protected final void execute()
	{
		try
		{
			startRequest("dcmReport");
			
			writeSession(uveManager.instance.sessionState.getSessionId(), uveManager.daisDeviceId, uveManager.appId);

			// Create the status report.
			serializer.startTag("", "status");
			if (status != null)
			{
				writeElement("code", status.getCode());
			}
			else
			{
				// Thrown after the request and session have already been written, and caught by
				// this method's own handler below, so a null status only produces a warning log.
				throw (new IllegalArgumentException("No status code given"));
			}

			if (description != null)
			{
				// Caller text follows after a space, e.g. StbCommandFailed with "timeout" gives
				// "Companion command failed. timeout".
				writeElement("description", this.status.getDescription() + " " + description);
			}
			else
			{
				writeElement("description", this.status.getDescription());
			}

			if (info != null)
			{
				serializer.startTag("", "info");
				// Each key becomes its own element name, written in HashMap iteration order, which
				// is unspecified; an empty map still writes an empty info element.
				for (String key : info.keySet())
				{
					writeElement(key, info.get(key));
				}
				serializer.endTag("", "info");
			}

			serializer.endTag("", "status");

			finishTrace();
		}
		catch (IllegalArgumentException e)
		{
			UveLog.logWarnWithTrace("DCMReportRequest", "IllegalArgumentException: ", e);
		}
		catch (IllegalStateException e)
		{
			UveLog.logWarnWithTrace("DCMReportRequest", "IllegalStateException: ", e);
		}
		catch (IOException e)
		{
			UveLog.logWarnWithTrace("DCMReportRequest", "IOException: ", e);
		}
		catch (uveException e)
		{
			UveLog.logWarnWithTrace("DCMReportRequest", "uveException: Code: " + e.getErrorCode(), e);
		}
	}
}
