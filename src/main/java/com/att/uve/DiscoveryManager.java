/*
 * Finds set top boxes on the current Wi-Fi network by running SSDP multicast discovery
 * (DiscoveryThread driving the shared SsdpThread) alongside a SASL-authenticated DCMHello exchange
 * with the server (DcmHelloThread). startDiscovery launches a DiscoveryStarterThread that checks
 * Wi-Fi, loads a cache for the current BSSID, and takes one of two paths: discoverWithCache runs
 * both children at once, while discoverTraditional runs SSDP on the starter's own thread and
 * relies on processFirstStb to start DCMHello once a box answers. Children hand results back
 * through their DiscoveryResult fields and the shared stbList field. The static discoveryState
 * changes only through updateDiscoveryState, which notifies the CallbackDispatcher. After
 * LibraryReady, a MinListenTimerThread sets minListenElapsed, and startListening and stopListening
 * refuse to act until it is set; refreshes run a separate DcmHelloThread through
 * RefreshStarterThread.
 */
package com.att.uve;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Runs set top box discovery (SSDP and DCMHello) and the multicast listening
 * that follows it.
 */
final class DiscoveryManager {
    /**
     * Role passed to getInitialString on the first SASL round of every non-refresh DCMHello
     * attempt. It is static, so all DcmHelloThread instances share it.
     */
    private static SaslClientMechanismFramework.WhoIsFirst saslFirstRole = SaslClientMechanismFramework.WhoIsFirst.CLIENT_FIRST;

    /**
     * Public and not final, so code outside this class can change the mechanism that attempt()
     * asks getSaslMechanism for; a change takes effect on the next non-refresh DCMHello attempt.
     */
    public static String SASL_MECHANISM_NAME = "SCRAM-SHA-256";

    /**
     * True while the current discovery run follows the cached path. SpinUpDiscoveryThreads sets it
     * when loadCache reports a usable cache and clears it once discoverWithCache returns, and the
     * starter's finally block clears it on every exit. processFirstStb tests it so that SSDP
     * replies do not try to start a DCMHello thread that discoverWithCache has already started
     * itself.
     */
    private boolean usingCache = false;

    // Objects used in DiscoveryManager for synchronizing Discovery
    private DiscoveryThread discoveryThread = null;

    /**
     * The DCMHello child of the current discovery run. prepareChildThreads replaces it on every
     * run, because a Thread object can be started only once. The starter reads its result after
     * joining it.
     */
    private DcmHelloThread dcmHelloThread = null;

    /**
     * Refresh DCMHello thread, kept apart from dcmHelloThread so that a refresh neither replaces
     * nor interrupts discovery's child. RefreshStarterThread creates it and updateRefreshCallbacks
     * redirects it.
     */
    private DcmHelloThread refreshThread = null;

    /**
     * Starter of the current discovery run. isStarterAlive tests it, and startDiscovery,
     * startListening and processFirstStb use that test to decide how to behave.
     */
    private DiscoveryStarterThread starterThread = null;

    private RefreshStarterThread refreshStarter = null;

    /**
     * Box list from the most recent parsed DCMHello response, whether from discovery or refresh.
     * SpinUpDiscoveryThreads clears it at the start of each run so that a previous run's list is
     * never merged into the environment.
     */
    private List<SetTopBox> stbList = new ArrayList<SetTopBox>();

    /**
     * BSSID recorded by verifyWifiConnection. It keys the cache load, is handed to each new
     * SsdpThread, decides whether a live SsdpThread may be reused, and is compared by
     * isOnSameBssid.
     */
    private String bssid = null;

    private static DiscoveryManager instance = null;

    /**
     * Static, so every caller of updateDiscoveryState and getDiscoveryState sees one shared state.
     * It starts at LibraryNotReady, and updateDiscoveryState ignores a repeat of the current
     * value.
     */
    private static uveManager.DiscoveryState discoveryState = uveManager.DiscoveryState.LibraryNotReady;

    /**
     * False from the start of each discovery until MinListenTimerThread.shutdown sets it. While it
     * is false, startListening (when already listening) and stopListening answer with
     * uveDiscoveryInProgress instead of acting.
     */
    private boolean minListenElapsed = false;

    /**
     * Grace-period thread started after each successful discovery. startDiscovery interrupts it
     * and drops the reference when a new run begins.
     */
    private GracePeriodHandlerThread minListenTimer = null;

    /**
     * Synchronized so that two threads making the first call at the same moment cannot each build
     * a manager. The constructor is private, so this method is the only way to get one.
     */
    public static synchronized DiscoveryManager getInstance() {
        if (instance == null) {
            instance = new DiscoveryManager(); 
        }
        return instance;
    }

    /**
     * False once stopStarter has cleared the field, even if the old thread object is still winding
     * down.
     */
    final boolean isStarterAlive() {
        return (starterThread != null && starterThread.isAlive()
                && starterThread.getState() != Thread.State.TERMINATED);
    }

    /**
     * The interrupt only takes effect where the starter checks for it, for example while it sleeps
     * waiting for an earlier DiscoveryThread. Clearing the field makes isStarterAlive report false
     * at once.
     */
    final void stopStarter() {
        if (starterThread != null) {
            starterThread.interrupt();
        }
        starterThread = null;
    }

    final boolean isUsingCache() {
        return usingCache;
    }

    private DiscoveryManager() {
    };

    /**
     * Can be called again while a run is active. If a starter is alive, the new handler and
     * listener are attached to that run instead of starting a second one. Otherwise the library is
     * reset, the minimum listen period is cancelled, running children are interrupted, any old
     * starter is joined, and a new daemon starter is launched with stopAfterSeconds.
     */
    final void startDiscovery(Handler onThread, uveListener listener, Integer stopAfterSeconds) {

        try {
            // Applied before any SASL work runs on the starter's children. A failure here is only
            // logged and discovery continues.
            PRNGFixes.apply();
        } catch (Exception e) {
            // only a warning, discovery goes on
            UveLog.logError("uveManager.DiscoveryManager", "PRNGFixes threw exception:" + e);
        }

        // if the thread is already running
        if (isStarterAlive()) {

            // update handlers
            UveLog.logDebug("uveManager.DiscoveryManager",
                    "Updating the uveListener while waiting for Discovery to finish");
            // Every dispatcher of the running starter and its children now points at the new
            // caller, so that caller receives the results of the run already in progress.
            updateCallbacks(onThread, listener);
            // if app was already notified, notify for this case also
            if (starterThread.notified) {
                UveLog.logVerbose("uveManager.DiscoveryManager", "App has already been notified in this Discovery");
                // The earlier notification went to the previous listener, so the current state is
                // replayed, and the box list too when it is LibraryReady. notified is set only on
                // the cached path, so a run on the traditional path just waits.
                starterThread.notifyListener();
            } else {
                UveLog.logVerbose("uveManager.DiscoveryManager", "App not yet notified in this Discovery");
            }

            return;
        }

        // else thread is not running, start a new one
        // reset
        UveLog.logVerbose("uveManager.DiscoveryManager", "startDiscovery about to reset");
        // Reset happens before any new thread exists, so nothing belonging to the new run is
        // touched by it.
        uveManager.instance.reset(uveManager.ResetReason.DiscoveryStart);
        UveLog.logVerbose("uveManager.DiscoveryManager", "startDiscovery finished reset");

        // if there was a minimum listen time in progress
        if (minListenTimer != null) {
            // stop a little early
            minListenTimer.interrupt();
            // The reference is dropped and minListenElapsed is forced back to false just below,
            // whatever the interrupted timer does while it stops.
            minListenTimer = null;
        }

        // ensure that we're requiring the minimum listen time again
        minListenElapsed = false;

        // clean up any still running threads
        if (discoveryThread != null && discoveryThread.isAlive()) {
            // The children are only interrupted here, not joined; prepareChildThreads later
            // replaces them with fresh thread objects.
            discoveryThread.interrupt();
        }
        if (dcmHelloThread != null && dcmHelloThread.isAlive()) {
            dcmHelloThread.interrupt();
        }
        if (starterThread != null && starterThread.isAlive()) {
            // wait for the old starter thread to finish
            UveLog.logVerbose("uveManager.DiscoveryManager", "waiting for DiscoveryStarterThread to finish");
            try {
                // Joining keeps two starters from running SpinUpDiscoveryThreads over the shared
                // fields at the same time. If this thread is interrupted while waiting, the old
                // starter is abandoned and the new one is started anyway.
                starterThread.join();
                UveLog.logVerbose("uveManager.DiscoveryManager", "DiscoveryStarterThread join complete");
            } catch (InterruptedException e) {
                UveLog.logVerbose("uveManager.DiscoveryManager",
                        "DiscoveryStarterThread interrupted while waiting for it to finish");
            }
            starterThread = null;
        }

        // Each run gets its own dispatcher, and the children share it through prepareChildThreads.
        // Daemon status keeps a long discovery from holding the process open.
        starterThread = new DiscoveryStarterThread(new CallbackDispatcher(onThread, listener), stopAfterSeconds);
        starterThread.setDaemon(true);
        starterThread.start();
    }

    /**
     * @return true if the library is able to hear multicast information on the current network otherwise it returns false
     **/
    static boolean isListeningToMulticast() {
        // Starts at true and returns false in any of these cases: there is no SSDP thread, a
        // shutdown has been requested, the thread is not alive, or a stop thread is still pending.
        boolean retValue = true;
        if (uveManager.instance.ssdpThread == null
                || (uveManager.instance.ssdpThread.isShutdownRequested())
                || !uveManager.instance.ssdpThread.isAlive()
                || uveManager.instance.ssdpThread.getState() == Thread.State.TERMINATED) {
            UveLog.logVerbose("uveManager.DiscoveryManager", "Not listening to multicast");
            retValue = false;
        } else if (uveManager.instance.ssdpStopThread != null
                && uveManager.instance.ssdpStopThread.isAlive()) {
            // A live ssdpStopThread means stopSsdpAfter has scheduled a shutdown, so the multicast
            // socket may close at any moment.
            UveLog.logVerbose("uveManager.DiscoveryManager",
                    "We're about to shutdown the multicast so you can't trust it");
            retValue = false;
        }
        else {
            UveLog.logVerbose("uveManager.DiscoveryManager", "Listening to multicast");
        }
        return retValue;
    }

    /**
     * Returns true only when a DiscoveryThread was started. That thread uses the two-argument
     * constructor, which sets startReceivers, so on success it restarts the minimum listen timer
     * itself. Every refusal goes to the listener as an error, and the metric timing is finished in
     * the finally block with success only when a thread started.
     */
    final boolean startListening(Handler onThread, uveListener listener, Integer stopAfterSeconds) {
        boolean didStart = false;
        Metrics.Outcome outcome = Metrics.Outcome.other;
        Metrics.Timing timing = uveManager.instance.metrics.startTiming(Metrics.Metric.startmulticast);
        try {

            // if there is already a discovery thread running
            if (starterThread != null && starterThread.isAlive()) {
                // we can't set up the SSDP listener while other discovery is in progress
                UveLog.logDebug("uveManager.DiscoveryManager",
                        "Start listening for receivers, discovery in progress still");
                // A starter still running means SSDP and DCMHello are busy, so a second SSDP cycle
                // is refused with uveDiscoveryInProgress.
                CallbackDispatcher dispatcher = new CallbackDispatcher(onThread, listener);
                dispatcher.dispatchError(new uveException("Network discovery - minimum listen time has not elapsed",
                        uveException.uveErrorCodes.uveDiscoveryInProgress));
            }
            // else if the library is in the LibraryReady state
            else if (uveManager.instance.getDiscoveryState() == uveManager.DiscoveryState.LibraryReady) {
                // and is already listening to multicast
                if (uveManager.instance.ssdpThread != null
                        && uveManager.instance.ssdpThread.isAlive()
                        && uveManager.instance.ssdpThread.listening
                        && !uveManager.instance.ssdpThread.isShutdownRequested()) {
                    // the minimum listen time has elapsed
                    if (minListenElapsed) {
                        // cancel a pending stop
                        if (uveManager.instance.ssdpStopThread != null
                                && uveManager.instance.ssdpStopThread.isAlive()) {
                            // A pending stop is cancelled before the new DiscoveryThread starts,
                            // so multicast is not shut down under it.
                            uveManager.instance.ssdpStopThread.interrupt();
                            uveManager.instance.ssdpStopThread = null;
                        }

                        UveLog.logVerbose("uveManager.DiscoveryManager",
                                "Already listening for receivers, discovery isn't in progress, LibraryReady");

                        // The SsdpThread is already live, so DiscoveryThread.run reuses it if its
                        // bssid matches the recorded one, and only resends the hello and waits for
                        // boxes.
                        discoveryThread = new DiscoveryThread(new CallbackDispatcher(onThread, listener), stopAfterSeconds);
                        discoveryThread.setPriority(Thread.MIN_PRIORITY);
                        discoveryThread.setDaemon(true);
                        discoveryThread.start();
                        didStart = true;
                    }
                    // else the minimum listen time since the last request hasn't passed
                    else {
                        UveLog.logVerbose("uveManager.DiscoveryManager",
                                "Already listening for receivers but minimum time since last request hasn't passed");
                        CallbackDispatcher dispatcher = new CallbackDispatcher(onThread, listener);
                        dispatcher.dispatchError(new uveException(
                                "Network discovery - minimum listen time has not elapsed",
                                uveException.uveErrorCodes.uveDiscoveryInProgress));
                    }
                } else {
                    // cancel a pending stop
                    if (uveManager.instance.ssdpStopThread != null
                            && uveManager.instance.ssdpStopThread.isAlive()) {
                        // Not listening, so no minimum listen period applies. The DiscoveryThread
                        // will create or replace the SsdpThread itself.
                        uveManager.instance.ssdpStopThread.interrupt();
                        uveManager.instance.ssdpStopThread = null;
                    }

                    UveLog.logDebug("uveManager.DiscoveryManager",
                            "Start listening for receivers, starting SSDP alive/notify cycle");
                    discoveryThread = new DiscoveryThread(new CallbackDispatcher(onThread, listener), stopAfterSeconds);
                    discoveryThread.setPriority(Thread.MIN_PRIORITY);
                    discoveryThread.setDaemon(true);
                    discoveryThread.start();
                    didStart = true;
                }
                if (didStart) {
                    // Started!
                    outcome = Metrics.Outcome.success;
                }
            }
            // else the library is not in the LibraryReady state
            else {
                UveLog.logDebug("uveManager.DiscoveryManager", "Start listening for receivers, Library not ready");
                CallbackDispatcher dispatcher = new CallbackDispatcher(onThread, listener);
                // Any state other than LibraryReady, such as DiscoveringNetwork or LibraryBlocked,
                // is refused with uveLibraryNotReady.
                dispatcher.dispatchError(new uveException("Library Not Ready",
                        uveException.uveErrorCodes.uveLibraryNotReady));
            }
        } finally {
            // startTiming can return null, presumably when that metric is disabled, so the finish
            // call is guarded.
            if (timing != null) {
                timing.finish(outcome);
            }
        }
        return didStart;
    }

    /**
     * Returns true when multicast is already stopped or a stop with zero delay has been requested.
     * Returns false, with an error sent to the listener, while the minimum listen period is still
     * running. Unlike startListening, it does not check whether a starter is alive.
     */
    final boolean stopListening(Handler onThread, uveListener listener) {
        boolean didStop = false;
        Metrics.Outcome outcome = Metrics.Outcome.other;
        Metrics.Timing timing = uveManager.instance.metrics.startTiming(Metrics.Metric.stopmulticast);

        try {
            if (uveManager.instance.ssdpThread == null
                    || !uveManager.instance.ssdpThread.isAlive()
                    || (uveManager.instance.ssdpThread.isShutdownRequested())) {
                UveLog.logVerbose("uveManager.DiscoveryManager",
                        "Stop listening for receivers is already stopped, doing nothing");
                didStop = true;
                outcome = Metrics.Outcome.success;

                // if the timer has elapsed, allow the library to be stopped
            } else if (minListenElapsed) {
                // A zero delay asks stopSsdpAfter to stop SSDP listening right away;
                // startListening can cancel the resulting stop thread while it is still alive.
                uveManager.instance.stopSsdpAfter(0L);
                didStop = true;
                outcome = Metrics.Outcome.success;
                // else the minimum listen time hasn't elapsed
            } else {
                UveLog.logVerbose("uveManager.DiscoveryManager",
                        "Stop listening for receivers couldn't stop because we haven't been listening for the minimum time yet");
                // the request to stop comes too early so an exception is required
                CallbackDispatcher dispatcher = new CallbackDispatcher(onThread, listener);
                dispatcher
                        .dispatchError(new uveException("Network discovery - minimum listen time has not elapsed",
                                uveException.uveErrorCodes.uveDiscoveryInProgress));
            }
        } finally {
            if (timing != null) {
                timing.finish(outcome);
            }
        }
        return didStop;
    }

    /**
     * Compares the access point now connected with the one recorded by the last
     * verifyWifiConnection. The result is false when either is null, because equals(null) is false
     * and a null current BSSID is checked first.
     */
    final boolean isOnSameBssid() {
        boolean ans = false;
        // true only if the current bssid is the one discovery ran on
        WifiManager mgr = (WifiManager) uveManager.instance.context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = mgr.getConnectionInfo();
        String currentBssid = info.getBSSID();
        if (currentBssid != null && currentBssid.equals(bssid)) {
            ans = true;
        }
        return ans;
    }

    /**
     * Sends a single SSDP NOTIFY ssdp:alive to the SSDP address (by default the standard multicast group) on port 1900. It
     * does nothing when there is no WifiManager.
     */
    static void sendSsdpHello() throws IOException {
        WifiManager mgr = (WifiManager) uveManager.instance.context.getSystemService(Context.WIFI_SERVICE);
        if (mgr != null) {
            // A fresh socket, bound to an ephemeral port, is made for each hello. An IOException
            // from the address lookup or from send propagates to DiscoveryThread.run, which ends
            // discovery with a network error.
            MulticastSocket socket = new MulticastSocket();
            socket.setBroadcast(true);
            InetAddress group = InetAddress.getByName(uveManager.ssdpAddress);
            String message = "NOTIFY * HTTP/1.1\r\nHOST:" + uveManager.ssdpAddress + ":"
                    + String.valueOf(1900) + "\r\nNTS:ssdp:alive\r\n" +
                    "NT:urn:microsoft:mediaroom:remote:1\r\nLOCATION:*\r\n" +
                    "x-mediaroom-device-id:*\r\n";
            // The message is plain ASCII text, so the charset encoding produces one byte per
            // character.
            byte[] messageBytes = message.getBytes();
            DatagramPacket ssdp = new DatagramPacket(messageBytes, messageBytes.length, group,
                    1900);
            socket.send(ssdp);
            socket.close();
            UveLog.logDebug("uveManager.DiscoveryManager", "In SSDP_Hello - packet sent: " + new String(ssdp.getData()));
        }
    }

    // the following function handles the reporting back information regarding the first Set Top Box found during SSDP
    final void processFirstStb(SsdpThread thread) {
        // Acts only during a traditional (non-cached) run while its starter is alive. The
        // SsdpThread's sniffing flag makes this a once-per-run decision, because
        // DiscoveryThread.run sets it back to false at the start of each run.
        if (isStarterAlive() && !usingCache) {
            UveLog.logVerbose("uveManager.DiscoveryManager", "DiscoveryManager: Not using discovery cache");
            // if we have not already decided
            if (!thread.sniffing) {
                // and there is an stb we can evaluate
                UveLog.logVerbose("uveManager.DiscoveryManager", "DiscoveryManager: Have not processed first stb");
                if (uveManager.instance.homeEnvironment.discoveredBoxes.size() > 0) {
                    // The first environment box becomes lastBox, which is then handed to DCMHello
                    // as its setTopBox.
                    thread.lastBox = uveManager.instance.homeEnvironment.discoveredBoxes.get(0);
                }
                // start the DCMHello thread if the state is right
                if (!dcmHelloThread.isAlive()
                        && dcmHelloThread.getState() != Thread.State.TERMINATED && uveManager.instance.homeEnvironment.discoveredBoxes.size() > 0
                        && !dcmHelloThread.isAlive()) {
                    dcmHelloThread.setTopBox = thread.lastBox;
                    dcmHelloThread.start();

                    // sniffing is set only after a successful start, so calls made before any box
                    // appeared do not block later ones.
                    thread.sniffing = true;
                }
            }
        }
    }

    /**
     * If a refresh starter is alive, only the listener of its dispatcher is replaced; the handler
     * stays as it was and the new timing is not used. Otherwise a daemon RefreshStarterThread is
     * launched with its own dispatcher.
     */
    final void startRefresh(Handler onThread, uveListener listener, Metrics.Timing timing) {

        // if there is already a thread running
        if (refreshStarter != null && refreshStarter.isAlive()) {

            // update handlers
            refreshStarter.dispatcher.listener = listener;
        }
        // add a new one
        else {

            refreshStarter = new RefreshStarterThread(new CallbackDispatcher(onThread, listener), timing);
            refreshStarter.setDaemon(true);
            refreshStarter.start();
        }
    }

    /**
     * Each swap happens under the dispatcher's own lock, the lock that notifyListener and
     * updateDiscoveryState hold while dispatching, so a callback never sees a new listener paired
     * with an old handler. The children usually share the starter's dispatcher object, so one lock
     * can be taken several times in a row.
     */
    final void updateCallbacks(Handler onThread, uveListener listener) {
        if (starterThread != null) {
            synchronized (starterThread.dispatcher) {
                starterThread.dispatcher.listener = listener;
                starterThread.dispatcher.handler = onThread;
            }
        }
        if (discoveryThread != null) {
            synchronized (discoveryThread.dispatcher) {
                discoveryThread.dispatcher.listener = listener;
                discoveryThread.dispatcher.handler = onThread;
            }
        }
        if (dcmHelloThread != null) {
            synchronized (dcmHelloThread.dispatcher) {
                dcmHelloThread.dispatcher.listener = listener;
                dcmHelloThread.dispatcher.handler = onThread;
            }
        }
    }

    /**
     * RefreshStarterThread hands its own dispatcher to the refresh DcmHelloThread, so updating
     * this one object also redirects the refresh starter.
     */
    final void updateRefreshCallbacks(Handler onThread, uveListener listener) {
        if (refreshThread != null) {

            synchronized (refreshThread.dispatcher) {
                refreshThread.dispatcher.listener = listener;
                refreshThread.dispatcher.handler = onThread;
            }
        }
    }

    /**
     * The state changes only when it differs from the current one, so listeners do not get
     * duplicate callbacks. For example, a starter forcing LibraryNotReady while the state is
     * already LibraryNotReady dispatches nothing, and the DiscoveringNetwork that follows does
     * dispatch. On LibraryNotReady the last used box is cleared. The check and the write are not
     * locked against each other.
     */
    static void updateDiscoveryState(uveManager.DiscoveryState state,
            CallbackDispatcher dispatcher) {
        if (discoveryState != state)
        // only if the state has actually changed should processing happen
        {
            discoveryState = state;

            // if we're not ready to accept client requests, wipe out our current stb
            if (discoveryState == uveManager.DiscoveryState.LibraryNotReady) {
                uveManager.instance.onLibraryNotReady();
                uveManager.instance.setLastUsedStb(null);
            } else if (discoveryState == uveManager.DiscoveryState.LibraryReady) {
                uveManager.instance.onLibraryReady();
            }

            UveLog.logInfo("uveManager.DiscoveryManager", "DiscoveryState changed: " + discoveryState.toString());
            if (dispatcher != null) {
                synchronized (dispatcher) {
                    dispatcher.dispatchDiscoveryState(false, discoveryState);
                }
            }
        }
    }

    static uveManager.DiscoveryState getDiscoveryState() {
        return discoveryState;
    }

    /**
     * A null list does nothing. Boxes already present take the DCS record through editBox; others
     * are added as DCS boxes. With fromCache true, environment boxes not in allBoxes, compared by
     * equals(), are removed. An empty list with fromCache therefore makes every box a removal candidate.
     */
    static void mergeDiscoveredBoxes(boolean fromCache, List<SetTopBox> allBoxes) {
        if (allBoxes != null) {
            // walk through the dcm stb list and edit each dcm box in the
            // environment, or add it if it wasn't already there
            for (SetTopBox stb : allBoxes) {
                // editBox returns false when the environment has no matching box, and only then is
                // the DCS box added.
                if (!uveManager.instance.homeEnvironment.editBox(HomeEnvironment.BoxSource.DCS, stb)) {
                    uveManager.instance.homeEnvironment.addBox(HomeEnvironment.BoxSource.DCS, stb);
                }
            }

            // if the list is coming from cache remove all boxes that are not in it
            if (fromCache) {
                // The iteration covers every environment box, SSDP-found ones included, so any box
                // the DCS list lacks is dropped.
                for (SetTopBox stb : uveManager.instance.homeEnvironment.discoveredBoxes) {
                    if (!allBoxes.contains(stb)) {
                        uveManager.instance.homeEnvironment.removeBox(stb);
                    }
                }
            }
        }
    }

    // marks the most recently modified box as the last enabled one
    private void selectLastEnabledStb() {
        Date latestModified = null;
        for (SetTopBox stb : uveManager.instance.homeEnvironment.discoveredBoxes) {
            if (stb.getLastModified() == null) {
                UveLog.logDebug(
                        "uveManager.DiscoveryManager",
                        "LastModified is unexpectedly null, stb name: "
                                + stb.getFriendlyName());
                continue;
            }
            if (latestModified == null
                    || stb.getLastModified().after(latestModified)) {
                latestModified = stb.getLastModified();
                uveManager.instance.setLastEnabledSTB(stb);
            }
        }

        if (uveManager.instance.getLastEnabledSTB() != null) {
            UveLog.logDebug(
                    "uveManager.DiscoveryManager",
                    "Last enabled STB is now set to "
                            + uveManager.instance.getLastEnabledSTB().toString());
        }
    }

    // generic discovery result - for holding all of the interesting information that a discovery thread might want
    // to hand back to the spawning thread
    final class DiscoveryResult {
        /**
         * A default result means failure: the state is LibraryNotReady and the timestamp is -1.
         * SpinUpDiscoveryThreads uses the timestamp only when it is zero or more, as the moment
         * LibraryReady was reached.
         */
        uveManager.DiscoveryState state = uveManager.DiscoveryState.LibraryNotReady;

        uveException error;

        long timestamp = -1;

        DiscoveryResult() {
            state = uveManager.DiscoveryState.LibraryNotReady;
            error = null;
        }

        DiscoveryResult(uveManager.DiscoveryState st, uveException e) {
            state = st;
            error = e;
        }

        DiscoveryResult(uveManager.DiscoveryState st, uveException e, long timestamp) {
            this(st, null);
            this.timestamp = timestamp;
        }
    }

    // package-level class - DcmHello setTopBox thread class
    final class DcmHelloThread extends Thread {
        private boolean simpleHello = false;

        CallbackDispatcher dispatcher;

        /**
         * Read by the starter only after join, so the thread's writes to it are visible by then.
         */
        DiscoveryResult result = null;


        /**
         * Must be set before start. With null, attempt() fails at once with a network error and
         * run() makes no retry.
         */
        public SetTopBox setTopBox;

        /**
         * request and response are fields so that each SASL round can read the payload and nonce
         * of the previous response, and so that run() can inspect the last response after all
         * attempts.
         */
        private DcmHelloRequest request;

        private DCMResponse response;

        private Metrics.Timing timing = null;

        /**
         * When true, attempt() sends one hello built with the refresh flag instead of the SASL
         * exchange, and errors are reported straight to the dispatcher, because no starter reads
         * this thread's result.
         */
        Boolean refresh = false;

        // constructor
        DcmHelloThread(CallbackDispatcher dispatcher, boolean simple) {
            super();
            this.dispatcher = dispatcher;
            simpleHello = simple;
            result = new DiscoveryResult();
            setName("DCMHelloThread");
        }

        /**
         * Used by RefreshStarterThread. It sets simpleHello to false and keeps the timing, which
         * attempt() finishes in its finally block.
         */
        DcmHelloThread(CallbackDispatcher dispatcher, boolean simple, Metrics.Timing timer) {
            super();
            this.dispatcher = dispatcher;
            simpleHello = false;
            result = new DiscoveryResult();
            timing = timer;
            setName("DCMHelloThread");
        }

        // an attempt is one full cycle of the SASL steps
        private Boolean attempt() {

            Metrics.Outcome outcome = Metrics.Outcome.failure;
            try {
                // handle possible null setTopBox
                if (this.setTopBox == null) {
                    // A missing box cannot be fixed by retrying, so true is returned with
                    // LibraryNotReady and a network error.
                    result.state = uveManager.DiscoveryState.LibraryNotReady;
                    result.error = new uveException(ErrorMessage.appIssue, uveException.uveErrorCodes.uveNetworkError);
                    // this is a catastrophic failure that we can't retry from
                    return true;
                }

                // if this is a refresh
                if (this.refresh) {
                    // send the dcm hello message over the network
                    request = new DcmHelloRequest(simpleHello, setTopBox, this.refresh);
                    try {
                        UveLog.logDebug("uveManager.DiscoveryManager", "Sending Refresh DCMHelloRequest using STB: "
                                + setTopBox.getDeviceId());
                        // The refresh path sends a single request; there is no SASL exchange.
                        request.send();
                    } catch (SSLHandshakeException sslhe) {
                        // result.state is not changed here, so it keeps its current value, which
                        // is LibraryNotReady on a fresh thread.
                        result.error = new uveException("SSLHandshake Failure",
                                uveException.uveErrorCodes.uveFailedToAuthenticateToServer);
                        // retrying with the same params isn't likely to resolve this
                        return true;
                    } catch (Exception ex) {
                        // Any other send failure returns false, so run() retries with a new
                        // request, up to three attempts in all.
                        return false;
                    }

                    // If interrupted after sending, the response is ignored and the method reaches
                    // the final return true, so there is no retry.
                    if (!Thread.currentThread().isInterrupted()) {
                        try {
                            response = new DCMResponse(request.response,
                                    "dcmHelloResponse");
                            // If parsing fails on the refresh path, control also falls through to
                            // the final return true, so a refresh never retries a bad response.
                            if (response.parseResponse()) {

                                stbList = response.setTopBoxes;
                                if ((!Thread.currentThread().isInterrupted())) {

                                    if (response.hasStbInfo) {
                                        // Started as a daemon and never joined, so its work may
                                        // still be running when this attempt returns.
                                        CompanionInitThread companionInit = new CompanionInitThread(
                                                response);
                                        companionInit.setDaemon(true);
                                        companionInit.start();
                                    }

                                    // first, check to see if backend indicates
                                    // the last used Stb, and if so assign that to
                                    // uveManager object
                                    if (response.lastUsedSetTopBoxId != null) {
                                        String stbID = response.lastUsedSetTopBoxId;
                                        boolean found = false;
                                        // grab the dcs stbList while we have a
                                        // pointer to it
                                        List<SetTopBox> boxes = stbList;
                                        // Clearing the last used box first means that an ID found
                                        // in neither list leaves it null. The environment copy is
                                        // searched first so the app keeps the same box object it
                                        // already holds, and the DCS copy is used only when the
                                        // environment has none.
                                        uveManager.instance.setLastUsedStb(null);
                                        // try to find it from our current
                                        // list (which may have come from
                                        // cache)
                                        for (SetTopBox box : uveManager.instance.homeEnvironment.discoveredBoxes) {
                                            if (stbID.equals(box.getDeviceId())) {
                                                uveManager.instance.setLastUsedStb(box);
                                                found = true;
                                                break;
                                            }
                                        }
                                        // otherwise try the dcs list
                                        if (!found) {
                                            for (SetTopBox box : boxes) {
                                                if (stbID.equals(box.getDeviceId())) {
                                                    uveManager.instance.setLastUsedStb(box);
                                                    break;
                                                }
                                            }
                                        }

                                    }
                                    // merge the DCS boxes into the environment
                                    mergeDiscoveredBoxes(false, stbList);

                                    // now check to see which of the boxes on
                                    // our guide is the last one changed
                                    Date latestModified = null;
                                    // Same selection as selectLastEnabledStb, applied here because
                                    // a refresh has no starter thread to make the call.
                                    for (SetTopBox stb : uveManager.instance.homeEnvironment.discoveredBoxes) {
                                        if (stb.getLastModified() == null) {
                                            UveLog.logDebug(
                                                    "uveManager.DiscoveryManager",
                                                    "LastModified is unexpectedly null, stb name: "
                                                            + stb.getFriendlyName());
                                            continue;
                                        }
                                        if (latestModified == null
                                                || stb.getLastModified().after(latestModified)) {
                                            latestModified = stb.getLastModified();
                                            uveManager.instance.setLastEnabledSTB(stb);
                                        }
                                    }

                                    if (uveManager.instance.getLastEnabledSTB() != null) {
                                        UveLog.logDebug(
                                                "uveManager.DiscoveryManager",
                                                "Last enabled STB is now set to "
                                                        + uveManager.instance.getLastEnabledSTB()
                                                                .toString());
                                    }

                                    // A refresh has no starter to notify, so the box list is sent
                                    // to the listener from here.
                                    dispatcher.dispatchStbList(uveManager.instance.getSetTopBoxes());
                                    result.state = uveManager.DiscoveryState.LibraryReady;
                                    outcome = Metrics.Outcome.success;

                                } else {
                                    UveLog.logVerbose("uveManager.DiscoveryManager", "DCMHelloThread interrupted");
                                    // interrupted, stop discovery
                                    result.state = uveManager.DiscoveryState.LibraryNotReady;
                                }
                                return true;
                            }
                        } catch (Exception e) {
                            UveLog.logDebugWithTrace("uveManager.DiscoveryManager",
                                            "Exception processing response from refresh DCMHello", e);
                            return true;
                        }
                    }
                } else {
                    // roll through up to three times
                    int iteration = 0;
                    // Holds the Base64 client message for rounds after the first.
                    String sendCredential = null;

                    // else we come here if this is not a refresh
                    try {
                        UveLog.logDebug("uveManager.DiscoveryManager", "CWTS - pre creation");
                        // A new mechanism instance is created on each attempt, so a retry from
                        // run() starts the SASL exchange from its first message.
                        // SaslMechanismException from here or from the rounds is caught below.
                        SaslClientMechanismFramework mech = SaslClientMechanismFramework
                                .getSaslMechanism(SASL_MECHANISM_NAME,
                                        uveManager.domainUsername,
                                        CertificateHandler.appPassword);
                        UveLog.logDebug("uveManager.DiscoveryManager", "CWTS - post creation");
                        // one by one create the payloads for the sasl exchange
                        while ((!mech.isDone()) && (iteration < 3)) {
                            UveLog.logDebug("uveManager.DiscoveryManager", "CWTS - top of loop");
                            byte[] payload = null;

                            // on the first time around
                            if (iteration == 0) {
                                payload = mech.getInitialString(DiscoveryManager.saslFirstRole);
                                UveLog.logDebug("uveManager.DiscoveryManager", "CWTS - in loop, iteration 0");
                                request = new DcmHelloRequest(DcmHelloRequest.AuthMode.Auth1,
                                        Base64.encode(payload), null, simpleHello,
                                        setTopBox);

                            } else {
                                // on the second/third time around

                                if (response.payload != null) {
                                    UveLog.logDebug("uveManager.DiscoveryManager",
                                            "payload from DCS = " + response.payload);
                                    // If the previous response carried no payload, payload stays
                                    // null and getNextString receives null.
                                    payload = Base64.decode(response.payload);
                                }
                                UveLog.logDebug("uveManager.DiscoveryManager",
                                        "CWTS - in loop, iteration != 0");
                                sendCredential = Base64.encode(mech.getNextString(payload));
                                request = new DcmHelloRequest(DcmHelloRequest.AuthMode.Auth2,
                                        sendCredential, response.payloadNonce, simpleHello,
                                        setTopBox);
                            }

                            // send a dcm hello message over the network
                            UveLog.logDebug("uveManager.DiscoveryManager", "CWTS - in loop, pre send to DCS");
                            try {
                                UveLog.logDebug("uveManager.DiscoveryManager", "Sending DCMHelloRequest using STB: "
                                                + setTopBox.getDeviceId());
                                request.send();
                            } catch (SSLHandshakeException sslhe) {
                                result.state = uveManager.DiscoveryState.LibraryNotReady;
                                UveLog.logDebugWithTrace("uveManager.DiscoveryManager",
                                                "SSLHandshakeException - check your AAP bundle or URL",
                                                sslhe);
                                result.error = new uveException("Failed to Authenticate To Server (S1)",
                                        uveException.uveErrorCodes.uveFailedToAuthenticateToServer);
                                // retrying with the same params isn't likely to resolve this
                                return true;
                            } catch (Exception ex) {
                                // Returning false makes run() start a completely new exchange
                                // rather than resend this round.
                                return false;
                            }

                            UveLog.logDebug("uveManager.DiscoveryManager", "CWTS - in loop, post send to DCS");
                            if (!Thread.currentThread().isInterrupted()) {
                                try {

                                    response = new DCMResponse(request.response,
                                            "dcmHelloResponse");
                                    // if everything is ok with the
                                    // response message back
                                    if (response.parseResponse()) {
                                        uveManager.instance.sessionState.setSessionId(response.sessionId);
                                        uveManager.instance.sessionState.setKeepAliveInterval(response.keepAliveInterval);
                                        // Only a positive value sets the cache lifetime, in its
                                        // own slot. For example, 5 minutes becomes 5 × 60
                                        // × 1000 = 300000 ms. The long literals keep the
                                        // multiplication in long arithmetic.
                                        if (response.fastCacheDiscoveryMinutes > 0) {
                                            uveManager.instance.sessionState
                                            .setCacheLifetimeMs(response.fastCacheDiscoveryMinutes * 60L * 1000L);
                                        }
                                        // Only a positive value is applied: for example, 45
                                        // seconds becomes 45000 ms. Zero or a negative value keeps
                                        // the existing setting.
                                        if (response.networkChangeSeconds > 0) {
                                            uveManager.instance.sessionState
                                            .setNetworkChangeTimeoutMs(response.networkChangeSeconds * 1000L);
                                        }
                                        // Unlike the two settings above, zero is accepted here, so
                                        // a server value of 0 sets a background allowance of 0 ms.
                                        if (response.maxBackgroundProcessingSeconds >= 0) {
                                            uveManager.instance.sessionState
                                            .setMaxBackgroundProcessingMs(response.maxBackgroundProcessingSeconds * 1000L);
                                        }
                                        uveManager.instance.sessionState.setMpfListenerUrl(response.mpfListenerUrl);
                                        uveManager.PasscodeAppChannel = response.mpfAppChannel;
                                        uveManager.instance.sessionState
                                        .setBlackListedOperations(response.blackListedOperations);
                                        uveManager.instance.sessionState
                                        .setWhiteListedOperations(response.whiteListedOperations);
                                        // The literal is compared first, so a null
                                        // defaultAppAccess goes to the fallback branch without an
                                        // exception. accept maps to 0 and deny maps to 1.
                                        if ("accept"
                                                .equals(response.defaultAppAccess)) {
                                            uveManager.instance.sessionState.setDefaultAppAccess(0);
                                        } else if ("deny"
                                                .equals(response.defaultAppAccess)) {
                                            uveManager.instance.sessionState.setDefaultAppAccess(1);
                                        } else {
                                            // fall back to accept
                                            uveManager.instance.sessionState.setDefaultAppAccess(0);
                                            UveLog.logWarn(
                                                    "uveManager.DiscoveryManager",
                                                    "appAccessControl default had an unexpected value, defaulting to accept");
                                        }

                                        uveManager.instance.sessionState
                                        .setBlackListedUrls(response.blackListedUrls);

                                        String temp = response.reportLevel;
                                        // Case is normalised, and null, empty or unknown values
                                        // become key. For example, ALL becomes all and verbose
                                        // becomes key.
                                        if (temp == null || temp.length() == 0 || temp.equalsIgnoreCase("key")) {
                                            temp = "key";
                                        } else if (temp.equalsIgnoreCase("none")) {
                                            temp = "none";
                                        } else if (temp.equalsIgnoreCase("all")) {
                                            temp = "all";
                                        } else {
                                            // default to key
                                            temp = "key";
                                        }
                                        uveManager.instance.sessionState.setReportLevel(temp);

                                        temp = response.allowUrlLayers;
                                        // Null and unknown values, including an empty string,
                                        // become none. Only a case-insensitive match for all
                                        // enables URL layers.
                                        if (temp == null || temp.equalsIgnoreCase("none")) {
                                            temp = "none";
                                        } else if (temp.equalsIgnoreCase("all")) {
                                            temp = "all";
                                        } else {
                                            // default to none
                                            temp = "none";
                                        }
                                        uveManager.instance.sessionState.setAllowUrlLayers(temp);

                                        Metrics.configure(response.metricsReportLevel);

                                        UveLog.logVerbose(
                                                "uveManager.DiscoveryManager",
                                                "Number of milliseconds allowed to run while not visible is "
                                                        + uveManager.instance.sessionState
                                                                .getMaxBackgroundProcessingMs());



                                        // The DCS list is kept in the shared field.
                                        // discoverWithCache or discoverTraditional merges it after
                                        // join; this path does not merge it itself.
                                        stbList = response.setTopBoxes;
                                        if ((!Thread.currentThread().isInterrupted())) {

                                            if (response.hasStbInfo) {
                                                CompanionInitThread companionInit = new CompanionInitThread(
                                                        response);
                                                companionInit.setDaemon(true);
                                                companionInit.start();
                                            }

                                            // first, check to see if backend
                                            // indicates the last used Stb, and
                                            // if so assign that to uveManager object
                                            if (response.lastUsedSetTopBoxId != null) {
                                                String stbID = response.lastUsedSetTopBoxId;
                                                boolean found = false;
                                                // grab the dcs stbList while we
                                                // have a pointer to it
                                                List<SetTopBox> boxes = stbList;
                                                uveManager.instance.setLastUsedStb(null);
                                                // try to find it from our current
                                                // list (which may have come from
                                                // cache)
                                                for (SetTopBox box : uveManager.instance.homeEnvironment.discoveredBoxes) {
                                                    if (stbID.equals(box.getDeviceId())) {
                                                        uveManager.instance.setLastUsedStb(box);
                                                        found = true;
                                                        break;
                                                    }
                                                }
                                                // otherwise try the dcs list
                                                if (!found) {
                                                    for (SetTopBox box : boxes) {
                                                        if (stbID.equals(box.getDeviceId())) {
                                                            uveManager.instance.setLastUsedStb(box);
                                                            break;
                                                        }
                                                    }
                                                }

                                            }

                                            // Success stops retries. The starter reads
                                            // LibraryReady after join and does the merging and
                                            // notification.
                                            result.state = uveManager.DiscoveryState.LibraryReady;
                                            outcome = Metrics.Outcome.success;

                                            // good state, return
                                            return true;

                                        } else {
                                            UveLog.logVerbose(
                                                    "uveManager.DiscoveryManager",
                                                    "DCMHelloThread interrupted");
                                            // interrupted, stop discovery
                                            result.state = uveManager.DiscoveryState.LibraryNotReady;
                                            // Interrupted after a good response, so the session
                                            // settings above stay applied, but discovery is
                                            // reported as not ready.
                                            return true;
                                        }
                                    } else {
                                        result.state = uveManager.DiscoveryState.DiscoveringNetwork;
                                    }

                                    // Every response that did not parse reaches handleDcmResponse
                                    // before its status code is examined.
                                    uveManager.handleDcmResponse(request, response);

                                    // if we can't get a good response from
                                    // the server
                                    if (response.statusCode == null) {
                                        // With no status code there is nothing to act on, so false
                                        // lets run() retry the whole exchange.
                                        UveLog.logDebug("uveManager.DiscoveryManager",
                                                "No good response from the server");
                                        response.statusDescription = "Invalid response from server";
                                        return false;
                                    }
                                    // else if we're doing SASL payloads
                                    else if (response.statusCode.equals("2.0.71")) {
                                        // Only this status lets the loop continue to the next SASL
                                        // round.
                                        UveLog.logDebug("uveManager.DiscoveryManager",
                                                "Must continue the SASL");
                                    } else if (response.statusCode.equals("2.5.1")) {
                                        // the server moved, retry with the new address
                                        uveManager.setServerAddress(response.movedToUrl);
                                        outcome = Metrics.Outcome.success;
                                        return false;
                                    } else if (response.statusCode.equals("5.0.26")
                                            || response.statusCode.equals("4.0.27")
                                            || response.statusCode.equals("5.0.27")
                                            || response.statusCode.equals("4.0.28")) {
                                        // These four codes and any other code are handled the same
                                        // way: LibraryNotReady and no retry. run() then builds the
                                        // error from the response through mapException.
                                        result.state = uveManager.DiscoveryState.LibraryNotReady;
                                        return true;
                                    } else {
                                        result.state = uveManager.DiscoveryState.LibraryNotReady;
                                        return true;
                                    }

                                } catch (XmlPullParserException e) {
                                    // A malformed response ends the attempt. On a discovery, the
                                    // state is moved to LibraryNotReady right away and the error
                                    // is reported from here, as well as being stored in
                                    // result.error.
                                    UveLog.logWarnWithTrace(
                                            "uveManager.DiscoveryManager",
                                            "XmlPullParserException", e);
                                    // change discovery state
                                    result.state = uveManager.DiscoveryState.LibraryNotReady;
                                    result.error = new uveException(ErrorMessage.appIssue,
                                            uveException.uveErrorCodes.uveInternalError);
                                    uveException internalError = new uveException(ErrorMessage.appIssue,
                                            uveException.uveErrorCodes.uveInternalError);
                                    if (!refresh) {
                                        updateDiscoveryState(uveManager.DiscoveryState.LibraryNotReady, dispatcher);
                                    }
                                    uveManager.reportError(internalError, dispatcher);
                                    // fail right off the bat
                                    return true;
                                } catch (IOException e) {
                                    // The error is only stored in result, and the caller decides
                                    // how to report it.
                                    UveLog.logWarnWithTrace("uveManager.DiscoveryManager", "IOException", e);
                                    // change discovery state
                                    result.state = uveManager.DiscoveryState.LibraryNotReady;
                                    result.error = new uveException(ErrorMessage.appIssue,
                                            uveException.uveErrorCodes.uveInternalError);
                                    // fail right off the bat
                                    return true;
                                } catch (uveException euve) {
                                    // A refresh reports the error and resets the library itself. A
                                    // discovery leaves both to the starter, which reads
                                    // result.error.
                                    UveLog.logWarnWithTrace("uveManager.DiscoveryManager",
                                                    "uveException", euve);
                                    result.error = euve;
                                    result.state = uveManager.DiscoveryState.LibraryNotReady;
                                    if (!refresh) {
                                        result.state = uveManager.DiscoveryState.LibraryNotReady;
                                    } else {
                                        uveManager.reportError(euve, dispatcher);
                                        uveManager.instance.reset(uveManager.ResetReason.DiscoveryFailure);
                                    }
                                    return true;
                                }

                            } else {
                                // if interrupted, stop discovery
                                UveLog.logDebug("uveManager.DiscoveryManager",
                                    "Interrupted during discovery, returning");
                                // Interrupted after sending, so the response is not processed and
                                // no retry follows.
                                return true;
                            }
                            // move to the next step of the SASL protocol
                            ++iteration;
                            UveLog.logDebug("uveManager.DiscoveryManager",
                                    "CWTS - in loop, after parsing response from DCS");
                        }
                    } catch (SaslMechanismFramework.SaslMechanismException e) {
                        // Raised when the mechanism cannot be created or cannot produce a message.
                        // Control falls through to the iteration check and then to return true, so
                        // run() does not retry.
                        UveLog.logDebugWithTrace("uveManager.DiscoveryManager",
                                        "Received SaslException:", e);
                        // Failed to Authenticate To The Server
                        result.state = uveManager.DiscoveryState.LibraryNotReady;
                        result.error = new uveException("Failed to Authenticate To Server (S2)",
                                uveException.uveErrorCodes.uveFailedToAuthenticateToServer);
                    } catch (IOException e) {
                        // Only logged. Control falls through to the iteration check with result
                        // left as the last round set it.
                        UveLog.logDebug(
                                "uveManager.DiscoveryManager",
                                "IOException, possible unknown encoding exception:"
                                        + e);
                    }

                    // Reached when three rounds finished with neither success nor failure.
                    // Returning false lets run() retry the exchange, so up to 3 attempts of 3
                    // rounds, nine requests in all, can be sent.
                    if (iteration == 3) {
                        UveLog.logError("uveManager.DiscoveryManager",
                                        "The SASL Iterations were exceeded");
                        result.state = uveManager.DiscoveryState.LibraryNotReady;
                        result.error = new uveException("Failed to Authenticate To Server (S3)",
                                uveException.uveErrorCodes.uveFailedToAuthenticateToServer);
                        return false;
                    }
                }
            } finally {
                if (timing != null) {
                    timing.finish(outcome);
                }
            }
            // Reached when the refresh path did not return earlier, or when the SASL loop ended
            // through an exception or mech being done, and stops any further retry.
            return true;
        }



        // main run function of the thread
        @Override
        public final void run() {

            // attempt() runs at most three times, stopping at the first true. Three false returns
            // leave done false.
            Boolean done = false;
            int retryCount = 0;
            // retry up to three attempts to get past discovery errors
            while (done == false && retryCount < 3) {
                done = attempt();
                ++retryCount;
            }

            // Failure means that no attempt returned true, or that the last one left
            // LibraryNotReady. Both end in LibraryNotReady here unless the response below turns it
            // into LibraryBlocked.
            if (!done || this.result.state == uveManager.DiscoveryState.LibraryNotReady) {

                this.result.state = uveManager.DiscoveryState.LibraryNotReady;

                uveException exc;
                // Without a response that has both a code and a description, the first recorded
                // error is kept, or a generic network error is made if none was recorded.
                if (response == null || response.statusDescription == null || response.statusCode == null) {
                    if (this.result.error == null) {
                        exc = new uveException(ErrorMessage.appIssue,
                                uveException.uveErrorCodes.uveNetworkError);
                    } else {
                        exc = this.result.error;
                    }
                } else {
                    // With a full response, mapException turns its status into a uveException.
                    // Code 5.0.5 marks the library as blocked, which the starter paths also treat
                    // as failure.
                    exc = response.mapException(new uveException(ErrorMessage.appIssue,
                            uveException.uveErrorCodes.uveInternalError));
                    // handling of a specific DCM error condition
                    if(response.statusCode.equals("5.0.5")) {
                        this.result.state = uveManager.DiscoveryState.LibraryBlocked;
                    }
                }
                // if the first exception wasn't set, then use the most recent one
                if (this.result.error == null) {
                    this.result.error = exc;
                }
                // if there was an exception, and this is a refresh, dispatch the error
                if (exc != null) {
                    // Only a refresh reports the error from here; on a discovery the starter
                    // reports result.error after join.
                    if (this.refresh) {
                        uveManager.reportError(exc, this.dispatcher);
                    }
                    this.result.error = exc;
                }
            }
        }
    }



    /**
     * Lives for a single discovery run. It waits for any DiscoveryThread already running, for
     * example one started by startListening, then runs SpinUpDiscoveryThreads on its own thread,
     * and it clears usingCache on every exit. Its dispatcher and notified flag are read and
     * changed by startDiscovery from other threads.
     */
    final class DiscoveryStarterThread extends Thread {

        /**
         * Public and changed from other threads by updateCallbacks and startRefresh, which swap
         * its listener and handler under its lock.
         */
        public CallbackDispatcher dispatcher;

        /**
         * When null, SSDP listening is not scheduled to stop after a successful run.
         */
        private Integer stopAfterSeconds;

        /**
         * Set only by discoverWithCache, just before LibraryReady is announced, so that a
         * startDiscovery arriving later knows to replay the result to its new listener.
         */
        boolean notified;

        // constructor
        DiscoveryStarterThread(CallbackDispatcher dispatcher, Integer stopAfterSeconds) {
            super();
            this.dispatcher = dispatcher;
            setName("DiscoveryStarterThread");
            this.stopAfterSeconds = stopAfterSeconds;
            this.notified = false;

        }

        // main run function of the thread
        @Override
        public final void run() {

            try {
                long t1 = System.currentTimeMillis();

                UveLog.logDebug("uveManager.DiscoveryManager",
                        "DiscoveryStarterThread.run - starting discovery");

                while (true) {
                    // Polls once a second while an earlier DiscoveryThread is alive. If the thread
                    // was interrupted before reaching sleep, sleep throws at once and the run ends
                    // without discovering.
                    if (discoveryThread != null && discoveryThread.isAlive()) {


                        try {
                            UveLog.logVerbose("uveManager.DiscoveryManager",
                                            "DiscoveryStarterThread sleeping waiting for DiscoveryThread to finish");
                            Thread.sleep(1000);

                        } catch (InterruptedException e) {
                            // if we're interrupted, then stop everything here
                            UveLog.logVerbose("uveManager.DiscoveryManager",
                                            "Interrupted while in DiscoveryStarterThread, exiting");
                            return;
                        }

                    } else {
                        // State is forced to LibraryNotReady first, so a listener that saw an old
                        // LibraryReady is told it no longer holds before DiscoveringNetwork
                        // follows.
                        updateDiscoveryState(
                                uveManager.DiscoveryState.LibraryNotReady, this.dispatcher);
                        SpinUpDiscoveryThreads(this.dispatcher);
                        long elapsed = System.currentTimeMillis() - t1;
                        // Seconds and the millisecond remainder are printed separately, so 12345
                        // ms appears as 12.345.
                        UveLog.logDebug("uveManager.DiscoveryManager",
                                        "DiscoveryStarterThread.run - ending discovery, elapsed time="
                                                        + (elapsed / 1000) + "."
                                                        + (elapsed % 1000));
                        return;
                    }
                }
            } finally {
                // Runs on every exit, interrupt included, so a cached run can never leave
                // usingCache set for the next run.
                usingCache = false;
            }

        }

        final void notifyListener() {
            UveLog.logDebug("uveManager.DiscoveryManager",
                            "DiscoveryState notification: "
                                            + uveManager.instance.getDiscoveryState().toString());
            if (dispatcher != null) {
                // Dispatches under the dispatcher's lock, so updateCallbacks cannot swap the
                // listener between the state callback and the box-list callback.
                synchronized (dispatcher) {
                    dispatcher.dispatchDiscoveryState(true, uveManager.instance.getDiscoveryState());

                    if (uveManager.instance.getDiscoveryState() == uveManager.DiscoveryState.LibraryReady) {
                        dispatcher.dispatchStbList(uveManager.instance.getSetTopBoxes());
                    }
                }
            }
        }

        /**
         * Checks Wi-Fi every 5 seconds. The check runs with count 0 to 3 and sleeps each time, so
         * after four sleeps, about 20 s, count is 4 and the next failed check throws
         * uveNotOnWiFiNetwork. An interrupt returns normally and leaves bssid as it was.
         */
        private void verifyWifiConnection() throws uveException {
            ConnectivityManager connManager = (ConnectivityManager) uveManager.instance.context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            UveLog.logVerbose("uveManager.DiscoveryManager", "Verifying we're on wifi");
            // give up if wifi is still not connected after four 5 second waits
            int count = 0;
            while (!mWifi.isConnected()) {

                if (count > 3) {
                    throw new uveException(ErrorMessage.checkConnection,
                                        uveException.uveErrorCodes.uveNotOnWiFiNetwork);
                }

                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    UveLog.logDebug("uveManager.DiscoveryManager",
                                            "Discovery Interrupted while waiting for Wifi");
                    return;
                }
                ++count;
                mWifi = connManager
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            }

            // Else, connected to a network.
            WifiManager mgr = (WifiManager) uveManager.instance.context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = mgr.getConnectionInfo();
            // Recorded only after a connection is confirmed. The cache load and the SsdpThread
            // both depend on it.
            bssid = info.getBSSID();
            return;
        }

        /**
         * Always builds new thread objects, because a finished Thread cannot be restarted. The old
         * DCMHello thread is interrupted. The old DiscoveryThread is interrupted on the cached
         * path but joined otherwise, so a traditional run can wait here for an earlier SSDP cycle
         * to finish. The cache flag is passed on as the DcmHelloThread's simple flag.
         */
        private void prepareChildThreads(CallbackDispatcher dispatcher, boolean usingCache) {
            UveLog.logVerbose("uveManager.DiscoveryManager", "Preparing Discovery Child Threads");
            if (dcmHelloThread == null) {
                dcmHelloThread = new DcmHelloThread(dispatcher, usingCache);
                dcmHelloThread.setDaemon(true);

            } else {
                if (dcmHelloThread.isAlive()) {
                    dcmHelloThread.interrupt();
                }
                dcmHelloThread = new DcmHelloThread(dispatcher, usingCache);
                dcmHelloThread.setDaemon(true);
            }
            if (discoveryThread == null) {
                discoveryThread = new DiscoveryThread(dispatcher);
                discoveryThread.setDaemon(true);

            } else {
                if (discoveryThread.isAlive()) {
                    if (usingCache) {
                        discoveryThread.interrupt();
                    } else {
                        // without a cache let the running discovery finish
                        try {
                            discoveryThread.join();
                        } catch (InterruptedException ie) {
                            UveLog.logDebug("uveManager.DiscoveryManager", "Interrupt Exception when waiting on discoveryThread");
                        }
                    }

                }
                discoveryThread = new DiscoveryThread(dispatcher);
                discoveryThread.setDaemon(true);
            }
        }

        /**
         * Returns a LibraryReady result with its timestamp on success. Inside, a null retValue
         * stands for success and the finally block turns it into that result; any non-null
         * retValue means failure and triggers a state update, an error report and a library reset.
         * LibraryReady can be announced before SSDP finishes, as soon as DCMHello succeeds and
         * SSDP has not failed.
         */
        private DiscoveryResult discoverWithCache(CallbackDispatcher dispatcher) {

            DiscoveryResult retValue = null;
            long tLibraryReady = 0;
            StringBuilder debugLog = new StringBuilder("DiscoverySummary: ");
            debugLog.append("Using cache, ");



            // with a cache, dcm hello and discovery run at the same time
            dcmHelloThread.setTopBox = uveManager.instance.homeEnvironment.discoveredBoxes
                    .get(uveManager.instance.homeEnvironment.primaryIndex);
            dcmHelloThread.start();
            if (UveLog.isLevelEnabled(UveLog.LogLevel.DEBUG)) debugLog.append("dcmhello started, ");
            
            discoveryThread.start();
            if (UveLog.isLevelEnabled(UveLog.LogLevel.DEBUG)) debugLog.append("ssdp alive started, ");

            // first wait for the DCMHello thread to come back
            try {

                // The DCMHello result decides the run, so it is joined first while SSDP keeps
                // running in parallel.
                dcmHelloThread.join();


                if (UveLog.isLevelEnabled(UveLog.LogLevel.DEBUG))
                    debugLog.append("DCMHello.DiscoveryState =")
                        .append(dcmHelloThread.result.state.toString());

                // if the dcmhello thread failed
                if (dcmHelloThread.result.state == uveManager.DiscoveryState.LibraryBlocked
                        || dcmHelloThread.result.state == uveManager.DiscoveryState.LibraryNotReady) {
                    if (UveLog.isLevelEnabled(UveLog.LogLevel.DEBUG))
                        debugLog.append(" dcmhello finished with bad state");
                    retValue = new DiscoveryResult(uveManager.DiscoveryState.LibraryNotReady,
                                    dcmHelloThread.result.error);

                }

                // else the DCMHello thread succeeded
                else if (dcmHelloThread.result.state == uveManager.DiscoveryState.LibraryReady) {
                    if (UveLog.isLevelEnabled(UveLog.LogLevel.DEBUG))
                         debugLog.append(" dcmhello finished with success, ");

                    // next, merge the discovered boxes from dcm into what we have now (cache only)
                    mergeDiscoveredBoxes(true, stbList);
                    selectLastEnabledStb();

                    if (UveLog.isLevelEnabled(UveLog.LogLevel.DEBUG))
                        debugLog.append(" merged DCS and cache info, ");

                    // if the ssdp thread has already finished
                    if (discoveryThread == null || !discoveryThread.isAlive()) {
                        if (UveLog.isLevelEnabled(UveLog.LogLevel.DEBUG))
                            debugLog.append("SSDP.DiscoveryState=")
                                    .append(discoveryThread.result.state.toString());
                        // if the ssdp is ready to go
                        if (discoveryThread.result.state == uveManager.DiscoveryState.LibraryReady) {

                            // SpinUpDiscoveryThreads set the priority to -1 before the children
                            // started, so any other value means it was set during this run, and
                            // only then does sniffing start.
                            if (uveManager.instance.sessionState.getPriority() != -1) {
                                uveManager.instance.startSniffing(dispatcher);
                            }

                            // notified is set before the state changes, so a startDiscovery that
                            // arrives after the LibraryReady callback knows to replay it.
                            notified = true;



                            updateDiscoveryState(uveManager.DiscoveryState.LibraryReady, dispatcher);
                            tLibraryReady = System.currentTimeMillis();
                            uveManager.instance.homeEnvironment.saveCache(true, dispatcher);

                            if (UveLog.isLevelEnabled(UveLog.LogLevel.DEBUG))
                                    debugLog.append(" ssdp has finished successfully, LibraryReady, cache saved, STBList callback done");
                        }

                        // else the ssdp is in trouble
                        else {
                            if (UveLog.isLevelEnabled(UveLog.LogLevel.DEBUG))
                                    debugLog.append(" ssdp has finished with error");
                            retValue = new DiscoveryResult(
                                    discoveryThread.result.state,
                                    discoveryThread.result.error);
                        }
                    }
                    // else we have to wait for the ssdp to join
                    else {
                        try {
                            if (UveLog.isLevelEnabled(UveLog.LogLevel.DEBUG))
                                debugLog.append(" ssdp still running, ");

                            // SSDP is still running but has already recorded LibraryNotReady, so
                            // the run fails without waiting for it.
                            if (discoveryThread.result.state == uveManager.DiscoveryState.LibraryNotReady) {
                                if (UveLog.isLevelEnabled(UveLog.LogLevel.DEBUG))
                                    debugLog.append(" ssdp in a bad state ")
                                            .append(discoveryThread.result.state);
                                // something went wrong during the discovery thread
                                retValue = new DiscoveryResult(discoveryThread.result.state,
                                                discoveryThread.result.error);
                            } else {
                                if (UveLog.isLevelEnabled(UveLog.LogLevel.DEBUG))
                                    debugLog.append(" ssdp still in good state, ");
                                if (uveManager.instance.sessionState.getPriority() != -1) {
                                    uveManager.instance.startSniffing(dispatcher);
                                }

                                // we're ready, let the outside world know
                                notified = true;

                                // LibraryReady is announced while SSDP is still running, so the
                                // app can act on the cached and DCS boxes. tLibraryReady records
                                // this moment for the user-time metric.
                                updateDiscoveryState(uveManager.DiscoveryState.LibraryReady, dispatcher);
                                tLibraryReady = System.currentTimeMillis();
                                if (UveLog.isLevelEnabled(UveLog.LogLevel.DEBUG))
                                        debugLog.append(" moved to LibraryReady and STBList callback done, ");

                                uveManager.instance.homeEnvironment.saveCache(true, dispatcher);

                                if (discoveryThread != null) {
                                    // After the SSDP thread ends, the same stbList is merged
                                    // again, this time without removals, and the cache is saved a
                                    // second time.
                                    discoveryThread.join();

                                    // grab the SSDP results and merge them with our current list
                                    if (uveManager.instance.homeEnvironment.hasSsdpBoxes()) {
                                        if (discoveryThread.result.state == uveManager.DiscoveryState.LibraryReady) {
                                            if (UveLog.isLevelEnabled(UveLog.LogLevel.DEBUG))
                                                debugLog.append(" ssdp completed successfully, ");
                                            mergeDiscoveredBoxes(false, stbList);

                                            if (UveLog.isLevelEnabled(UveLog.LogLevel.DEBUG))
                                                debugLog.append(" merged DCS and SSDP info, cache saved and alert done if necessary");

                                            uveManager.instance.homeEnvironment.saveCache(false, dispatcher);
                                        } else {
                                            if (UveLog.isLevelEnabled(UveLog.LogLevel.DEBUG))
                                                 debugLog.append(" ssdp completed with error, SSDP.DiscoveryState=").append(discoveryThread.result.state.toString());
                                            retValue = new DiscoveryResult(
                                                    discoveryThread.result.state,
                                                    discoveryThread.result.error);
                                        }
                                    }
                                    // else we may as well report what we got
                                    else {
                                        // SSDP found no boxes, so the run becomes a failure even
                                        // though LibraryReady was already announced. The finally
                                        // block then moves the state and resets the library.
                                        if (UveLog.isLevelEnabled(UveLog.LogLevel.DEBUG))
                                           debugLog.append(" ssdp found no STBs, ");
                                        retValue = new DiscoveryResult(discoveryThread.result.state,
                                            discoveryThread.result.error);
                                    }
                                }
                            }

                        } catch (InterruptedException e) {
                            if (UveLog.isLevelEnabled(UveLog.LogLevel.DEBUG))
                                    debugLog.append("interrupted during DiscoveryThread.join");
                            retValue = new DiscoveryResult(uveManager.DiscoveryState.LibraryNotReady, null);
                            UveLog.logDebug("uveManager.DiscoveryManager", "Interrupted during Discovery");
                        }
                    }
                } else {
                    if (UveLog.isLevelEnabled(UveLog.LogLevel.DEBUG))
                        debugLog.append("DCMHello completed unsuccessfully");
                    // Reached when DCMHello ended in a state other than ready, not ready or
                    // blocked, such as DiscoveringNetwork. That state is carried into the failure
                    // result.
                    retValue = new DiscoveryResult(dcmHelloThread.result.state,
                            dcmHelloThread.result.error);
                }
            } catch (InterruptedException e) {
                if (UveLog.isLevelEnabled(UveLog.LogLevel.DEBUG))
                        debugLog.append("DCMHello interrupted");
                retValue = new DiscoveryResult(uveManager.DiscoveryState.LibraryNotReady, null);
            } finally {
                // a failure result resets the library
                if (retValue != null) {
                    // Every non-null retValue counts as failure, whatever its state: the state is
                    // applied, any error is reported, and the library is reset.
                    updateDiscoveryState(retValue.state, dispatcher);

                    if (retValue.error != null) {
                        uveManager.reportError(retValue.error, dispatcher);
                    }
                    retValue.timestamp = System.currentTimeMillis();
                    if (UveLog.isLevelEnabled(UveLog.LogLevel.DEBUG))
                        debugLog.append(", resetting library");
                    uveManager.instance.reset(uveManager.ResetReason.DiscoveryFailure);
                } else {
                    retValue = new DiscoveryResult(
                            uveManager.DiscoveryState.LibraryReady, null, tLibraryReady);
                }

                if (UveLog.isLevelEnabled(UveLog.LogLevel.DEBUG))
                    UveLog.logInfo("uveManager.DiscoveryManager", debugLog.toString());

            }



            return retValue;

        }

        /**
         * SSDP runs through run() on this same thread, not through start(), so the starter blocks
         * for up to the 30 s SSDP deadline. dcmHelloThread is started by processFirstStb when the
         * first SSDP box arrives, and is joined only if SSDP succeeded.
         */
        private DiscoveryResult discoverTraditional(CallbackDispatcher dispatcher) {

            DiscoveryResult retValue = null;
            long tLibraryReady = 0;
            StringBuilder debugLog = new StringBuilder("DiscoverySummary: ");
            if (UveLog.isLevelEnabled(UveLog.LogLevel.DEBUG))
                debugLog.append("Traditional discovery, starting SSDP, ");

            try
            {
                // blocking discover box(es)
                discoveryThread.run();

                // if the SSDP thread completed successfully
                if (discoveryThread.result.state == uveManager.DiscoveryState.LibraryReady) {
                    if (UveLog.isLevelEnabled(UveLog.LogLevel.DEBUG))
                        debugLog.append("ssdp completed successfully, ");

                    try {
                        // give the DCMHello thread a moment to leave the NEW state before joining it
                        int waitCount = 0;
                        // Waits up to 25 × 50 ms = 1.25 s for processFirstStb to start DCMHello.
                        // join on a thread still in NEW returns at once, leaving its default
                        // LibraryNotReady result, so this run fails.
                        while ((dcmHelloThread.getState() == Thread.State.NEW) && waitCount<25) {
                            Thread.sleep(50);
                            waitCount++;
                        }
                        if (waitCount==25) {
                            UveLog.logWarn("uveManager.DiscoveryManager","Exited waiting for DCMHello loop due to waitCount, expect discovery failure.");
                        }
                        dcmHelloThread.join();

                        if (UveLog.isLevelEnabled(UveLog.LogLevel.DEBUG))
                            debugLog.append("DCMHello.DiscoveryState=").append(dcmHelloThread.result.state);

                        // if dcmHello completed in a bad state
                        if (dcmHelloThread.result.state == uveManager.DiscoveryState.LibraryNotReady
                                || dcmHelloThread.result.state == uveManager.DiscoveryState.LibraryBlocked) {
                            retValue = new DiscoveryResult(uveManager.DiscoveryState.LibraryNotReady, dcmHelloThread.result.error);
                            if (UveLog.isLevelEnabled(UveLog.LogLevel.DEBUG))
                                    debugLog.append(" DCMHello completed unsuccessfully, ");
                        }

                        // else dcmHello completed successfully
                        else {
                            if (UveLog.isLevelEnabled(UveLog.LogLevel.DEBUG))
                                    debugLog.append(" DCMHello completed successfully, ");

                            // merge the two lists
                            mergeDiscoveredBoxes(false, stbList);
                            selectLastEnabledStb();

                            if (UveLog.isLevelEnabled(UveLog.LogLevel.DEBUG))
                                debugLog.append("merged DCS and SSDP info, ");

                            if (uveManager.instance.sessionState.getPriority() != -1) {
                                uveManager.instance.startSniffing(dispatcher);
                            }

                            // The state changes before tLibraryReady is taken and the cache is
                            // saved, so the recorded moment follows the listener's callback.
                            updateDiscoveryState(uveManager.DiscoveryState.LibraryReady, dispatcher);
                            if (UveLog.isLevelEnabled(UveLog.LogLevel.DEBUG))
                                debugLog.append("moved to LibraryReady, saved to cache, and sent STBList");
                            tLibraryReady = System.currentTimeMillis();
                            uveManager.instance.homeEnvironment.saveCache(true, dispatcher);

                        }
                    } catch (InterruptedException e) {
                        if (UveLog.isLevelEnabled(UveLog.LogLevel.DEBUG))
                            debugLog.append(", interrupted joining DCMHello thread");
                        UveLog.logWarnWithTrace("uveManager.DiscoveryManager",
                                        "InterruptedException from in DiscoveryThread", e);
                        retValue = new DiscoveryResult(uveManager.DiscoveryState.LibraryNotReady, null);

                    }
                }

                // else the SSDP thread completed in a bad state
                else {
                    if (UveLog.isLevelEnabled(UveLog.LogLevel.DEBUG))
                        debugLog.append("ssdp completed unsuccessfully");
                    // SSDP's own state and error become the failure result, for example the
                    // not-connected error after the 30 s deadline.
                    retValue = new DiscoveryResult(discoveryThread.result.state, discoveryThread.result.error);
                }
            } finally {
                // Same handling as discoverWithCache: a non-null result is a failure, which is
                // reported and followed by a library reset.
                if (retValue != null) {
                    updateDiscoveryState(retValue.state, dispatcher);
                    if (retValue.error != null) {
                        uveManager.reportError(retValue.error, dispatcher);
                    }
                    retValue.timestamp = System.currentTimeMillis();
                    if (UveLog.isLevelEnabled(UveLog.LogLevel.DEBUG))
                        debugLog.append(", resetting library");
                    uveManager.instance.reset(uveManager.ResetReason.DiscoveryFailure);
                } else {
                    retValue = new DiscoveryResult(uveManager.DiscoveryState.LibraryReady, null, tLibraryReady);
                }

                if (UveLog.isLevelEnabled(UveLog.LogLevel.DEBUG))
                    UveLog.logInfo("uveManager.DiscoveryManager", debugLog.toString());

            }


            return retValue;

        }

        // starts the dcm and ssdp discovery threads and reports the result
        private void SpinUpDiscoveryThreads(CallbackDispatcher dispatcher) {

            UveLog.logVerbose("uveManager.DiscoveryManager", "SpinUpDiscoveryThreads start");
            usingCache = false;
            long t1 = System.currentTimeMillis();
            long tLibraryReady = t1;
            long tNow = 0;
            boolean cacheAttempted = false;
            DiscoveryResult retValue = null;


            // Announced before the Wi-Fi check, so the listener sees discovery begin even if the
            // Wi-Fi wait takes about 20 s.
            updateDiscoveryState(uveManager.DiscoveryState.DiscoveringNetwork, dispatcher);

            try {
                // make sure we're on wifi, then check for a cache for this network
                verifyWifiConnection();
                uveManager.instance.homeEnvironment.loadCache(bssid);
                if (uveManager.instance.homeEnvironment.cacheUsable == true) {
                    usingCache = true;
                }
                // usingCache must be known first, because it decides whether a running
                // DiscoveryThread is interrupted or joined.
                prepareChildThreads(dispatcher, usingCache);
                if (usingCache) {
                    cacheAttempted = true;
                }
                // The previous run's DCS list is cleared so that only this run's DCMHello result
                // is merged.
                stbList.clear();

                // -1 is the value that both discovery paths test before starting sniffing.
                uveManager.instance.sessionState.setPriority(-1);

                // if we have a connected cache
                if (usingCache) {
                    retValue = discoverWithCache(dispatcher);
                    // Cleared right after the cached path returns, before the finally block of the
                    // starter runs.
                    usingCache = false;

                    // try to get a quick sniff update because the discovery cache probably needs it
                    try {
                        if (uveManager.instance.ssdpThread != null && uveManager.instance.ssdpThread.isAlive()) {
                            // A sniff update runs only when an SsdpThread is alive. Its
                            // uveException is logged and ignored, so it never changes the
                            // discovery outcome.
                            uveManager.instance.ssdpThread.runSniffUpdate();
                        }
                    } catch (uveException e) {
                        UveLog.logWarnWithTrace("uveManager.DiscoveryManager", "uveException from SpinUpDiscoveryThreadsm, post discovery sniff update, ignoring", e);
                    }
                }
                // else no cache, slow discovery
                else {
                    retValue = discoverTraditional(dispatcher);
                }
            } catch (uveException e) {
                // first log the response
                UveLog.logDebugWithTrace("uveManager.DiscoveryManager",
                                "SpinUpDiscoveryThreads setting discovery state to LibraryNotReady due to:", e);

                // Reached for uveException from the setup steps, for example uveNotOnWiFiNetwork
                // from verifyWifiConnection. retValue stays null, so the metric below falls back
                // to a plain failure.
                updateDiscoveryState(uveManager.DiscoveryState.LibraryNotReady, dispatcher);

                // send the exception to the client
                uveManager.reportError(e, dispatcher);

            } finally {
                Metrics.Timing timing = uveManager.instance.metrics.startTimingAt(Metrics.Metric.discover, t1);
                tNow = System.currentTimeMillis();
                // The user time runs up to the moment LibraryReady was announced when a result
                // carries it, otherwise up to now. For example, t1 = 1000, ready at 4000 and end
                // at 9000 log TotalTime 8.0 and UserTime 3.0.
                if (retValue != null && retValue.timestamp >= 0) {
                    tLibraryReady = retValue.timestamp;
                } else {
                    tLibraryReady = tNow;
                }
                long tTotal = tNow - t1;
                long tUserTotal = tLibraryReady - t1;

                // The outcome is read from the library's current state, not from retValue.
                if (uveManager.instance.getDiscoveryState().equals(uveManager.DiscoveryState.LibraryReady)) {
                    uveManager.instance.homeEnvironment.saveCache(false, dispatcher);
                    UveLog.logInfo("uveManager.DiscoveryManager",
                                    "DiscoverySummary" +
                                                    "|Success" +
                                                    "|TotalTime: " + (tTotal / 1000) + "." + (tTotal % 1000) +
                                                    "|UserTime: " + (tUserTotal / 1000) + "." + (tUserTotal % 1000));
                    if (timing != null) {
                        timing.endTime = tLibraryReady;
                        timing.finish(Metrics.Outcome.success);
                    }
                    // start the minimum listen timer
                    minListenElapsed = false;
                    // The minimum listen period starts only after a successful run. startListening
                    // and stopListening refuse until its 60 s timeout has passed.
                    minListenTimer = new GracePeriodHandlerThread(new MinListenTimerThread());
                    minListenTimer.setDaemon(true);
                    minListenTimer.setPriority(Thread.MIN_PRIORITY);
                    minListenTimer.start();
                    if (stopAfterSeconds != null) {
                        Integer stopsec = this.stopAfterSeconds;
                        UveLog.logDebug("uveManager.DiscoveryManager",
                                        "Will stop SSDPThread in " + stopsec + " seconds");
                        if (stopsec == null) {
                            stopsec = 0;
                        }
                        // The multiplication by a long literal is done in long arithmetic, so 90
                        // seconds becomes 90000 ms.
                        long waitMs = stopsec.intValue() * 1000L;
                        uveManager.instance.stopSsdpAfter(waitMs);
                    }
                } else {
                    if (cacheAttempted) {
                        // A cache that led to failure is deleted, so the next run on this network
                        // takes the traditional path.
                        uveManager.instance.homeEnvironment.deleteCache();
                    }
                    UveLog.logInfo("uveManager.DiscoveryManager",
                                    "DiscoverySummary" +
                                                    "|Failure" +
                                                    "|TotalTime: " + (tTotal / 1000) + "." + (tTotal % 1000) +
                                                    "|UserTime: " + (tUserTotal / 1000) + "." + (tUserTotal % 1000));
                    if (timing != null) {
                        timing.endTime = tLibraryReady;
                        // Prefers the metric outcome linked to the error code, when that code
                        // defines one, over a generic failure.
                        if (retValue != null && retValue.error != null && retValue.error.getErrorCodeObj().getMetricResultDefault() != null) {
                            timing.finish(retValue.error.getErrorCodeObj().getMetricResultDefault());
                        } else {
                            timing.finish(Metrics.Outcome.failure);
                        }
                    }
                }

            }

            uveManager.instance.metrics.removeDisabled();

            UveLog.logVerbose("uveManager.DiscoveryManager", "SpinUpDiscoveryThreads end");

        }

    }



    /**
     * Makes sure a listening SsdpThread exists for the recorded BSSID, resets its per-run fields,
     * and then repeats a cycle: wait for the thread to listen, send a hello, and wait for SSDP
     * boxes. The cycle stops at the 30 s deadline, when a box is found, or on quit. The outcome
     * goes into result, and on success it may schedule an SSDP stop and, for startListening runs,
     * the minimum listen timer.
     */
    final class DiscoveryThread extends Thread {

        /**
         * Delay before SSDP listening is stopped after success; null schedules no stop.
         */
        Integer stopSeconds = null;

        /**
         * True only through the two-argument constructor, which startListening uses. It makes a
         * success start the minimum listen timer here, because no starter thread will.
         */
        boolean startReceivers = false;

        DiscoveryResult result = null;

        CallbackDispatcher dispatcher;

        // constructor
        DiscoveryThread(CallbackDispatcher dispatcher) {
            super();
            this.dispatcher = dispatcher;
            result = new DiscoveryResult();
            setName("DiscoveryThread");
        }

        DiscoveryThread(CallbackDispatcher dispatcher, Integer pStopSeconds) {
            this(dispatcher);
            stopSeconds = pStopSeconds;
            startReceivers = true;
            UveLog.logDebug("uveManager.DiscoveryManager", "WEX: DiscoveryThread constructor for starting receivers");
        }

        // main run function of the thread
        @Override
        public final void run() {
            UveLog.logVerbose("uveManager.DiscoveryManager", "DiscoveryThread.run starting");
            long t1 = System.currentTimeMillis();

            result.state = uveManager.DiscoveryState.DiscoveringNetwork;
            // onDiscoveryThreadStart is called only when a starter run is in progress, not for
            // startListening cycles.
            if (isStarterAlive()) {
                uveManager.instance.onDiscoveryThreadStart();
            }

            // System.nanoTime is monotonic, so the 30 s deadline does not move if the wall clock
            // changes.
            long endTime = System.nanoTime()
                    + TimeUnit.SECONDS.toNanos(30L);
            int iteration = 0;

            boolean quit = false;

            if (UveLog.isLevelEnabled(UveLog.LogLevel.VERBOSE)) {
                StringBuffer logmsg =  new StringBuffer();
                logmsg.append("SSDPThread state at time of restart: ");
                if (uveManager.instance.ssdpThread == null)
                {
                    logmsg.append("ssdpThread is null");
                } else {
                    if (uveManager.instance.ssdpThread.isAlive())
                        {
                            logmsg.append("ssdpThread is not null and is alive");
                            if (uveManager.instance.ssdpThread.isShutdownRequested())
                            {
                                logmsg.append(" but should shut down");
                            } else {
                                logmsg.append(" and should not shut down");
                            }
                            if (uveManager.instance.ssdpThread.isInterrupted())
                            {
                                logmsg.append(", it is interrupted");
                            } else {
                                logmsg.append(", it is not interrupted");
                            }
                        }
                    logmsg.append(", thread state is ").append(uveManager.instance.ssdpThread.getState().toString());
                }

                UveLog.logVerbose("uveManager.DiscoveryManager", logmsg.toString());
            }

            // start a new ssdp thread if there is none running or the running one is on another network
            if (uveManager.instance.ssdpThread == null || uveManager.instance.ssdpThread.isShutdownRequested() || !uveManager.instance.ssdpThread.isAlive() || uveManager.instance.ssdpThread.getState() == State.TERMINATED) {
                // A new SsdpThread on port 1900, tied to this thread's dispatcher and the recorded
                // BSSID.
                uveManager.instance.ssdpThread = new SsdpThread(bssid, 1900, dispatcher);
                uveManager.instance.ssdpThread.setDaemon(true);
                uveManager.instance.ssdpThread.setPriority(Thread.MIN_PRIORITY);
                uveManager.instance.ssdpThread.start();
            } else {
                // A live thread is reused only when its bssid equals the current BSSID.
                // Otherwise it is shut down and replaced.
                boolean sameNetwork = uveManager.instance.ssdpThread.bssid != null
                        && uveManager.instance.ssdpThread.bssid.equals(bssid);
                if (!sameNetwork) {
                    uveManager.instance.ssdpThread.shutdown();
                    uveManager.instance.ssdpThread = new SsdpThread(bssid, 1900, dispatcher);
                    uveManager.instance.ssdpThread.setDaemon(true);
                    uveManager.instance.ssdpThread.setPriority(Thread.MIN_PRIORITY);
                    uveManager.instance.ssdpThread.start();
                }
            }
            // Kept locally for the resets below. The loop reads uveManager.instance.ssdpThread
            // afresh each time.
            SsdpThread ssdpThread = uveManager.instance.ssdpThread;

            UveLog.logDebug("uveManager.SSDPThread", "Initialize SSDP Thread for new discovery");
            // These per-run fields are reset on the shared thread: replies are processed again,
            // and processFirstStb may start DCMHello once more because sniffing is false.
            ssdpThread.setProcessReplies(true);
            ssdpThread.sniffing = false;
            ssdpThread.lastBox = null;
            ssdpThread.sniffCandidates.clear();

            do {
                // first, check interrupt
                if (Thread.currentThread().isInterrupted()) {
                    // Returns with result.state still DiscoveringNetwork, which both starter paths
                    // treat as failure.
                    UveLog.logVerbose("uveManager.DiscoveryManager", "DiscoveryThread has been interrupted, returning");
                    return;
                }

                ++iteration;
                UveLog.logDebug("uveManager.DiscoveryManager", "Attempting SSDP, retry: " + iteration);

                try {
                    // wait for the SSDP thread to be listening before sending the hello
                    int waitCount = 0;
                    int MAX_LISTEN_CHECK = 25; // every 200 ms we check ... so this is kind of a 5 second wait
                    while (uveManager.instance.ssdpThread.listening == false && waitCount < MAX_LISTEN_CHECK) {
                        // If the SsdpThread is shutting down or ignoring replies it will never
                        // start listening, so the round quits instead of waiting the full 5 s.
                        if (uveManager.instance.ssdpThread.isShutdownRequested() || uveManager.instance.ssdpThread.processReplies==false) {
                            UveLog.logDebug("uveManager.DiscoveryManager","ssdpThread not in a processing mode, exiting DiscoveryThread wait for listener loop");
                            quit = true;
                            break;
                        }
                        try {
                            Thread.sleep(200);
                            ++waitCount;
                        } catch (InterruptedException e) {
                            UveLog.logVerbose("uveManager.DiscoveryManager","DiscoveryThread interrupted waiting for sspdThread to listen");
                            quit = true;
                            // The interrupt flag is restored, so the final check after the loop
                            // reports LibraryNotReady.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                    UveLog.logDebug("uveManager.DiscoveryManager","ssdpThread(" + uveManager.instance.ssdpThread.threadName + ").isListening=" + uveManager.instance.ssdpThread.listening + " waitcount=" + waitCount);

                    //  if the ssdpThread is listening
                    if (uveManager.instance.ssdpThread.listening && !quit) {
                        // go ahead broadcast to find our set top boxes
                        DiscoveryManager.sendSsdpHello();
                        result.state = uveManager.DiscoveryState.DiscoveringNetwork;

                        // wait for a discovered STB
                        waitCount = 0;
                        // Waits up to 25 × 200 ms = 5 s for an SSDP box to appear, giving up early
                        // if the thread stops processing replies.
                        while ((uveManager.instance.homeEnvironment.hasSsdpBoxes() == false) && waitCount < MAX_LISTEN_CHECK) {
                            if (uveManager.instance.ssdpThread == null || uveManager.instance.ssdpThread.processReplies) {
                                try {
                                    Thread.sleep(200);
                                    ++waitCount;
                                } catch (InterruptedException e) {
                                    UveLog.logVerbose(
                                                    "uveManager.DiscoveryManager",
                                                    "DiscoveryThread interrupted waiting for an SSDP Notify to be processed");
                                    quit = true;
                                    Thread.currentThread().interrupt();
                                    break;
                                }
                            } else {
                                UveLog.logDebug(
                                        "uveManager.DiscoveryManager",
                                        "ssdpThread not processing replies, exiting DiscoveryThread wait for NOTIFY loop");
                                quit = true;
                                break;
                            }
                        }
                        UveLog.logDebug(
                                "uveManager.DiscoveryManager",
                                "uveManager.instance.homeEnvironment.haveDiscoveredBoxesFromSSDP=" + uveManager.instance.homeEnvironment.hasSsdpBoxes() + " waitcount=" + waitCount);
                        // on the second attempt without any boxes, rejoin the multicast group
                        if ((iteration == 2) && (uveManager.instance.homeEnvironment.hasSsdpBoxes() == false) && (quit==false) && (uveManager.instance.ssdpThread!=null)) {
                            UveLog.logVerbose("uveManager.DiscoveryManager", "Trying to reestablish multicast in case that's the issue");
                            uveManager.instance.ssdpThread.rejoinMulticast();
                        }
                    } else
                        UveLog.logDebug("uveManager.DiscoveryManager",
                                        "ssdpThread is not listening so not doing hello");

                } catch (IOException ex) {
                    // A hello that could not be sent ends the whole cycle with a network error.
                    UveLog.logDebugWithTrace("uveManager.DiscoveryManager",
                                    "IOException from SSDP_Hello: ", ex);
                    quit = true;
                    result.state = uveManager.DiscoveryState.LibraryNotReady;
                    result.error = new uveException(ErrorMessage.appIssue,
                                    uveException.uveErrorCodes.uveNetworkError);
                }
            } while ((endTime > System.nanoTime())
                            && uveManager.instance.homeEnvironment.hasSsdpBoxes() == false && quit == false);

            // if interrupted, return an error state
            if (Thread.currentThread().isInterrupted() || quit == true) {
                UveLog.logDebug("uveManager.DiscoveryManager",
                                "DiscoveryThread is exiting with LibraryNotReady status");
                // An interrupt or quit gives LibraryNotReady without a new error. Only an
                // IOException from the hello leaves an error set.
                result.state = uveManager.DiscoveryState.LibraryNotReady;
            } else if (uveManager.instance.homeEnvironment.hasSsdpBoxes() == false) {
                // Failed to discover the network within the timeout time
                result.state = uveManager.DiscoveryState.LibraryNotReady;
                // The deadline passed with no SSDP box, so the failure carries the not-connected
                // error.
                result.error = new uveException(
                        ErrorMessage.notConnected,
                        uveException.uveErrorCodes.uveNotOnAUverseNetwork);
            } else {
                result.state = uveManager.DiscoveryState.LibraryReady;

                // A null stopSeconds means no stop is scheduled. A non-null value, for example 30,
                // becomes a stop after 30000 ms.
                if (stopSeconds != null) {
                    Integer stopsec = this.stopSeconds;
                    UveLog.logDebug("uveManager.DiscoveryManager",
                                    "Will stop SSDPThread in " + stopsec + " seconds");
                    if (stopsec == null) {
                        stopsec = 0;
                    }
                    long waitMs = stopsec.intValue() * 1000L;
                    uveManager.instance.stopSsdpAfter(waitMs);
                }
                if (startReceivers) {
                    minListenElapsed = false;
                    // Starter runs start their own timer in SpinUpDiscoveryThreads, so only
                    // startListening cycles start one here.
                    minListenTimer = new GracePeriodHandlerThread(new MinListenTimerThread());
                    minListenTimer.setDaemon(true);
                    minListenTimer.setPriority(Thread.MIN_PRIORITY);
                    minListenTimer.start();
                }
            }

            long elapsed = System.currentTimeMillis() - t1;
            UveLog.logDebug("uveManager.DiscoveryManager",
                            "SSDP Time: " + (elapsed / 1000) + "." + (elapsed % 1000));
        }
    }

    /**
     * Its PermitGracePeriod callbacks drive minListenElapsed: shutdown sets it and cancel clears it.
     * run() only logs.
     */
    final class MinListenTimerThread extends Thread implements PermitGracePeriod {

        private long listenDurationMs = 0;

        public MinListenTimerThread() {
            super();
            // The 60 s minimum listen period, handed out through getTimeout.
            this.listenDurationMs = 60000L;
            setName("MinListenTimerThread");
        }

        @Override
        public final void run() {
            UveLog.logDebug("uveManager.DiscoveryManager", "MinListenTimeThread ending");
        }

        @Override
        public final void shutdown() {
            minListenElapsed = true;
        }

        @Override
        public final long getTimeout() {
            return listenDurationMs;
        }

        @Override
        public final void cancel() {
            minListenElapsed = false;
        }
    }



    /**
     * Starts a refresh DcmHelloThread unless one is still alive. With no discovered boxes it gets no
     * box, and reports a network error to the listener.
     */
    final class RefreshStarterThread extends Thread {

        private Metrics.Timing timing;

        public CallbackDispatcher dispatcher;

        // constructor
        RefreshStarterThread(CallbackDispatcher dispatcher, Metrics.Timing timing) {
            super();
            this.dispatcher = dispatcher;
            this.timing = timing;
            setName("RefreshStarterThread");

        }

        // main run function of the thread
        @Override
        public final void run() {
            UveLog.logVerbose("uveManager.DiscoveryManager", "Attempting to start up refresh");
            // A refresh still running is left alone and no second one starts; the new request's
            // listener already reached it through startRefresh or updateRefreshCallbacks.
            if (!(refreshThread != null && refreshThread.isAlive())) {
                // make a new refresh thread
                refreshThread = new DcmHelloThread(dispatcher, false, this.timing);
                // refresh must be set before start, because attempt() reads it to choose the
                // single-request path.
                refreshThread.refresh = true;
                // The first environment box is used, not the cache's primaryIndex box.
                refreshThread.setTopBox = uveManager.instance.homeEnvironment.discoveredBoxes.isEmpty() ? null
                        : uveManager.instance.homeEnvironment.discoveredBoxes.get(0);
                refreshThread.setDaemon(true);
                refreshThread.start();
            } else {
                UveLog.logVerbose("uveManager.DiscoveryManager", "giving up waiting for refresh to stop");
            }
        }
    }
}
