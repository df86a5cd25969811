package com.att.uve;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Data source whose URI points at a file on this device's HTTPS web server.
 */
public class uveLocalDataSource extends uveDataSource {
    /** Base constructor */
    public uveLocalDataSource() {
        super();
    }

    /**
     * Constructor that assigns a name to this local data source
     * @param name
     *         local data source name (must be unique!)
     */
    public uveLocalDataSource(String name) {
        super(name);
    }

    /**
     * Constructor that assigns a name to this local data source
     * @param name
     *         local data source name (must be unique!)
     * @param uri
     *         File path on the local web server. It is stored as the HTTPS path to the local web server followed by this path
     *         Example:
     *         https://203.0.113.10:PORT/dashboard.gxml
     */
    public uveLocalDataSource(String name, URI uri) {
        super(name);
        // Goes through the overridden setURI, so this URI is rewritten too.
        this.setURI(uri);
    }

    @Override
    public void setURI(URI uri) {
        // A null URI is ignored and the current URI is kept.
        if (uri != null) {
            String path = uri.toString();
            WifiManager wifiManager = (WifiManager) uveManager.instance.context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String ipAddress = Formatter.formatIpAddress(wifiInfo.getIpAddress());
            StringBuilder builder = new StringBuilder();
            java.util.Formatter formatter = new java.util.Formatter(builder, Locale.US);
            // The port is joined into the pattern and the given text becomes the path right after
            // it, so "dashboard.gxml" ends up after the port's slash, and a leading slash gives a
            // double slash. Locale.US keeps the formatting fixed.
            formatter.format("https://%s:"+ HostModeWebServer.httpsPort+"/%s", ipAddress, path);
            String url = builder.toString();
            try {
                // If the built text is not a valid URI, the stack trace is printed and the
                // previous URI stays.
                super.setURI(new URI(url));
            } catch (URISyntaxException e) {

                e.printStackTrace();
            }

        }
    }

    @Override
    void prepareNode() {
        super.prepareNode();
    }
}
