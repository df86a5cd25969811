package com.att.uve;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

/**
 * Implements a convenience tune command that can load a URL
 */
public final class uveTuneToURLCommand extends uveBaseCommand {
    /**
     * Stores the URL for the media element being tuned to
     * 
     */
    protected String url = null;

    /**
     * Attempts to encode the input string for delivery as a URL
     */
    private static String encodeUrl(String inurl) {
        final Pattern andPattern = Pattern.compile("&amp;");
        // change &amp; to &
        String url = andPattern.matcher(inurl).replaceAll("&");
        String ret = null;
        // Encodes a URL into a uve compatible format.
        try {
            ret = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            UveLog.logErrorWithTrace("uveTuneToURLCommand", "Error encoding URL for Open Command: ", ex);
        }
        return ret;
    }

    /**
     * 
     * @param urlIn
     *            The url of the item you want open for the user to tune.
     */
    public uveTuneToURLCommand(String urlIn) {
        metricName = Metrics.Metric.tunetourl;

        if (urlIn == null || urlIn.length() == 0) {
            throw new IllegalArgumentException("url sent to uveTuneToURLCommand cannot be null or empty");
        }

        String url = urlIn;

        if (url.startsWith("s=")) {
            url = urlIn.substring(2);
        }
        this.url = uveTuneToURLCommand.encodeUrl(url);

        CommandArgs c = new CommandArgs("tune", null);
        if (url.contains("&type")) {
            c.args = "s=" + url;
            this.url = url;
        } else {
            c.args = "s=" + uveTuneToURLCommand.encodeUrl(url) + "&type=" + "url";
        }
        commands.add(c);
    }

    protected uveTuneToURLCommand(uveTuneToURLCommand copy) {
        super(copy);
        this.url = copy.url;
    }

    /**
     * 
     * @param program
     *            The program you want navigate the user too.
     */
    public uveTuneToURLCommand(UverseProgram program) {
        metricName = Metrics.Metric.tunetourl;
        if (program == null) {
            throw new IllegalArgumentException("program sent to uveTuneToURLCommand cannot be null or empty");
        }
        String url = program.getTune();
        this.url = url;
        if (url != null && url.length() > 2) {
            UveLog.logDebug("uveTuneToURLCommand", "Url from program: " + url);
            CommandArgs c = new CommandArgs("tune", url);
            commands.add(c);
        }

    }

    /**
     * The url for the media element being tuned to
     * 
     * @return the url
     */
    protected final String getUrl() {
        return url;
    }
}
