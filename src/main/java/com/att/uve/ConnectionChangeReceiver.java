package com.att.uve;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 *         The ConnectionChangeReceiver resets the uveManager when the Wi-Fi network (its BSSID) changes, or when the
 *         Wi-Fi stays disconnected longer than the timeout.
 */
final class ConnectionChangeReceiver extends BroadcastReceiver {

    /**
     * An instance of the wifiTimeoutThread.
     */
    private ConnectionChangeReceiver.WifiTimeoutThread timeoutThread = null;

    /**
     * The Wi-Fi network BSSID.
     */
    private String bssid;

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        UveLog.logDebug("uveManager.ConnectionChangeReceiver", "Got Wifi state changed Intent");

        // Check if discovery is complete.
        if (uveManager.instance.getDiscoveryState() != uveManager.DiscoveryState.LibraryReady) {
            UveLog.logDebug("uveManager.ConnectionChangeReceiver",
                    "Discovery isn't complete, ignoring wifi broadcast");
            return;
        }

        // Get the connection manager to check the current connections.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Get a list of the current connections.
        NetworkInfo[] networks = manager.getAllNetworkInfo();
        for (NetworkInfo netInfo : networks) {
            if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                UveLog.logDebug("uveManager.ConnectionChangeReceiver",
                        "Got Wifi State = " + netInfo.getState().toString());

                // Get the wifi manager to read the current BSSID.
                WifiManager wManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

                // Get the ConnectionInfo which contains the BSSID in it.
                WifiInfo wifiInfo = wManager.getConnectionInfo();

                // Act on the Wi-Fi connection state.
                switch (netInfo.getState()) {
                    case DISCONNECTED:
                    case DISCONNECTING:
                        if (bssid == null) {
                            bssid = "";
                        }

                        UveLog.logDebug("uveManager.ConnectionChangeReceiver", "Current network address: " + bssid);

                        // If there is a timeOutThread active, don't start another one.
                        if (timeoutThread != null && timeoutThread.isAlive()) {
                            return;
                        }

                        // The network is disconnected, start a WifiTimeoutThread to reset the manager if it
                        // does not reconnect in time.
                        timeoutThread = new WifiTimeoutThread();
                        timeoutThread.setDaemon(true);
                        timeoutThread.start();

                        return;
                    case CONNECTING:
                    case CONNECTED:

                        // Check for wifi BSSID changes.
                        if (bssid != null && !bssid.equals(wifiInfo.getBSSID())) {
                            String newBssid = wifiInfo.getBSSID();
                            if (newBssid == null) {
                                newBssid = "";
                            }

                            UveLog.logInfo(
                                    "uveManager.ConnectionChangeReceiver",
                                    "Wifi network has changed from <" + bssid + "> to <" + newBssid
                                            + ">! resetting library");

                            // The BSSID is changed so the current connections are stale.
                            // Now reset the manager.
                            uveManager.instance.stopLibrary();
                            uveManager.instance
                                    .getCallback()
                                    .onError(
                                            new uveException(ErrorMessage.verifyConnection,
                                                    uveException.uveErrorCodes.uveNetworkHasChanged));
                            bssid = null;
                            uveManager.instance.reset();
                        } else {
                            // Current BSSID hasn't changed so the network connection isn't stale.
                            bssid = wifiInfo.getBSSID();
                            UveLog.logDebug("uveManager.ConnectionChangeReceiver",
                                    "Current network address: " + bssid);
                        }
                        // re-connected, turn off the timeout thread if it is active.
                        if (timeoutThread != null && timeoutThread.isAlive()) {
                            timeoutThread.interrupt();
                        }

                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * WifiTimeoutThread waits for the timeout and, unless interrupted by a reconnect, resets the uveManager if the
     * Wi-Fi is still not connected.
     */
    final class WifiTimeoutThread extends Thread {

        /**
         * WifiTimeOutThread constructor; makes a named daemon thread.
         */
        WifiTimeoutThread() {
            super();
            this.setDaemon(true);
            this.setName("WifiTimeOutThread");
        }

        /**
         * Sleeps for the timeout, then checks the Wi-Fi state. Returns at once when interrupted.
         */
        @Override
        public final void run() {
            UveLog.logDebug("uveManager.ConnectionChangeReceiver", "WifiTimeOutThead Starting");
            try {
                sleep(uveManager.instance.sessionState.getNetworkChangeTimeoutMs());
            } catch (InterruptedException e) {
                return;
            }

            // Timeout expired, check the wifi state.
            // Check if discovery is complete.
            if (uveManager.instance.getDiscoveryState() != uveManager.DiscoveryState.LibraryReady) {
                UveLog.logDebug("uveManager.ConnectionChangeReceiver",
                        "Discovery isn't complete, ignoring wifi broadcast");
                return;
            }

            // Get the connection manager to check the current connections.
            ConnectivityManager manager =
                    (ConnectivityManager) uveManager.instance.context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // Get a list of the current connections.
            NetworkInfo[] networks = manager.getAllNetworkInfo();
            for (NetworkInfo netInfo : networks) {
                // If the TypeName is Wi-Fi.
                if (netInfo.getTypeName().contains("WIFI")) {
                    // If the state needs to be reset.
                    switch (netInfo.getState()) {
                        case DISCONNECTED:
                        case DISCONNECTING:
                        case CONNECTING:
                            UveLog.logDebug("uveManager.ConnectionChangeReceiver",
                                    "Wifi state has changed, resetting manager");
                            uveManager.instance.getCallback().onError(
                                    new uveException(ErrorMessage.checkConnection,
                                            uveException.uveErrorCodes.uveNotOnWiFiNetwork));
                            uveManager.instance.reset();
                            uveManager.instance.stopLibrary();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }
}
