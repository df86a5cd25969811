package com.att.uve;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.UUID;

/**
 * The library's hub. An app calls start() once with its Context and its identity at the DCM
 * server, then discovers the set-top boxes on the home network and works with them through the
 * calls below. Callbacks reach the app through the Handler it passes with each call.
 */
public final class uveManager {

	/**
	 * How far discovery has come. Sent to uveListener.onDiscoveryStateChanged.
	 */
	public enum DiscoveryState {
		LibraryNotReady, DiscoveringNetwork, LibraryReady, LibraryBlocked
	}

	enum ResetReason {
		DiscoveryStart, DiscoveryFailure
	}

	/**
	 * The one instance.
	 */
	static uveManager instance = null;

	/** The DCM server's URL, ending in "/"; request names are appended to it. */
	static String baseUrl = null;
	/** Names the DCM environment; the discovery cache file is kept per environment. */
	static String serverEnvName = null;
	static String appId = null;
	static String appVersion = null;
	/** Exactly 64 characters. */
	static String appHash = null;
	/** This device's id at DCM, kept in the app's preferences. */
	static String daisDeviceId = null;
	/** The SASL user name; CertificateHandler.appPassword holds the password. */
	static String domainUsername = null;
	static int PasscodeAppChannel = 0;
	/** Where SSDP listens and sends: the standard multicast group, or this machine for tests. */
	public static String ssdpAddress = "239.255.255.250";

	Context context = null;
	final Metrics metrics = new Metrics();
	String carrier = null;
	SsdpThread ssdpThread = null;
	GracePeriodHandlerThread ssdpStopThread = null;
	final HomeEnvironment homeEnvironment = new HomeEnvironment("home");
	final SessionState sessionState = new SessionState();

	private final ActivityMonitor activityMonitor = new ActivityMonitor();
	private final HostModeManager hostModeManager = new HostModeManager();
	private DcmKeepAliveThread keepAliveThread = null;
	private ConnectionChangeReceiver connectionChangeReceiver = null;
	/** The app's Handler and listener of its last discovery; library errors go there. */
	private CallbackDispatcher callbacks = null;
	private SetTopBox lastUsedStb = null;
	private SetTopBox lastEnabledStb = null;

	private uveManager() {
	}

	/**
	 * Starts the library. Call once, before any other call.
	 *
	 * @param context the app's Context
	 * @param dcmUrl the DCM server's URL, e.g. "https://dcm.example.net/dcm/"
	 * @param serverEnvironmentName names the DCM environment, e.g. "production"
	 * @param applicationId the app's id at DCM
	 * @param applicationVersion the app's version
	 * @param applicationHash the app's 64-character hash at DCM
	 * @param userName the SASL user name
	 * @param password the SASL password
	 * @return the library's hub
	 */
	public static synchronized uveManager start(Context context, String dcmUrl, String serverEnvironmentName,
			String applicationId, String applicationVersion, String applicationHash, String userName, String password) {
		if (instance == null) {
			instance = new uveManager();
		}
		instance.context = context.getApplicationContext();
		baseUrl = dcmUrl.endsWith("/") ? dcmUrl : dcmUrl + "/";
		serverEnvName = serverEnvironmentName;
		appId = applicationId;
		appVersion = applicationVersion;
		appHash = applicationHash;
		domainUsername = userName;
		CertificateHandler.appPassword = password;

		SharedPreferences preferences = instance.context.getSharedPreferences("com.att.uve", Context.MODE_PRIVATE);
		daisDeviceId = preferences.getString("deviceId", null);
		if (daisDeviceId == null) {
			daisDeviceId = UUID.randomUUID().toString();
			preferences.edit().putString("deviceId", daisDeviceId).apply();
		}
		TelephonyManager telephony = (TelephonyManager) instance.context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null) {
			instance.carrier = telephony.getNetworkOperatorName();
		}
		SupportLogger.setLogFolder(instance.context.getFilesDir());
		UveLog.logInfo("uveManager", "Library started for " + applicationId + " " + applicationVersion);
		return instance;
	}

	/**
	 * Finds the set-top boxes on the home network and signs in to DCM. The listener hears the
	 * discovery states and, once the library is ready, the boxes found.
	 *
	 * @param stopAfterSeconds stop listening for boxes this long after discovery, or null to keep listening
	 */
	public void discover(Handler handler, uveListener listener, Integer stopAfterSeconds) {
		callbacks = new CallbackDispatcher(handler, listener);
		DiscoveryManager.getInstance().startDiscovery(handler, listener, stopAfterSeconds);
	}

	/**
	 * Listens again for the boxes of the network, once the minimum listening time has passed.
	 *
	 * @return true when listening started
	 */
	public boolean startListening(Handler handler, uveListener listener, Integer stopAfterSeconds) {
		return DiscoveryManager.getInstance().startListening(handler, listener, stopAfterSeconds);
	}

	/**
	 * Stops listening for boxes, once the minimum listening time has passed.
	 *
	 * @return true when listening stopped or is stopping
	 */
	public boolean stopListening(Handler handler, uveListener listener) {
		return DiscoveryManager.getInstance().stopListening(handler, listener);
	}

	public boolean isListeningToMulticast() {
		return DiscoveryManager.isListeningToMulticast();
	}

	/**
	 * Asks DCM again for the boxes of this account; the listener hears the new list.
	 */
	public void refresh(Handler handler, uveListener listener) {
		DiscoveryManager.getInstance().startRefresh(handler, listener, Metrics.startTiming(Metrics.Metric.refreshstbs));
	}

	public Iterator<SetTopBox> getSetTopBoxes() {
		return homeEnvironment.discoveredBoxes.iterator();
	}

	public DiscoveryState getDiscoveryState() {
		return DiscoveryManager.getDiscoveryState();
	}

	/**
	 * Serves pages to the boxes from this device. The listener hears the state of the server and
	 * the boxes' requests.
	 */
	public void startHostMode(Handler handler, HostModeListener listener) {
		hostModeManager.setCallbacks(handler, listener);
		hostModeManager.hostModeStarter = hostModeManager.new HostModeStarterThread(
				Metrics.startTiming(Metrics.Metric.stbstarthostmode));
		hostModeManager.hostModeStarter.setDaemon(true);
		hostModeManager.hostModeStarter.start();
	}

	public void stopHostMode() {
		hostModeManager.new StopHostModeThread().start();
	}

	/**
	 * Sends the library's support log to DCM.
	 */
	public void uploadLog() {
		new DcmUploadLogThread().start();
	}

	/**
	 * Tells the library that one of the app's activities is in use, so that it is not in the background.
	 */
	public void activityStarted() {
		activityMonitor.incrementActivity();
	}

	public void activityStopped() {
		activityMonitor.decrementActivity();
	}

	final void onLibraryReady() {
		if (keepAliveThread == null || !keepAliveThread.isAlive()) {
			keepAliveThread = new DcmKeepAliveThread(callbacks);
			keepAliveThread.setDaemon(true);
			keepAliveThread.start();
		}
		activityMonitor.startSampler();
		if (connectionChangeReceiver == null) {
			connectionChangeReceiver = new ConnectionChangeReceiver();
			context.registerReceiver(connectionChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	final void onLibraryNotReady() {
		if (keepAliveThread != null) {
			keepAliveThread.interrupt();
			keepAliveThread = null;
		}
		activityMonitor.stopSampler();
		if (connectionChangeReceiver != null) {
			context.unregisterReceiver(connectionChangeReceiver);
			connectionChangeReceiver = null;
		}
	}

	/**
	 * A new discovery starts from boxes that are not yet heard again.
	 */
	final void onDiscoveryThreadStart() {
		homeEnvironment.resetBoxes();
	}

	final void reset() {
		reset(null);
	}

	/**
	 * Clears the session and the boxes, stops listening and the library's threads, and tells the
	 * app that the library is not ready.
	 */
	final void reset(ResetReason reason) {
		UveLog.logDebug("uveManager", "reset " + reason);
		Metrics.Timing timing = Metrics.startTiming(Metrics.Metric.reset);
		sessionState.reset();
		homeEnvironment.clear();
		stopLibrary();
		DiscoveryManager.updateDiscoveryState(DiscoveryState.LibraryNotReady, callbacks);
		if (timing != null) {
			timing.finish(Metrics.Outcome.success);
		}
	}

	final void stopLibrary() {
		if (ssdpThread != null) {
			ssdpThread.shutdown();
		}
		onLibraryNotReady();
	}

	final void stopSsdpAfter(long ms) {
		ssdpStopThread = new GracePeriodHandlerThread(ssdpThread, ms);
		ssdpStopThread.setDaemon(true);
		ssdpStopThread.setPriority(Thread.MIN_PRIORITY);
		ssdpStopThread.start();
	}

	final void startSniffing(CallbackDispatcher dispatcher) {
		if (ssdpThread != null) {
			ssdpThread.setCallbacks(dispatcher.handler, dispatcher.listener);
			ssdpThread.setProcessReplies(true);
		}
	}

	final void setLastUsedStb(SetTopBox stb) {
		lastUsedStb = stb;
	}

	final void setLastEnabledSTB(SetTopBox stb) {
		lastEnabledStb = stb;
	}

	final SetTopBox getLastEnabledSTB() {
		return lastEnabledStb;
	}

	final Callback getCallback() {
		return new Callback();
	}

	/**
	 * Library errors, for the app's listener.
	 */
	final class Callback {
		final void onError(uveException error) {
			reportError(error, callbacks);
		}
	}

	static void reportError(uveException error, CallbackDispatcher dispatcher) {
		if (dispatcher != null) {
			dispatcher.dispatchError(error);
		}
	}

	static void setServerAddress(String url) {
		baseUrl = url;
	}

	/**
	 * @return true when DCM answered with an error that DCMResponse.mapException knows
	 */
	static boolean checkErrorResponse(DcmRequest request, DCMResponse response) {
		uveException error = response.statusCode == null ? null : response.mapException(null);
		if (error != null) {
			UveLog.logDebug("uveManager", request.getClass().getSimpleName() + " answered " + response.statusCode
					+ ": " + error.getMessage());
		}
		return error != null;
	}

	static boolean handleDcmResponse(DcmHelloRequest request, DCMResponse response) {
		return checkErrorResponse(request, response);
	}

	static boolean isValidDcmResponse(DcmGetHostModeRequest request, DCMResponse response) {
		return checkErrorResponse(request, response);
	}

	static long getLogSize(Context context) {
		return SupportLogger.size();
	}

	static InputStream openLogStream(Context context) throws IOException {
		return SupportLogger.openStream();
	}
}
