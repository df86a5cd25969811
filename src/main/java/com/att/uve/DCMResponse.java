/*
 * Reads a server's XML reply into fields and lists that other code in the package inspects after
 * parsing. The constructor builds a namespace-aware pull parser and fixes the expected root name.
 * parseResponse must then be called: it walks to that root and hands each recognised child to a
 * private helper. Every helper advances the one shared parser from just past its element's start
 * tag to that element's end tag, filling fields as it goes. mapException then turns the parsed
 * status code and error flags into a specific uveException, or returns the one it was given.
 */
package com.att.uve;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * This class will parse a response string and expected root element into data
 *
 */
final class DCMResponse {

    /**
     * Coarse error kinds from a response's error element. parseError sets genericError to
     * internalError, invalidXML, noInput or invalidSessionId when it meets the matching marker
     * element; noError holds until then.
     */
    public enum GenericError {
        noError,
        internalError,
        invalidInput,
        invalidXML,
        noInput,
        invalidSessionId
    }

    /**
     * Raw reply text. parseResponse treats null or empty text as no server contact and throws
     * instead of parsing it.
     */
    private final String responseXml;
    /**
     * Created once in the constructor with namespace awareness on, so getName yields local names
     * and prefixed tags still match the plain names checked below.
     */
    private XmlPullParserFactory parserFactory;
    /**
     * The single parser is shared by every parse helper, which is why each helper must stop on its
     * own element's end tag and leave the next step to its caller.
     */
    private XmlPullParser parser;

    /**
     * Dotted status code from status/code, for example "5.0.8". parseStatus tests its prefix for
     * isStatusGroup5, and mapException splits it on dots to choose an exception.
     */
    protected String statusCode;
    /**
     * Compared with "Success", ignoring case, to form parseResponse's result; two of the mapped
     * exceptions also use it as their message.
     */
    protected String statusDescription;
    protected String sessionId;
    /**
     * Filled by parsePayload from an auth element; payloadNonce is kept apart from the top-level
     * nonce field below.
     */
    protected String payload;
    protected String payloadNonce;
    /**
     * Only kept when it lies in 1 to 10000, because parseResponse throws otherwise; it stays 0
     * when no keepAlive element arrives.
     */
    protected int keepAliveInterval;
    protected long fastCacheDiscoveryMinutes;
    protected long networkChangeSeconds;

    /**
     * -1 shows that no maximum background processing time arrived, since only its own element
     * overwrites it.
     */
    protected long maxBackgroundProcessingSeconds = -1;
    protected int minimumPollInterval;
    protected int mpfAppChannel;
    protected String mpfListenerUrl;
    protected String defaultAppAccess;
    protected String pairingSet;
    protected String clientVersion;
    protected String altClientVersion;
    protected String lastUsedSetTopBoxId;
    protected String reportLevel;
    protected String allowUrlLayers;
    protected String metricsReportLevel;
    /**
     * Filled by parseSetTopBoxes. That method can run for a top-level setTopBoxes element and for
     * one inside an error's servicePathCheckUnavailable, so boxes from both end up in this one
     * list.
     */
    protected List<SetTopBox> setTopBoxes = new ArrayList<SetTopBox>();
    /**
     * Entries are stored lower-cased by parseUrlAccessControl.
     */
    List<String> blackListedUrls = new ArrayList<String>();
    /**
     * parseOperationList appends to this list or to the white list in document order, keeping
     * repeats.
     */
    List<String> blackListedOperations = new ArrayList<String>();
    List<String> whiteListedOperations = new ArrayList<String>();
    protected GenericError genericError = GenericError.noError;
    /**
     * Set by parseStatus when the status code starts with "5."; parsing only ever sets it to true.
     */
    protected boolean isStatusGroup5 = false;
    protected String movedToUrl;
    /**
     * Set by parseStbInfo as soon as it starts, even if the element has no children. The stb
     * fields below hold values from whichever servicePathCheckRequired or launchSilentMpfApp
     * element was read last.
     */
    protected Boolean hasStbInfo = false;
    protected String stbId;
    protected String stbIp;
    protected String stbPort;
    protected String stbPairingSet;
    protected String stbClientVersion;
    protected String stbAltClientVersion;
    protected String stbUrl;
    /**
     * Top-level nonce, cert and key texts; they stay null when their elements are absent.
     */
    protected String nonce = null;
    protected String cert = null;
    protected String key = null;
    protected String certRetry = null;
    /**
     * Becomes true only when the hostMode text equals "allowed", ignoring case; parsing never sets
     * it back to false.
     */
    protected boolean hostModeAllowed = false;
    /**
     * Flags from a shutdown element inside command and from sessionExpired or nonceRequired
     * markers inside error. mapException reads the last two.
     */
    protected Boolean shutdown = false;
    protected Boolean sessionExpired = false;
    protected Boolean nonceRequired = false;

    /**
     * Expected root tag, always ending in "Response" after the constructor runs.
     */
    private String rootElement = null;

    /**
     * Throws XmlPullParserException if no parser factory or parser can be created. The reply is
     * only stored here; nothing is parsed until parseResponse is called.
     */
    public DCMResponse(String xml, String root) throws XmlPullParserException {

        responseXml = xml;

        parserFactory = XmlPullParserFactory.newInstance();
        parserFactory.setNamespaceAware(true);
        parser = parserFactory.newPullParser();

        // "Response" is appended unless the root already contains it: "register" becomes
        // "registerResponse", while "registerResponse" is kept as is. A null root fails here with
        // a NullPointerException.
        if(root.contains("Response")){
            rootElement = root;
        }else{
            rootElement = root + "Response";
        }

    }

    /**
     * @throws XmlPullParserException
     * @throws IOException
     *
     */
    private void parseAppAccessControl() throws XmlPullParserException, IOException {

        // Entered with the parser on the appAccessControl start tag. It reads the default text and
        // delegates the two operation lists, stopping at the appAccessControl end tag or at the
        // end of the document.
        String end = "appAccessControl";
        boolean parsing = true;
        // This first step moves past the element's own start tag so that the loop does not see it
        // again.
        int eventType = parser.next();
        String name = null;

        while((eventType != XmlPullParser.END_DOCUMENT) && parsing){
            switch (eventType){

            case XmlPullParser.START_TAG:
                name = parser.getName();
                if("default".equalsIgnoreCase(name)){
                    // nextText returns the element's text and leaves the parser on that element's
                    // end tag. The END_TAG branch then sees "default", which does not end the
                    // loop.
                    defaultAppAccess = parser.nextText();
                }else if("blackListedOperations".equalsIgnoreCase(name)){
                    // parseOperationList returns on the list's end tag. That name is not
                    // appAccessControl, so this loop carries on.
                    parseOperationList("blackListedOperations");
                }else if("whiteListedOperations".equalsIgnoreCase(name)){
                    parseOperationList("whiteListedOperations");
                }
                break;
            case XmlPullParser.END_TAG:
                name = parser.getName();
                // The end test is case-sensitive, unlike the child checks. When it matches, the
                // loop stops without stepping further, leaving the parser on this end tag for the
                // caller to move past.
                parsing = !name.equals(end);
                break;
            }
            if(parsing)
                eventType = parser.next();
        }

    }

    /**
     * @param end
     * @throws XmlPullParserException
     * @throws IOException
     */
    private void parseOperationList(String end) throws XmlPullParserException, IOException {

        List<String> operationList;
        // Any name other than whiteListedOperations, compared ignoring case, selects the black
        // list, so only that one name fills whiteListedOperations.
        if("whiteListedOperations".equalsIgnoreCase(end)){
            operationList = whiteListedOperations;
        }else{
            operationList = blackListedOperations;
        }

        boolean parsing = true;
        // The end name passed in is the list's own tag, and its close ends the loop.
        int eventType = parser.next();
        String name = null;

        while((eventType != XmlPullParser.END_DOCUMENT) && parsing){
            switch (eventType){

            case XmlPullParser.START_TAG:
                name = parser.getName();
                if("operation".equalsIgnoreCase(name)){
                    // Each operation text is appended in document order. Repeats are kept, and
                    // entries from earlier lists stay in place.
                    operationList.add(parser.nextText());
                }
                break;
            case XmlPullParser.END_TAG:
                name = parser.getName();
                parsing = !name.equals(end);
                break;
            }
            if(parsing)
                eventType = parser.next();
        }

    }

    /**
     * @param currTag
     * @throws XmlPullParserException
     * @throws IOException
     */
    private void parsePayload(String currTag) throws XmlPullParserException, IOException {

        // Shared by the auth element under status and under error, so the end name comes from the
        // caller. If payload or nonce appears more than once, the last one wins.
        String end = currTag;
        boolean parsing = true;
        int eventType = parser.next();
        String name = null;

        while((eventType != XmlPullParser.END_DOCUMENT) && parsing){
            switch (eventType){

            case XmlPullParser.START_TAG:
                name = parser.getName();
                if("payload".equalsIgnoreCase(name)){
                    payload = parser.nextText();
                }else if("nonce".equalsIgnoreCase(name)){
                    // This nonce goes to payloadNonce, not to the top-level nonce field that
                    // parseResponse fills.
                    payloadNonce = parser.nextText();
                }
                break;
            case XmlPullParser.END_TAG:
                name = parser.getName();
                parsing = !name.equals(end);
                break;
            }
            if(parsing)
                eventType = parser.next();
        }

    }

    /**
     * @throws XmlPullParserException
     * @throws IOException
     */
    private void parseCommand() throws XmlPullParserException, IOException {

        // Reads a command element. A launchSilentMpfApp child goes to parseStbInfo, and a shutdown
        // child sets the shutdown flag.
        String end = "command";
        boolean parsing = true;
        int eventType = parser.next();
        String name = null;

        while(parsing){
            switch (eventType){

            case XmlPullParser.START_TAG:
                name = parser.getName();
                if("launchSilentMpfApp".equalsIgnoreCase(name)){
                    // parseStbInfo returns on the launchSilentMpfApp end tag. That name is not
                    // command, so this loop continues.
                    parseStbInfo(name);
                }
                break;
            case XmlPullParser.END_TAG:
                name = parser.getName();
                // shutdown is recognised on its end tag. An empty shutdown element, which the pull
                // parser reports as a start tag and then an end tag, is therefore enough to set
                // the flag.
                if("shutdown".equalsIgnoreCase(name)){
                    shutdown = true;
                }else if(name.equalsIgnoreCase(end)) {
                    parsing = false;
                }
                break;
            }
            if(parsing)
                eventType = parser.next();
        }

    }

    /**
     * @throws XmlPullParserException
     * @throws IOException
     */
    private void parseLastUsedSetTopBox() throws XmlPullParserException, IOException {

        // Keeps only the id of the last used set-top box.
        String end = "lastUsedSetTopBox";
        boolean parsing = true;
        int eventType = parser.next();
        String name = null;

        while((eventType != XmlPullParser.END_DOCUMENT) && parsing){
            switch (eventType){

            case XmlPullParser.START_TAG:
                name = parser.getName();
                if("id".equalsIgnoreCase(name)){
                    lastUsedSetTopBoxId = parser.nextText();
                }else if("timestamp".equalsIgnoreCase(name)){
                    // The timestamp text is read and then dropped.
                    parser.nextText();
                }
                break;
            case XmlPullParser.END_TAG:
                name = parser.getName();
                parsing = !name.equals(end);
                break;
            }
            if(parsing)
                eventType = parser.next();
        }

    }

    /**
     * @throws XmlPullParserException
     * @throws IOException
     * @throws uveException
     */
    protected final Boolean parseResponse() throws XmlPullParserException, IOException, uveException {

        // A null or empty reply skips parsing altogether and goes to the network-error branch at
        // the bottom.
        if(responseXml != null && responseXml.length() > 0){

            // setInput restarts the parser at the start of the reply, so a second call reads
            // everything again. The list fields are not cleared, so their entries would be added a
            // second time.
            parser.setInput(new StringReader(responseXml));

            boolean parsing = true;
            // Right after setInput this is START_DOCUMENT. The first tag comes from the step at
            // the bottom of the loop.
            int eventType = parser.getEventType();
            String name = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {

                case XmlPullParser.START_TAG: {
                    name = parser.getName();
                    // The root match ignores case, but the closing test in the inner loop is
                    // case-sensitive. Start tags outside the root are passed over.
                    if (name.equalsIgnoreCase(rootElement)) {

                        int innerEventType = parser.next();

                        // parsing stays false once the root has closed, so a later element with
                        // the same root name would not have its children read.
                        while (innerEventType != XmlPullParser.END_DOCUMENT && parsing) {

                            switch (innerEventType) {

                            case XmlPullParser.START_TAG:
                                name = parser.getName();
                                // Simple elements are read with nextText, which leaves the parser
                                // on their end tag. Compound elements go to a helper that returns
                                // on their end tag. Either way, the END_TAG branch then sees a
                                // name other than the root and carries on.
                                if ("status".equalsIgnoreCase(name)) {
                                    parseStatus();
                                } else if ("session".equalsIgnoreCase(name)) {
                                    parseSession();
                                } else if ("keepAlive".equalsIgnoreCase(name)) {
                                    // Integer.valueOf throws NumberFormatException for non-numeric
                                    // text. That exception is unchecked and leaves parseResponse;
                                    // the same holds for the other numeric elements here.
                                    keepAliveInterval = Integer.valueOf(parser.nextText()).intValue();

                                    //Check if the interval is within the allowed range
                                    if (keepAliveInterval <= 0 || keepAliveInterval > 10000) {
                                        // The range is 1 to 10000 inclusive. For example, 0 or
                                        // 10001 throws an internal-error uveException, while 10000
                                        // is kept.
                                        throw new uveException(ErrorMessage.appIssue,uveException.uveErrorCodes.uveInternalError);
                                    }
                                } else if ("dcmFastCacheDiscoveryMinutes".equalsIgnoreCase(name)) {
                                    fastCacheDiscoveryMinutes = Long.valueOf(parser.nextText()).longValue();
                                } else if ("dcmFastCacheRecoveryMinutes".equalsIgnoreCase(name)) {
                                    // The recovery value is still parsed, so non-numeric text
                                    // throws here too, but the number is not stored.
                                    long ignored = Long.valueOf(parser.nextText()).longValue();
                                } else if ("dcmNetworkChangeSeconds".equalsIgnoreCase(name)) {
                                    networkChangeSeconds = Long.valueOf(parser.nextText()).longValue();
                                } else if ("dcmMaximumBackgroundProcessingSeconds".equalsIgnoreCase(name)) {
                                    maxBackgroundProcessingSeconds = Long.valueOf(parser.nextText()).longValue();
                                } else if ("dcmReportLevel".equalsIgnoreCase(name)) {
                                    reportLevel = parser.nextText();
                                } else if ("dcmAllowUrlLayers".equalsIgnoreCase(name)) {
                                    allowUrlLayers = parser.nextText();
                                } else if ("dcmMetricsReportLevel".equalsIgnoreCase(name)) {
                                    metricsReportLevel = parser.nextText();
                                } else if ("error".equalsIgnoreCase(name)) {
                                    parseError();
                                } else if ("servicePathCheckRequired".equalsIgnoreCase(name)) {
                                    // servicePathCheckRequired and command's launchSilentMpfApp
                                    // both go through parseStbInfo and write the same stb fields.
                                    parseStbInfo(name);
                                } else if ("minimumPollInterval".equalsIgnoreCase(name)) {
                                    minimumPollInterval = Integer.valueOf(parser.nextText()).intValue();
                                } else if ("lastUsedSetTopBox".equalsIgnoreCase(name)) {
                                    parseLastUsedSetTopBox();
                                } else if ("setTopBoxes".equalsIgnoreCase(name)) {
                                    parseSetTopBoxes();
                                } else if ("MPFAppChannel".equalsIgnoreCase(name)) {
                                    mpfAppChannel = Integer.valueOf(parser.nextText()).intValue();
                                } else if ("MPFListenerURL".equalsIgnoreCase(name)) {
                                    mpfListenerUrl = parser.nextText();
                                } else if ("urlAccessControl".equalsIgnoreCase(name)) {
                                    parseUrlAccessControl();
                                } else if ("appAccessControl".equalsIgnoreCase(name)) {
                                    parseAppAccessControl();
                                } else if ("pairingSet".equalsIgnoreCase(name)) {
                                    pairingSet = parser.nextText();
                                } else if ("clientVersion".equalsIgnoreCase(name)) {
                                    clientVersion = parser.nextText();
                                } else if ("altClientVersion".equalsIgnoreCase(name)) {
                                    altClientVersion = parser.nextText();
                                } else if ("command".equalsIgnoreCase(name)) {
                                    parseCommand();
                                } else if ("nonce".equalsIgnoreCase(name)) {
                                    nonce = parser.nextText();
                                } else if ("cert".equalsIgnoreCase(name)) {
                                    cert = parser.nextText();
                                } else if ("key".equalsIgnoreCase(name)) {
                                    key = parser.nextText();
                                }else if ("hostMode".equalsIgnoreCase(name)){
                                    // Any text other than "allowed" leaves hostModeAllowed as it
                                    // was.
                                    if("allowed".equalsIgnoreCase(parser.nextText())){
                                        hostModeAllowed = true;
                                    }
                                }

                                break;
                            case XmlPullParser.END_TAG:
                                name = parser.getName();
                                // Only an exact, case-sensitive root end tag stops the inner loop;
                                // the end tags of children pass through.
                                parsing = !name.equals(rootElement);
                                break;
                            }
                            // The inner loop steps once more even after the root has closed. The
                            // outer loop then steps again at its bottom before testing for the end
                            // of the document.
                            innerEventType = parser.next();
                        }
                    }
                    break;
                }
                }

                eventType = parser.next();
            }

            // Only a description equal to "Success", ignoring case, gives true. A reply with no
            // status, or with any other description, gives false.
            if (statusDescription != null && statusDescription.equalsIgnoreCase("Success"))
                return true;
            else
                return false;
        }else{
            // Empty input is logged and reported as a network error rather than returned as false.
            UveLog.logWarn("DCMResponse", "Unable to contact server");
            throw new uveException(ErrorMessage.appIssue, uveException.uveErrorCodes.uveNetworkError);
        }
    }

    /**
     * @throws XmlPullParserException
     * @throws IOException
     */
    private void parseStbInfo(String currTag) throws XmlPullParserException, IOException {

        // Called on servicePathCheckRequired or launchSilentMpfApp, whose name is passed in as the
        // end tag. hasStbInfo is set before any child is read.
        String end = currTag;
        boolean parsing = true;
        hasStbInfo = true;
        int eventType = parser.next();
        String name = null;

        while((eventType != XmlPullParser.END_DOCUMENT) && parsing){
            switch (eventType){

            case XmlPullParser.START_TAG:
                name = parser.getName();
                // Each child overwrites its field. When both calling elements appear, the later
                // one's values win for every child it carries.
                if(name.equalsIgnoreCase("stbid")){
                    stbId = parser.nextText();
                }else if("ip".equalsIgnoreCase(name)){
                    stbIp = parser.nextText();
                } else if("port".equalsIgnoreCase(name)){
                    stbPort = parser.nextText();
                }else if("pairingSet".equalsIgnoreCase(name)){
                    stbPairingSet = parser.nextText();
                }else if("clientVersion".equalsIgnoreCase(name)){
                    stbClientVersion = parser.nextText();
                }else if("altClientVersion".equalsIgnoreCase(name)){
                    stbAltClientVersion = parser.nextText();
                } else if("nonce".equalsIgnoreCase(name)){
                    // The nonce child's text is read and dropped.
                    parser.nextText();
                }else if("url".equalsIgnoreCase(name)){
                    stbUrl = parser.nextText();
                }
                break;
            case XmlPullParser.END_TAG:
                name = parser.getName();
                parsing = !name.equals(end);
                break;
            }
            if(parsing)
                eventType = parser.next();
        }
    }


    /**
     * @throws XmlPullParserException
     * @throws IOException
     */
    private void parseSession() throws XmlPullParserException, IOException {

        String end = "session";
        boolean parsing = true;
        int eventType = parser.next();
        String name = null;

        while((eventType != XmlPullParser.END_DOCUMENT) && parsing){
            switch (eventType){

            case XmlPullParser.START_TAG:
                name = parser.getName();
                // Only the id child is kept; any other child of session is skipped.
                if("id".equalsIgnoreCase(name))
                    sessionId = parser.nextText();

                break;
            case XmlPullParser.END_TAG:
                name = parser.getName();
                parsing = !name.equals(end);
                break;
            }
            if(parsing)
                eventType = parser.next();
        }

    }

    /**
     * @throws XmlPullParserException
     * @throws IOException
     */
    private void parseSetTopBoxes() throws XmlPullParserException, IOException {

        // Entered from parseResponse or from parseError, and both paths append to the same
        // setTopBoxes list.
        String end = "setTopBoxes";
        boolean parsing = true;
        int eventType = parser.next();
        String name = null;

        while((eventType != XmlPullParser.END_DOCUMENT) && parsing){
            switch (eventType){

            case XmlPullParser.START_TAG:
                name = parser.getName();
                if("setTopBox".equalsIgnoreCase(name)){
                    // The per-box values start fresh for each setTopBox, so a child missing from
                    // one box does not inherit another box's value.
                    String id = null;
                    String ip = null;
                    String port = null;
                    String friendlyName = null;
                    String lastModified = null;
                    String MPFTimeZone = null;
                    String daisEnabled = null;
                    // Starts false and is only ever set to true. The null check before
                    // setWasAssociated therefore always passes, and every box gets an explicit
                    // value.
                    Boolean wasAssociated = false;

                    String setTopBoxEnd = "setTopBox";
                    boolean innerParsing = true;
                    int innerEventType = parser.next();
                    String innerName = null;

                    while((innerEventType != XmlPullParser.END_DOCUMENT) && innerParsing){
                        switch (innerEventType){

                        case XmlPullParser.START_TAG:
                            innerName = parser.getName();
                            if("id".equalsIgnoreCase(innerName)){
                                id = parser.nextText();
                            }else if("ip".equalsIgnoreCase(innerName)){
                                ip = parser.nextText();
                            }else if("port".equalsIgnoreCase(innerName)){
                                port = parser.nextText();
                            }else if("friendlyName".equalsIgnoreCase(innerName)){
                                friendlyName = parser.nextText();
                            }else if("daisEnabled".equalsIgnoreCase(innerName)){
                                daisEnabled = parser.nextText();
                            }else if("lastModified".equalsIgnoreCase(innerName)){
                                lastModified = parser.nextText();
                            }else if("MPFTimeZone".equalsIgnoreCase(innerName)){
                                MPFTimeZone = parser.nextText();
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            innerName = parser.getName();
                            // wasAssociated counts as present when its end tag is seen. Its text
                            // is never read, so any wasAssociated element marks the box as
                            // associated.
                            if("wasAssociated".equalsIgnoreCase(innerName)){
                                wasAssociated = true;
                            }else{
                                // Only the setTopBox end tag stops the inner loop, which leaves
                                // the parser on that tag.
                                innerParsing = !innerName.equals(setTopBoxEnd);
                            }
                            break;
                        }
                        if(innerParsing)
                            innerEventType = parser.next();
                    }

                    // ip and port are required unless daisEnabled is "noinfo"
                    if(!("noinfo".equals(daisEnabled))){
                        // daisEnabled is compared case-sensitively, and null counts as not
                        // "noinfo", so a box without daisEnabled needs a non-empty ip and port.
                        // Each break below leaves the switch, not the loop: the box is dropped and
                        // parsing continues with the next sibling.
                        if(ip == null || ip.length() <= 0){
                            UveLog.logDebug("DCMResponse", "Ip is blank, not creating STB");
                            break;
                        }

                        if(port == null || port.length() <= 0){
                            UveLog.logDebug("DCMResponse", "Port is blank, not creating STB");
                            break;
                        }
                    }

                    // check id
                    if(id == null || id.length() <= 0){
                        UveLog.logDebug("DCMResponse", "Id is blank, not creating STB");
                        break;
                    }

                    // For example, a box with id, ip and port all non-empty passes. With
                    // daisEnabled "noinfo", a non-empty id alone is enough, and ip and port may
                    // stay null.
                    SetTopBox stb = new SetTopBox(friendlyName, ip, port, id, MPFTimeZone);
                    stb.setDaisEnabled(daisEnabled);
                    if(wasAssociated != null){
                        stb.setWasAssociated(wasAssociated.booleanValue());
                    }

                    // a missing or unparseable date falls back to an old date
                    if(lastModified != null)
                    {
                        // The pattern expects year, month and day joined by '-', then '.', hour,
                        // '.', minutes, and a literal ". " before the seconds. Text that does not
                        // fit it lands in the catch.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy'-'M'-'dd'.'H'.'mm'. 'ss", Locale.getDefault());
                        try{
                            stb.setLastModified(dateFormat.parse(lastModified));
                        }catch(ParseException e){
                            // The deprecated Date.UTC counts years from 1900 with a zero-based
                            // month, so this gives a fixed early instant. The same fallback is
                            // used when lastModified is missing.
                            stb.setLastModified(new Date(Date.UTC(0, 1, 1, 1, 1, 1)));
                        }
                    }
                    else
                    {
                        stb.setLastModified(new Date(Date.UTC(0, 1, 1, 1, 1, 1)));
                    }

                    // Only boxes that passed the checks are added, in document order.
                    setTopBoxes.add(stb);
                }

                break;
            case XmlPullParser.END_TAG:
                name = parser.getName();
                parsing = !name.equals(end);
                break;
            }
            if(parsing)
                eventType = parser.next();
        }

    }

    /**
     * @throws XmlPullParserException
     * @throws IOException
     */
    private void parseStatus() throws XmlPullParserException, IOException {

        // Reads code and description, and dispatches nested auth and error elements.
        String end = "status";
        boolean parsing = true;
        int eventType = parser.next();
        String name = null;

        while((eventType != XmlPullParser.END_DOCUMENT) && parsing){
            switch (eventType){

            case XmlPullParser.START_TAG:
                name = parser.getName();
                if("code".equalsIgnoreCase(name)){
                    statusCode = parser.nextText();
                }else if("description".equalsIgnoreCase(name)){
                    statusDescription = parser.nextText();
                }else if("auth".equalsIgnoreCase(name)){
                    // An auth inside status fills payload and payloadNonce through parsePayload.
                    // An error nested here is handled the same way as a top-level one.
                    parsePayload(name);
                }else if("error".equalsIgnoreCase(name)){
                    parseError();
                }
                break;
            case XmlPullParser.END_TAG:
                name = parser.getName();
                parsing = !name.equals(end);
                break;
            }
            if(parsing)
                eventType = parser.next();
        }

        // flag status codes starting with "5."
        if (statusCode != null && statusCode.startsWith("5.")) {
            // For example, "5.1.16" sets the flag, while "4.0.28" and "50.1" do not, since the
            // test needs the literal "5." prefix.
            isStatusGroup5 = true;
        }
    }

    /**
     * @throws XmlPullParserException
     * @throws IOException
     */
    private void parseError() throws XmlPullParserException, IOException {

        // Each compound child gets its own nested loop that runs to that child's end tag, so the
        // outer loop resumes past it without mistaking the child's inner tags for markers.
        String end = "error";
        boolean parsing = true;
        int eventType = parser.next();
        String name = null;



        while((eventType != XmlPullParser.END_DOCUMENT) && parsing){
            switch (eventType){

            case XmlPullParser.START_TAG:
                name = parser.getName();
                // Only the url child of movedTo is kept, and a later url overwrites an earlier
                // one.
                if("movedTo".equalsIgnoreCase(name)){

                    String innerEnd = "movedTo";
                    boolean innerParsing = true;
                    int innerEventType = parser.next();
                    String innerName = null;

                    while((innerEventType != XmlPullParser.END_DOCUMENT) && innerParsing){
                        switch (innerEventType){

                        case XmlPullParser.START_TAG:
                            innerName = parser.getName();
                            if("url".equalsIgnoreCase(innerName)){
                                movedToUrl = parser.nextText();
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            innerName = parser.getName();
                            innerParsing = !innerName.equals(innerEnd);
                            break;
                        }
                        if(innerParsing)
                            innerEventType = parser.next();
                    }
                }else if("servicePathCheckUnavailable".equalsIgnoreCase(name)){

                    String innerEnd = "servicePathCheckUnavailable";
                    boolean innerParsing = true;
                    int innerEventType = parser.next();
                    String innerName = null;

                    while((innerEventType != XmlPullParser.END_DOCUMENT) && innerParsing){
                        switch (innerEventType){

                        case XmlPullParser.START_TAG:
                            innerName = parser.getName();
                            if("MPFAppChannel".equalsIgnoreCase(innerName)){
                                // MPFAppChannel can be set here, in two other error children, and
                                // at top level; whichever is read last wins.
                                mpfAppChannel = Integer.valueOf(parser.nextText()).intValue();
                            }else if("setTopBoxes".equalsIgnoreCase(innerName)){
                                // A setTopBoxes element nested here goes through parseSetTopBoxes
                                // and adds to the same list as a top-level setTopBoxes.
                                parseSetTopBoxes();
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            innerName = parser.getName();
                            innerParsing = !innerName.equals(innerEnd);
                            break;
                        }
                        if(innerParsing)
                            innerEventType = parser.next();
                    }
                }else if("disallowedDaisDevice".equalsIgnoreCase(name)){
                    String innerEnd = "disallowedDaisDevice";
                    boolean innerParsing = true;
                    int innerEventType = parser.next();
                    String innerName = null;

                    while((innerEventType != XmlPullParser.END_DOCUMENT) && innerParsing){
                        switch (innerEventType){

                        case XmlPullParser.START_TAG:
                            innerName = parser.getName();
                            if("MPFAppChannel".equalsIgnoreCase(innerName)){
                                mpfAppChannel = Integer.valueOf(parser.nextText()).intValue();
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            innerName = parser.getName();
                            innerParsing = !innerName.equals(innerEnd);
                            break;
                        }
                        if(innerParsing)
                            innerEventType = parser.next();
                    }
                }else if("authenticationRequired".equalsIgnoreCase(name)){
                    // The content of authenticationRequired is skipped whole; only its end tag
                    // matters.
                    String innerEnd = "authenticationRequired";
                    boolean innerParsing = true;
                    int innerEventType = parser.next();
                    String innerName = null;

                    while((innerEventType != XmlPullParser.END_DOCUMENT) && innerParsing){
                        switch (innerEventType){

                        case XmlPullParser.START_TAG:
                            break;
                        case XmlPullParser.END_TAG:
                            innerName = parser.getName();
                            innerParsing = !innerName.equals(innerEnd);
                            break;
                        }
                        if(innerParsing)
                            innerEventType = parser.next();
                    }
                }else if("disallowedDaisApp".equalsIgnoreCase(name)){
                    String innerEnd = "disallowedDaisApp";
                    boolean innerParsing = true;
                    int innerEventType = parser.next();
                    String innerName = null;

                    while((innerEventType != XmlPullParser.END_DOCUMENT) && innerParsing){
                        switch (innerEventType){

                        case XmlPullParser.START_TAG:
                            innerName = parser.getName();
                            if("MPFAppChannel".equalsIgnoreCase(innerName)){
                                mpfAppChannel = Integer.valueOf(parser.nextText()).intValue();
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            innerName = parser.getName();
                            innerParsing = !innerName.equals(innerEnd);
                            break;
                        }
                        if(innerParsing)
                            innerEventType = parser.next();
                    }
                }else if("internalError".equalsIgnoreCase(name)){
                    // Plain marker elements set genericError or a flag as soon as their start tag
                    // is seen. A later marker overwrites genericError.
                    genericError = GenericError.internalError;
                }else if("invalidXML".equalsIgnoreCase(name)){
                    genericError = GenericError.invalidXML;
                }else if("noInput".equalsIgnoreCase(name)){
                    genericError = GenericError.noInput;
                }else if("invalidSession".equalsIgnoreCase(name)){
                    genericError = GenericError.invalidSessionId;
                }else if("sessionExpired".equalsIgnoreCase(name)){
                    sessionExpired = true;
                }else if("nonceRequired".equalsIgnoreCase(name)){
                    nonceRequired = true;
                }else if("certificateUnavailable".equalsIgnoreCase(name)){
                    String innerEnd = "certificateUnavailable";
                    boolean innerParsing = true;
                    int innerEventType = parser.next();
                    String innerName = null;

                    while((innerEventType != XmlPullParser.END_DOCUMENT) && innerParsing){
                        switch (innerEventType){

                        case XmlPullParser.START_TAG:
                            innerName = parser.getName();
                            if("retry".equalsIgnoreCase(innerName)){
                                // The retry text is stored as received and not converted to a
                                // number.
                                certRetry = parser.nextText();
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            innerName = parser.getName();
                            innerParsing = !innerName.equals(innerEnd);
                            break;
                        }
                        if(innerParsing)
                            innerEventType = parser.next();
                    }
                }else if("auth".equalsIgnoreCase(name)){
                    // An auth inside error fills the same payload fields as an auth inside status,
                    // so the later one wins.
                    parsePayload(name);
                }else if (name.equalsIgnoreCase(end)) {
                    parsing = false;
                }
                break;
            // The END_TAG branch checks marker names too. For names listed in both branches, the
            // same value is just set a second time. The error end tag finishes the loop.
            case XmlPullParser.END_TAG:
                name = parser.getName();
                if("internalError".equalsIgnoreCase(name)){
                    genericError = GenericError.internalError;
                }else if("invalidXML".equalsIgnoreCase(name)){
                    genericError = GenericError.invalidXML;
                }else if("noInput".equalsIgnoreCase(name)){
                    genericError = GenericError.noInput;
                }else if("invalidSessionId".equalsIgnoreCase(name)){
                    genericError = GenericError.invalidSessionId;
                }else if("sessionExpired".equalsIgnoreCase(name)){
                    sessionExpired = true;
                }else if("nonceRequired".equalsIgnoreCase(name)){
                    nonceRequired = true;
                }else if(name.equalsIgnoreCase(end)) {
                    parsing = false;
                }
                break;
            }
            if(parsing)
                eventType = parser.next();
        }

    }

    /**
     * @throws XmlPullParserException
     * @throws IOException
     */
    private void parseUrlAccessControl() throws XmlPullParserException, IOException {

        String end = "urlAccessControl";
        boolean parsing = true;
        int eventType = parser.next();
        String name = null;

        while((eventType != XmlPullParser.END_DOCUMENT) && parsing){
            switch (eventType){

            case XmlPullParser.START_TAG:
                name = parser.getName();
                if("blackListedUrls".equalsIgnoreCase(name)){
                    // url is declared outside the try so that the catch can log and store the text
                    // already read.
                    String url = "";
                    String innerEnd = "blackListedUrls";
                    boolean innerParsing = true;
                    int innerEventType = parser.next();
                    String innerName = null;

                    while((innerEventType != XmlPullParser.END_DOCUMENT) && innerParsing){
                        switch (innerEventType){

                        case XmlPullParser.START_TAG:
                            innerName = parser.getName();
                            try{
                                if("url".equalsIgnoreCase(innerName)){
                                    url = parser.nextText();
                                    // the decoded value is not kept; the stored url stays as received, lower-cased
                                    URLDecoder.decode(url, "UTF-8");
                                    // For example, "ABC/Def" is stored as "abc/def".
                                    url = url.toLowerCase();
                                    blackListedUrls.add(url);
                                }
                            }catch(UnsupportedEncodingException e){
                                UveLog.logError("DCMResponse", "Blacklisted url " + url + " did not decode properly");
                                // In the catch, the url is stored as read, without lower-casing.
                                blackListedUrls.add(url);
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            innerName = parser.getName();
                            innerParsing = !innerName.equals(innerEnd);
                            break;
                        }
                        if(innerParsing)
                            innerEventType = parser.next();
                    }
                }
                break;
            case XmlPullParser.END_TAG:
                name = parser.getName();
                parsing = !name.equals(end);
                break;
            }
            if(parsing)
                eventType = parser.next();
        }
    }

    /**
     * This will map the status code to an uveException, and return the same exception being passed in if none is found
     *
     * @param originalException
     * @return
     */
    final uveException mapException(uveException originalException){

        // Starts null, so that when no code matches, the original exception is returned unchanged.
        uveException mappedException = null;
        String[] statusParts;

        // map to code, then map to error message
        if(statusCode != null)
        {
            // Only the first dot-separated group picks the branch; the full code is then matched
            // exactly, ignoring case. For example, "4.2.23" splits into 4, 2 and 23, enters the 4
            // branch and yields tooManyDevices with uveAllSetTopBoxInUse. An empty code splits
            // into one empty group and matches nothing.
            statusParts = statusCode.split("\\.");

            if(statusParts.length > 0){
                if(statusParts[0].equals("2")){
                    // In the 2 group, the nonceRequired flag from parseError wins over the code,
                    // so any 2.x code with that flag maps to the nonce-required exception.
                    if (nonceRequired || statusCode.equalsIgnoreCase("2.3.19")) {
                        mappedException = new uveException(ErrorMessage.enterCode, uveException.uveErrorCodes.uveNonceRequired);
                    }else if(statusCode.equalsIgnoreCase("2.0.71")){
                        mappedException = new uveException("Authentication between client and server is not complete", uveException.uveErrorCodes.uveFailedToAuthenticateToServer);
                    }
                }else if (statusParts[0].equals("4")) {
                    if(statusCode.equalsIgnoreCase("4.0.27")){
                        mappedException = new uveException(ErrorMessage.nameAndPass, uveException.uveErrorCodes.uveAuthTokenInvalid);
                    }else if(statusCode.equalsIgnoreCase("4.0.28")){
                        mappedException = new uveException(ErrorMessage.homeNetwork, uveException.uveErrorCodes.uveNotOnSubscriberNetwork);
                    }else if(statusCode.equalsIgnoreCase("4.1.24")){
                        mappedException = new uveException(ErrorMessage.tuneInstructions, uveException.uveErrorCodes.uveNoSetTopBoxesAvailableForDeviceRegistration);
                    }else if(statusCode.equalsIgnoreCase("4.2.17")){
                        mappedException = new uveException(ErrorMessage.receiverIssue, uveException.uveErrorCodes.uveSetTopBoxNotRegistered);
                    }else if(statusCode.equalsIgnoreCase("4.2.18")){
                        mappedException = new uveException(ErrorMessage.receiverIssue, uveException.uveErrorCodes.uveSetTopBoxNotAllowed);
                    }else if(statusCode.equalsIgnoreCase("4.2.23")){
                        mappedException = new uveException(ErrorMessage.tooManyDevices, uveException.uveErrorCodes.uveAllSetTopBoxInUse);
                    }else if(statusCode.equalsIgnoreCase("4.4.15")){
                        mappedException = new uveException(ErrorMessage.appIssue, uveException.uveErrorCodes.uveInternalError);
                    }
                }else if (statusParts[0].equals("5")) {
                    if(statusCode.equalsIgnoreCase("5.0.27")){
                        mappedException = new uveException(ErrorMessage.nameAndPass, uveException.uveErrorCodes.uveAuthTokenInvalid);
                    }else if(statusCode.equalsIgnoreCase("5.0.5")){
                        mappedException = new uveException(ErrorMessage.featureDisabaled, uveException.uveErrorCodes.uveApplicationBlocked);
                    }else if(statusCode.equalsIgnoreCase("5.0.8")){
                        mappedException = new uveException(ErrorMessage.incorrectCode, uveException.uveErrorCodes.uveNonceInvalid);
                    }else if(statusCode.equalsIgnoreCase("5.0.9")){
                        mappedException = new uveException(ErrorMessage.expiredCode, uveException.uveErrorCodes.uveNonceExpired);
                    }else if(statusCode.equalsIgnoreCase("5.0.26")){
                        // 5.0.26 and 5.0.38 take the server's statusDescription as their message,
                        // which is null if no description arrived.
                        mappedException = new uveException(statusDescription, uveException.uveErrorCodes.uveAuthTokenRequired);
                    }else if(statusCode.equalsIgnoreCase("5.0.34")){
                        mappedException = new uveException(ErrorMessage.codeExpired, uveException.uveErrorCodes.uveNonceAttemptedTooManyTimes);
                    }else if(statusCode.equalsIgnoreCase("5.0.38")){
                        mappedException = new uveException(statusDescription, uveException.uveErrorCodes.uveAuthTokenUnexpected);
                    }else if(statusCode.equalsIgnoreCase("5.0.70")){
                        // any SaslStateEngineFailure should be mapped to Failed to Authenticate to server
                        UveLog.logError("DCMResponse", "uveFailedtoAuthenticateToServer, SaslStateEngineFailure: " + statusDescription);
                        mappedException = new uveException("Failed to authenticate to server", uveException.uveErrorCodes.uveFailedToAuthenticateToServer);
                    }else if(statusCode.equalsIgnoreCase("5.1.6")){
                        mappedException = new uveException(ErrorMessage.receiverIssue, uveException.uveErrorCodes.uveInvalidSetTopBoxId);
                    }else if(statusCode.equalsIgnoreCase("5.1.7")){
                        mappedException = new uveException(ErrorMessage.receiverIssue, uveException.uveErrorCodes.uveInvalidSetTopBoxId);
                    }else if(statusCode.equalsIgnoreCase("5.1.14")){
                        mappedException = new uveException(ErrorMessage.receiverIssue, uveException.uveErrorCodes.uveInvalidSetTopBoxId);
                    }else if(statusCode.equalsIgnoreCase("5.1.16") || sessionExpired){
                        mappedException = new uveException(ErrorMessage.sessionExpired, uveException.uveErrorCodes.uveLibrarySessionExpired);
                    }else if(statusCode.equalsIgnoreCase("5.1.25")){
                        mappedException = new uveException(ErrorMessage.tuneInstructions, uveException.uveErrorCodes.uveDeviceNotAllowedToRun);
                    }else if(statusCode.equalsIgnoreCase("5.1.29")){
                        mappedException = new uveException(ErrorMessage.sessionExpired, uveException.uveErrorCodes.uveLibrarySessionExpired);
                    }else if(statusCode.equalsIgnoreCase("5.1.61")){
                        mappedException = new uveException(ErrorMessage.upgradePackage, uveException.uveErrorCodes.uveAppNotEntitled);
                    }
                }
            }
        }


        // When nothing matched, the original is returned, even if it is null.
        if(null == mappedException)
        {
            mappedException = originalException;
            UveLog.logVerbose("DCMResponse", "DCMResponse returning mapped exception " + mappedException);
        }
        else
        {
            // Matched codes are logged at error level together with the status code; unmatched
            // ones are logged only at verbose level.
            UveLog.logError("DCMResponse", statusCode + " " + mappedException);
        }

        return mappedException;
    }
}
