/*
 * Builds a single "listen" command whose argument joins this device's Wi-Fi address, the host-mode
 * HTTP port and an event name. Both constructors read the Wi-Fi connection through
 * uveManager.instance.context, so the manager must already hold a context.
 */
package com.att.uve;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

/**
 * Builds a "listen" command whose ip argument is this device's Wi-Fi IPv4 address and the
 * host-mode server's HTTP port.
 */
public final class uveListenCommand extends uveBaseCommand {
	uveListenCommand() {
		super();
		metricName = Metrics.Metric.listen;
		String appId = String.valueOf(HostModeWebServer.httpPort);
		WifiManager wifiManager = (WifiManager) uveManager.instance.context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// With no address given, the event part is always the fixed prefix "urn:com:att:dais:".
		commands.add(new CommandArgs("listen", "ip=" + Formatter.formatIpAddress(wifiInfo.getIpAddress()) + ":" + appId + "&event=urn:com:att:dais:"));
	}
	
	public uveListenCommand(String listenAddress) {
		super();
		metricName = Metrics.Metric.listen;
		String appId = String.valueOf(HostModeWebServer.httpPort);
		// A null or empty address is rejected before the Wi-Fi lookup.
		if (listenAddress == null || listenAddress.length() <= 0) {
			UveLog.logDebug("uveListenCommand", "Bad listenAddress passed in");
			throw new IllegalArgumentException("invalid listenAddress");
		}
        WifiManager wifiManager = (WifiManager) uveManager.instance.context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // The prefix check is case-sensitive. For example, "foo" becomes "urn:foo" and "urn:foo"
        // stays as it is, but "URN:foo" becomes "urn:URN:foo".
        String listenAddressToUse = listenAddress.startsWith("urn:") ? listenAddress : ("urn:" + listenAddress);
        commands.add(new CommandArgs("listen", "ip=" + Formatter.formatIpAddress(wifiInfo.getIpAddress()) + ":" + appId + "&event=" + listenAddressToUse));
	}
	
	/**
	 * Only the base class's copy logic runs here, because this class keeps no state of its own.
	 */
	protected uveListenCommand(uveListenCommand copy) {
		super(copy);
	}
}
