package com.att.uve;

/**
 * An uve command that opens a URL on the STB.
 */
public final class uveOpenURLCommand extends uveBaseOpenURLCommand {
    /**
     * Opens a URL to non-Uverse content
     *
     * @param url
     *         The web page in URL format
     *         Example:<br/>
     *         http://MY_SERVER/MY_APP/MY_PAGE.gxml
     */
    public uveOpenURLCommand(String url) {
        // This constructor leaves stripRemoteCommands to the base class.
        super(url);
        // Set after super, so it replaces any value the base constructor set.
        metricName = Metrics.Metric.openurl;
    }

    /**
     * Opens a URL
     *
     * @param url
     *         The web page in URL format
     *         Example:<br/>
     *         http://MY_SERVER/MY_APP/MY_PAGE.gxml
     * @param stripRemoteCommands
     *         Whether remote commands are stripped from the page opened
     */
    protected uveOpenURLCommand(String url, boolean stripRemoteCommands) {
        // Lets package code and subclasses choose whether remote commands are stripped.
        super(url, stripRemoteCommands);
        metricName = Metrics.Metric.openurl;
    }

    protected uveOpenURLCommand(uveOpenURLCommand copy) {
        super(copy);
    }
}
