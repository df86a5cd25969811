package com.att.uve;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.format.Formatter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A set-top box on the home network. An app engages a box, then sends it commands; the box's
 * answers reach the app's SetTopBoxListener through the app's Handler.
 */
public final class SetTopBox {

	/**
	 * Selects the cipher seeds of the box's Codec.
	 */
	public enum KeyVariant {
		Base, Custom, Custom_2, Custom_3, Custom_4
	}

	public enum STBState {
		STBNotEngaged, STBEngaged
	}

	public enum UverseMode {
		UverseModeUnknown
	}

	public enum UverseSTBPowerMode {
		UverseSTBPowerModeOnOrStandby
	}

	private static final String logTag = "SetTopBox";
	private static final int timeoutMs = 10000;

	private String friendlyName;
	private String ipAddress;
	private String port;
	private final String deviceId;
	private String mpfTimeZone;
	private String daisEnabled;
	private Date lastModified;
	private boolean wasAssociated = false;
	private boolean active = false;
	private String passcode;
	private UverseSTBPowerMode powerMode;
	private String clientVersion;
	private String altClientVersion;
	private String pairingSet;
	private Codec codec;
	private volatile boolean engaged = false;
	private Handler handler;
	private SetTopBoxListener listener;

	SetTopBox(String friendlyName, String ipAddress, String port, String deviceId) {
		this(friendlyName, ipAddress, port, deviceId, null);
	}

	SetTopBox(String friendlyName, String ipAddress, String port, String deviceId, String mpfTimeZone) {
		this.friendlyName = friendlyName;
		this.ipAddress = ipAddress;
		this.port = port;
		this.deviceId = deviceId;
		this.mpfTimeZone = mpfTimeZone;
	}

	/**
	 * Reads a box back from the discovery cache, as toJson() wrote it.
	 */
	SetTopBox(JSONObject json) throws JSONException {
		this(json.optString("friendlyName", null), json.optString("ip", null), json.optString("port", null),
				json.getString("id"), json.optString("mpfTimeZone", null));
		daisEnabled = json.optString("daisEnabled", null);
		wasAssociated = json.optBoolean("wasAssociated");
		if (json.has("lastModified")) {
			lastModified = new Date(json.getLong("lastModified"));
		}
	}

	final JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", deviceId);
		json.putOpt("friendlyName", friendlyName);
		json.putOpt("ip", ipAddress);
		json.putOpt("port", port);
		json.putOpt("mpfTimeZone", mpfTimeZone);
		json.putOpt("daisEnabled", daisEnabled);
		json.put("wasAssociated", wasAssociated);
		if (lastModified != null) {
			json.put("lastModified", lastModified.getTime());
		}
		return json;
	}

	/**
	 * SSDP is always right about where the box is and what it is called.
	 *
	 * @return true when anything changed
	 */
	final boolean updateFromSsdp(SetTopBox other) {
		powerMode = other.powerMode;
		active = true;
		return takeLocation(other);
	}

	/**
	 * Takes every value DCM knows of the box.
	 *
	 * @return true when anything changed
	 */
	final boolean updateFromDcs(SetTopBox other) {
		boolean changed = takeLocation(other);
		return supplementFromDcs(other) || changed;
	}

	/**
	 * Takes the other record's name, IP and port.
	 *
	 * @return true when any of them changed
	 */
	private boolean takeLocation(SetTopBox other) {
		boolean changed = !Objects.equals(friendlyName, other.friendlyName) || !Objects.equals(ipAddress, other.ipAddress)
				|| !Objects.equals(port, other.port);
		friendlyName = other.friendlyName;
		ipAddress = other.ipAddress;
		port = other.port;
		return changed;
	}

	/**
	 * Takes only what DCM knows and SSDP does not tell.
	 *
	 * @return true when anything changed
	 */
	final boolean supplementFromDcs(SetTopBox other) {
		boolean changed = !Objects.equals(mpfTimeZone, other.mpfTimeZone) || !Objects.equals(daisEnabled, other.daisEnabled)
				|| !Objects.equals(lastModified, other.lastModified) || wasAssociated != other.wasAssociated;
		mpfTimeZone = other.mpfTimeZone;
		daisEnabled = other.daisEnabled;
		lastModified = other.lastModified;
		wasAssociated = other.wasAssociated;
		return changed;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof SetTopBox && Objects.equals(deviceId, ((SetTopBox) other).deviceId);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(deviceId);
	}

	@Override
	public String toString() {
		return friendlyName + " (" + deviceId + ") at " + ipAddress + ":" + port;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getPort() {
		return port;
	}

	public boolean isEngaged() {
		return engaged;
	}

	/**
	 * The 4-digit code the box shows, for DCM when it asks for one (uveNonceRequired).
	 */
	public void setPasscode(String passcode) {
		this.passcode = passcode;
	}

	final String getPasscode() {
		return passcode;
	}

	final Date getLastModified() {
		return lastModified;
	}

	final void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	final UverseMode getMode() {
		return UverseMode.UverseModeUnknown;
	}

	final void setDaisEnabled(String daisEnabled) {
		this.daisEnabled = daisEnabled;
	}

	final void setWasAssociated(boolean wasAssociated) {
		this.wasAssociated = wasAssociated;
	}

	final void setPowerMode(UverseSTBPowerMode powerMode) {
		this.powerMode = powerMode;
	}

	final void setActive(boolean active) {
		this.active = active;
	}

	final void setClientVersions(String clientVersion, String altClientVersion) {
		this.clientVersion = clientVersion;
		this.altClientVersion = altClientVersion;
	}

	final void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	final void setPairingSet(String pairingSet) {
		this.pairingSet = pairingSet;
	}

	/**
	 * Tells DCM that this device uses the box. The listener hears STBEngaged, or the error.
	 */
	public void engage(Handler handler, SetTopBoxListener listener) {
		this.handler = handler;
		this.listener = listener;
		new Thread("STBEngageThread") {
			@Override
			public void run() {
				Metrics.Timing timing = Metrics.startTiming(Metrics.Metric.stbengage);
				Metrics.Outcome outcome = Metrics.Outcome.failure;
				try {
					DcmUseStbRequest request = new DcmUseStbRequest(SetTopBox.this);
					request.send();
					DCMResponse response = new DCMResponse(request.response, "dcmUseStbResponse");
					if (response.parseResponse()) {
						engaged = true;
						outcome = Metrics.Outcome.success;
						postState(STBState.STBEngaged);
					} else {
						postError(response.mapException(new uveException(ErrorMessage.appIssue,
								uveException.uveErrorCodes.uveInternalError)));
					}
				} catch (uveException e) {
					postError(e);
				} catch (IOException e) {
					postError(new uveException(ErrorMessage.appIssue, uveException.uveErrorCodes.uveNetworkError));
				} catch (XmlPullParserException e) {
					postError(new uveException(ErrorMessage.appIssue, uveException.uveErrorCodes.uveInternalError));
				} finally {
					if (timing != null) {
						timing.finish(outcome);
					}
				}
			}
		}.start();
	}

	/**
	 * Tells DCM that this device no longer uses the box. The listener hears STBNotEngaged.
	 */
	public void disengage() {
		engaged = false;
		new Thread("STBDisengageThread") {
			@Override
			public void run() {
				Metrics.Timing timing = Metrics.startTiming(Metrics.Metric.stbdisengage);
				Metrics.Outcome outcome = Metrics.Outcome.failure;
				try {
					DcmStopUsingStbRequest request = new DcmStopUsingStbRequest(SetTopBox.this);
					request.send();
					if (new DCMResponse(request.response, "dcmStopUsingStbResponse").parseResponse()) {
						outcome = Metrics.Outcome.success;
					}
				} catch (Exception e) {
					UveLog.logDebugWithTrace(logTag, "DcmStopUsingStb failed", e);
				} finally {
					if (timing != null) {
						timing.finish(outcome);
					}
				}
				postState(STBState.STBNotEngaged);
			}
		}.start();
	}

	/**
	 * Sends a command to the engaged box. The listener hears a copy of the command with the
	 * box's answer, or the error.
	 *
	 * @throws uveException when the box is not engaged, or DCM does not allow the command or its URL
	 */
	public void sendCommand(final uveBaseCommand command) throws uveException {
		if (!engaged) {
			throw new uveException(ErrorMessage.appIssue, uveException.uveErrorCodes.uveSetTopBoxNotEngaged);
		}
		checkAllowed(command);
		new Thread("STBCommandThread") {
			@Override
			public void run() {
				try {
					if (command instanceof uveSeekTimeCommand) {
						uveInfoCommand info = new uveInfoCommand();
						execute(info, null);
						((uveSeekTimeCommand) command).setProgramInfo(info.programs.isEmpty() ? null : info.programs.get(0));
					}
					execute(command, null);
					if (!command.ignoreResult) {
						final uveBaseCommand copy = uveBaseCommand.copyCommand(command);
						post(new Runnable() {
							@Override
							public void run() {
								listener.onCommandResponse(copy);
							}
						});
					}
				} catch (uveException e) {
					postError(e);
				}
			}
		}.start();
	}

	/**
	 * Shows a page that this device serves in host mode on the box.
	 *
	 * @param page the page's path at the host-mode server, e.g. "index.xml"
	 */
	public void displayPage(String page) throws uveException {
		WifiManager wifi = (WifiManager) uveManager.instance.context.getSystemService(Context.WIFI_SERVICE);
		String ip = Formatter.formatIpAddress(wifi.getConnectionInfo().getIpAddress());
		sendCommand(new DisplayPageCommand("http://" + ip + ":" + HostModeWebServer.httpPort + "/" + page));
	}

	/**
	 * Builds the box's Codec from its pairing set and the key variant of its client version.
	 */
	final void initCompanion() {
		codec = newCodec(clientVersion);
	}

	private Codec newCodec(String version) {
		String[] pairing = pairingSet.split(":");
		return new Codec(pairing[0], pairing[1], ipAddress, variantFor(version));
	}

	static KeyVariant variantFor(String version) {
		for (KeyVariant variant : KeyVariant.values()) {
			if (variant.name().equalsIgnoreCase(version)) {
				return variant;
			}
		}
		return KeyVariant.Base;
	}

	/**
	 * Checks the service path to the box with the primary key, then the alternate one, and
	 * reports the result to DCM.
	 *
	 * @throws uveException when no key passed
	 */
	final void connect(String url, boolean sendRedirectLocation) throws uveException {
		DCMReportRequest.DCMStatusCode status;
		if (pathCheck(url, sendRedirectLocation)) {
			status = DCMReportRequest.DCMStatusCode.StbHelloSucceededWithPrimary;
		} else if (altClientVersion == null) {
			status = DCMReportRequest.DCMStatusCode.StbHelloFailedWithPrimaryNoAlt;
		} else {
			codec = newCodec(altClientVersion);
			status = pathCheck(url, sendRedirectLocation) ? DCMReportRequest.DCMStatusCode.StbHelloFailedWithPrimary
					: DCMReportRequest.DCMStatusCode.StbHelloFailedWithAlt;
		}
		HashMap<String, String> info = new HashMap<String, String>();
		info.put("stbId", deviceId);
		info.put("url", url);
		new DcsReportThread(new DCMReportRequest(status, null, info)).start();
		if (status == DCMReportRequest.DCMStatusCode.StbHelloFailedWithAlt
				|| status == DCMReportRequest.DCMStatusCode.StbHelloFailedWithPrimaryNoAlt) {
			throw new uveException(status.getDescription(), uveException.uveErrorCodes.uveSetTopBoxProtocolError);
		}
	}

	private boolean pathCheck(String url, boolean sendRedirectLocation) throws uveException {
		long now = System.currentTimeMillis();
		SvcPathCheckCommand check = new SvcPathCheckCommand(url, sendRedirectLocation);
		execute(check, codec.generateId((int) (now / 1000), (int) (now % 1000)));
		return check.isSuccessful;
	}

	/**
	 * DCM's lists: blackListedOperations hold the operations it forbids, whiteListedOperations those
	 * it allows, defaultAppAccess its default (0 accept, 1 deny), blackListedUrls the URLs it forbids.
	 */
	private static void checkAllowed(uveBaseCommand command) throws uveException {
		SessionState session = uveManager.instance.sessionState;
		for (uveBaseCommand.CommandArgs request : command.commands) {
			if ((session.getBlackListedOperations() != null && session.getBlackListedOperations().contains(request.name))
					|| (session.getDefaultAppAccess() == 1 && (session.getWhiteListedOperations() == null || !session.getWhiteListedOperations().contains(request.name)))) {
				throw new uveException(ErrorMessage.unavailibleAction, uveException.uveErrorCodes.uveOperationNotAllowed);
			}
		}
		String url = null;
		if (command instanceof uveBaseOpenURLCommand) {
			url = ((uveBaseOpenURLCommand) command).getUrl();
		} else if (command instanceof uveTuneToURLCommand) {
			url = ((uveTuneToURLCommand) command).getUrl();
		}
		if (url != null && session.getBlackListedUrls() != null) {
			try {
				url = URLDecoder.decode(url, "UTF-8").toLowerCase();
			} catch (UnsupportedEncodingException e) {
				url = url.toLowerCase();
			}
			for (String forbidden : session.getBlackListedUrls()) {
				if (url.startsWith(forbidden)) {
					throw new uveException(ErrorMessage.unavailibleContent, uveException.uveErrorCodes.uveURLNotAllowed);
				}
			}
		}
	}

	/**
	 * Sends each request of the command to the box and hands each answer to the command.
	 *
	 * @param token the Codec's id token for the box, or null
	 */
	private void execute(uveBaseCommand command, String token) throws uveException {
		command.whenIssued = new Date();
		command.metric = Metrics.startTiming(command.metricName);
		Metrics.Outcome outcome = Metrics.Outcome.failure;
		try {
			for (uveBaseCommand.CommandArgs request : command.commands) {
				String spec = "http://" + ipAddress + ":" + port + "/" + request.name;
				if (request.args != null && request.args.length() > 0) {
					spec += "?" + request.args;
				}
				UveLog.logDebug(logTag, "Sending " + spec);
				HttpURLConnection connection = (HttpURLConnection) new URL(spec).openConnection();
				try {
					connection.setConnectTimeout(timeoutMs);
					connection.setReadTimeout(timeoutMs);
					if (token != null) {
						connection.setRequestProperty("X-Companion-Id", token);
					}
					int code = connection.getResponseCode();
					String body = read(code > 299 ? connection.getErrorStream() : connection.getInputStream());
					command.whenAnswered = new Date();
					command.setResponse(new CommandResponse(body, code));
					command.processResponse(body, code);
				} finally {
					connection.disconnect();
				}
			}
			outcome = command.isSuccessful ? Metrics.Outcome.success : Metrics.Outcome.failure;
		} catch (SocketTimeoutException e) {
			throw new uveException(ErrorMessage.receiverIssue, uveException.uveErrorCodes.uvcRequestTimedOut);
		} catch (ProtocolException e) {
			throw new uveException(ErrorMessage.receiverIssue, uveException.uveErrorCodes.uveSetTopBoxProtocolError);
		} catch (IOException e) {
			UveLog.logDebugWithTrace(logTag, "Set-top box " + deviceId + " unreachable", e);
			throw new uveException(ErrorMessage.receiverIssue, uveException.uveErrorCodes.uveSetTopBoxUnreachable);
		} catch (RuntimeException e) {
			UveLog.logDebugWithTrace(logTag, "Set-top box " + deviceId + " answered what could not be read", e);
			throw new uveException(ErrorMessage.receiverIssue, uveException.uveErrorCodes.uveSetTopBoxProtocolError);
		} finally {
			if (command.metric != null) {
				command.metric.finish(outcome);
			}
		}
	}

	private static String read(InputStream stream) throws IOException {
		if (stream == null) {
			return null;
		}
		StringBuilder body = new StringBuilder();
		InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
		char[] buffer = new char[2048];
		int count;
		while ((count = reader.read(buffer)) != -1) {
			body.append(buffer, 0, count);
		}
		reader.close();
		return body.toString();
	}

	private void postState(final STBState state) {
		post(new Runnable() {
			@Override
			public void run() {
				listener.onSTBStateChanged(state);
			}
		});
	}

	private void postError(final uveException error) {
		post(new Runnable() {
			@Override
			public void run() {
				listener.onSetTopBoxError(error);
			}
		});
	}

	private void post(Runnable callback) {
		if (handler != null && listener != null) {
			handler.post(callback);
		}
	}
}
