package com.att.uve;

import android.graphics.Rect;

import java.util.HashMap;
import java.util.Iterator;

/**
 uvePage is the object that defines a single page in Convergence.

 Gadgets, actions and animation containers are attached to a uvePage with the addXXX methods,
 and the page is translated into an MrmlPage node when it is prepared.

 @seeAlso      uveGadget
 */
public class uvePage extends uveGadget {
    private uveAction onEnter;
    private uveAction onLeave;

    //The action that should fire when a key event occurs, keyed by key name.
    private HashMap<String, uveAction> onKey;

    // Actions for the page's OnSleep and OnReturn events
    private uveAction onSleep;
    private uveAction onReturn;

    private uvePageDimensionsType pageDimensions = uvePageDimensionsType.AUTOMATIC; //default to automatic

    //Set this to false if you are using dynamic background and don't want the default black background added
    private boolean blackBackground = true;

    // Is this page demuxable?
    private boolean detuneVideo = true;

    // use page timeout code?
    private boolean timeoutEnabled = true;

    // disable the screensaver's starting?
    private boolean screensaverDisabled = false;

    //The interval at which the screensaver should be extended, in milliseconds
    private int screensaverTimeInterval = 600000;

    // Default time interval for page keep alive, in milliseconds
    private int keepAliveTimeInterval = 5000;

    // is this a top level page?
    private boolean onLayerZero = true;

    /**
     * The ECMAScript for this page
     */
    public void setJavaScript(String value) {
        JavaScript = value;
    }

    public String getJavaScript() {
        return JavaScript;
    }

    //The action that should fire when the page is entered
    public uveAction getOnEnter() {
        return onEnter;
    }

    public void setOnEnter(uveAction value) {
        onEnter = value;
    }

    public uveAction getOnLeave() {
        return onLeave;
    }

    public void setOnLeave(uveAction value) {
        onLeave = value;
    }

    //The action that should fire when a key event occurs, keyed by key name.
    public HashMap<String, uveAction> getOnKey() {
        return onKey;
    }

    public void setOnKey(HashMap<String, uveAction> value) {
        onKey = value;
    }

    public uvePageDimensionsType getPageDimensions() {
        return pageDimensions;
    }

    public void setPageDimensions(uvePageDimensionsType value) {
        pageDimensions = value;
    }

    //Set this to false if you are using dynamic background and don't want the default black background added
    public boolean getBlackBackground() {
        return blackBackground;
    }

    public void setBlackBackground(boolean value) {
        blackBackground = value;
    }

    /**
     * The default constructor will use the MrmlPage MRML tag
     */
    public uvePage() {
        super("MrmlPage");

        // These repeat the field initialisers, so both constructors start with AUTOMATIC layout
        // and a black background.
        this.pageDimensions = uvePageDimensionsType.AUTOMATIC;
        this.blackBackground = true;
    }

    /**
     * This constructor allows you to set a custom name for your page.
     */
    public uvePage(String pageName) {
        super("MrmlPage", pageName);

        this.pageDimensions = uvePageDimensionsType.AUTOMATIC;
        this.blackBackground = true;
    }

    @Override
    void prepareNode() {
        // Take care of translating the onEnter block    
        this.translateOnEnter(this.onEnter);

        // and the same for onLeave
        this.translateOnLeave(this.onLeave);

        // and the onKey
        this.translateOnKey(this.onKey);

        // And for OnSleep and OnReturn
        this.translateOnSleep(this.onSleep);
        this.transalteOnReturn(this.onReturn);

        // And for default OnReady and OnError
        if (timeoutEnabled) {
            this.translateOnReady(null);
            this.translateOnError(null);
        }

        // Translate the pageLayout
        String pageLayout = null;
        // AUTOMATIC has no case here, so pageLayout stays null and no pagelayout attribute is
        // written for it.
        switch (this.pageDimensions) {
            case WIDESCREEN:
                pageLayout = "widescreen";
                break;
            case NTSC:
                pageLayout = "ntsc";
                break;
            case ABSOLUTE:
                pageLayout = "absolute";
                break;
        }

        if (pageLayout != null) {
            this.addAttribute("pagelayout", pageLayout);
        }

        // Is a black background needed?
        if (this.blackBackground) {
            // backgroundcontent is always written. Turning the black background off swaps in the
            // video background file rather than omitting the attribute.
            this.addAttribute("backgroundcontent", "Default_Background.xml");
        } else {
            this.addAttribute("backgroundcontent", "Background_Video.xml");
        }

        // Demux?
        if (this.detuneVideo) {
            // avhints appears only when detuneVideo is true. False writes no attribute at all.
            this.addAttribute("avhints", "detune");
        }

        super.prepareNode();
    }

    /**
     * The animation, visibility, margin and data setters below discard their value, so those
     * settings never reach a page node.
     */
    @Override
    public void setInAnimations(String value) {
        // Pages do not support animations
    }

    @Override
    public void setShowAnimations(String value) {
        // Pages do not support animations
    }

    @Override
    public void setHideAnimations(String value) {
        // Pages do not support animations
    }

    @Override
    public void setVisible(boolean value) {
        // Pages cannot be hidden
    }

    @Override
    public void setMargin(Rect value) {
        // Safe to ignore... margin to a root display... pointless
    }

    public void setDatasource(String value) {
        // Safe to ignore... can't attach to page
    }

    @Override
    public void setDatapath(String value) {
        // Safe to ignore... can't attach to a page
    }

    @Override
    public void addAction(uveAction action) {
        super.addAction(action);
    }

    public String pageName() {
        return name;
    }

    @Override
    public void addGadget(uveGadget gadget) {
        super.addGadget(gadget);
    }

    @Override
    public void removeGadget(String gadgetName) {
        super.removeGadget(gadgetName);
    }

    @Override
    public void addAnimationContainer(uveAnimationContainer aniContainer) {
        super.addAnimationContainer(aniContainer);
    }

    public void removeAnimationContainer(String animationName) {
        super.removeAnimation(animationName);
    }

    /**
     * Adds a "custom event" to this page that fires the given action.
     * The event name is prefixed with "urn:" if needed and with "#".
     *
     * @param name   the name of the event
     * @param action the action that should be fired when the event occurs
     */
    public void addCustomEventWithName(String name, uveAction action) {
        if (name == null || action == null) return;
        // A name that is empty or only whitespace skips the prefixing and is registered exactly as
        // given.
        if (name != null && name.trim().length() > 0) {
            name = customEventType(name);
        }
        // The event refers to the action by name, and the action itself is also added to the page.
        addEvent(name, action.getName());
        addAction(action);
    }

    /**
     * Removes an already-set "custom event" with the given name.
     */
    public void removeCustomEventWithName(String name) {
        if (name == null) return;
        // The name is prefixed as addCustomEventWithName prefixes it, so an event added as "Play"
        // (stored as "#urn:Play") is removed by passing "Play" or "urn:Play".
        removeEventByType(customEventType(name));
    }

    /**
     * The event type a custom event's name is stored under. Every '#' is stripped before a single
     * leading one is added. For example, "Play" and "#Play" both become "#urn:Play", and "urn:a#b"
     * becomes "#urn:ab".
     */
    private static String customEventType(String name) {
        if (!name.startsWith("urn:"))
            name = "urn:" + name;
        return "#" + name.replaceAll("#", "");
    }

    public uveAction getOnSleep() {
        return onSleep;
    }

    public void setOnSleep(uveAction value) {
        onSleep = value;
    }

    public uveAction getOnReturn() {
        return onReturn;
    }

    public void setOnReturn(uveAction value) {
        onReturn = value;
    }

    public boolean getDetuneVideo() {
        return detuneVideo;
    }

    public void setDetuneVideo(boolean value) {
        detuneVideo = value;
    }

    /***
     * Adds a media profile to the page, replacing any profile with the same name.
     *
     * @param mediaProfile the profile to add
     */
    public void addMediaProfile(uveMediaProfile mediaProfile) {
        // Remove the old one with the same name if any before adding
        this.removeMediaProfileByName(mediaProfile.getName());
        mediaProfiles.add(mediaProfile);
    }

    /**
     * Removes a media profile with the given name
     *
     * @param name the name of the profile to remove
     */
    public void removeMediaProfileByName(String name) {
        Iterator<uveMediaProfile> itr = this.mediaProfiles.iterator();
        while (itr.hasNext()) {
            uveMediaProfile nextProfile = itr.next();
            // Names match exactly, including case.
            if (nextProfile.getName().equals(name))
                itr.remove();
        }
    }

    /**
     * Returns the keep-alive and exit actions used by the page timeout,
     * or an empty string when the timeout is disabled.
     */
    @Override
    final String getOpeningTag() {

        if (timeoutEnabled) {
            // do the proper checks
            String exitnavi = "";
            // A page on layer zero exits by navigating to "tv"; any other page navigates to
            // "page:exit".
            if (onLayerZero) {
                exitnavi = "tv";
            } else {
                exitnavi = "page:exit";
            }
            // The range is 5000 to 30000 ms inclusive, and the field itself is overwritten. For
            // example, 45000 or 1000 becomes 5000 and the getter then returns 5000, while 10000 is
            // kept.
            if (keepAliveTimeInterval < 5000 || keepAliveTimeInterval > 30000) {
                keepAliveTimeInterval = 5000;
            }
            // These actions target the ids ExitPanel06072012, LblTimer06072012 and
            // KeepAliveDS06072012 written by getClosingTag, so names in both methods must change
            // together. Only KeepAliveTimeout uses keepAliveTimeInterval; both timer actions use a
            // fixed 1000.
            String timeoutCode = "<Action name=\"ExitApp06072012\" type=\"navigate\" data=\"" + exitnavi +
                    "\" /><Action name=\"KeepAliveTimeout06072012\" type=\"timeout\" delay=\""
                    + keepAliveTimeInterval + "\" action=\"RefreshKeepAliveDS06072012\" /><Action name=\"RefreshKeepAliveDS06072012\" type=\"refresh\" target=\"KeepAliveDS06072012\" "
                    + "data=\"KeepAliveDS06072012.xml\" /><Action name=\"CompoundAction106072012\"><Action name=\"DSErrorShowPanel06072012\" type=\"show\" target=\"ExitPanel06072012\" />"
                    + "<Action name=\"TimerAction06072012\" type=\"timeout\" delay=\"1000\" action=\"UpdateCounters06072012\" /></Action>" +
                    "<Action name=\"TimerAction06072013\" type=\"timeout\" delay=\"1000\" action=\"UpdateCounters06072012\" /><!-- new Actions -->" +
                    "<Action name=\"CountDown06072012\" type=\"add\" target=\"LblTimer06072012\" data=\"-1\" path=\"text\" /><Action name=\"UpdateCounters06072012\">" +
                    "<Action  type=\"conditional\" data=\"1\" source=\"LblTimer06072012\" path=\"text\" eq=\"ExitApp06072012\" gt=\"CountDown06072012\" /><Action  type=\"invoke\" data=\"TimerAction06072013\" />"
                    + "</Action>";
            return timeoutCode;
        }
        return "";
    }

    /***
     * Returns the centered exit panel and the keep-alive data source used by the page timeout,
     * or an empty string when the timeout is disabled.
     */
    @Override
    final String getClosingTag() {
        // The panel size is 470x30 with Reg18. A frame exactly 1280 wide gets 710x70 with Reg26;
        // any other width keeps the small panel.
        int panelWidth = 470;
        int panelHeight = 30;
        int xPos = 0;
        int yPos = 0;

        String fontStyle = "Reg18";
        // Is the frame 1280 pixels wide?
        if (this.frame.width() == 1280) {
            // Then make panel bigger
            panelWidth += 240;
            panelHeight += 40;

            // and bigger font
            fontStyle = "Reg26";
        }

        if (timeoutEnabled) {

            // calculate the left corner
            if (this.frame.width() > panelWidth) {

                // This centres the panel in the frame. For example, a 1280x720 frame with a 710x70
                // panel gives xPos 285 and yPos 325. A frame no larger than the panel leaves the
                // coordinate at 0.
                xPos = (this.frame.width() - panelWidth) / 2;
            }

            // and the top corner
            if (this.frame.height() > panelHeight) {
                yPos = (this.frame.height() - panelHeight) / 2;
            }

            // LblTimer starts at the text "5", which the actions in getOpeningTag count down.
            String timeoutCode = "<Panel id=\"ExitPanel06072012\" autoflow=\"horizontal\" background=\"argb(255,0,0,255)\" left=\"" + xPos + "\" top=\""
                    + yPos + "\" height=\"" + panelHeight + "\" width=\"" + panelWidth + "\" visible=\"false\">" +
                    "<Text id=\"LblConnectionStatus06072012\" fontstyle=\"" + fontStyle + "\">Lost connection with the device. The app will exit in</Text>" +
                    "<Text id=\"LblTimer06072012\" margin=\"rect(5,0,5,0)\" fontstyle=\"" + fontStyle + "\">5</Text>" +
                    "<Text id=\"LblText06072012\" fontstyle=\"" + fontStyle + "\">seconds.</Text></Panel>" +
                    "<!-- Remote XML Data Source --><DataSource id=\"KeepAliveDS06072012\" autoload=\"false\" />";
            return timeoutCode;
        }
        return "";
    }

    @Override
    final String getContentTag() {
        // Only emitted when the screensaver is disabled. The action resets the screensaver and
        // schedules itself again after screensaverTimeInterval ms (600000 by default). Unlike the
        // keep-alive interval, this value is not range-checked.
        String screenSaverCode = "";
        // check to disable the screen saver
        if (screensaverDisabled) {
            // add the code
            screenSaverCode = "<Action name=\"ScreensaverResetAction09272012\"><Action type=\"screensaver\" data=\"reset\" /><Action type=\"timeout\" key=\"screensavertimer09272012\" "
                    + "delay=\"" + screensaverTimeInterval + "\" action=\"ScreensaverResetAction09272012\" /></Action>";
        }
        return screenSaverCode;
    }

    // enum declarations

    public enum uvePageDimensionsType {
        AUTOMATIC, // Just be as large as the box - default behavior
        WIDESCREEN, // 16:9 Mode
        NTSC, // 4:3 Mode
        ABSOLUTE
        // Keep the exact pixel sizes
    }

    public boolean useTimeout() {
        return timeoutEnabled;
    }

    public void setUseTimeout(boolean value) {
        timeoutEnabled = value;
    }

    public boolean disableScreensaver() {
        return this.screensaverDisabled;
    }

    public void setDisableScreensaver(boolean value) {
        this.screensaverDisabled = value;
    }

    public int getDisableScreensaverTimeInterval() {
        return this.screensaverTimeInterval;
    }

    public void setDisableScreensaverTimeInterval(int value) {
        this.screensaverTimeInterval = value;
    }

    public int getPagekeepAliveTimeInterval() {
        return this.keepAliveTimeInterval;
    }

    public void setPagekeepAliveTimeInterval(int value) {
        this.keepAliveTimeInterval = value;
    }

    public boolean getIsOnLayerZero() {
        return this.onLayerZero;
    }

    /**
     * This is a setter despite its name. False makes the timeout exit navigate to "page:exit"
     * instead of "tv".
     */
    public void isOnLayerZero(boolean value) {
        this.onLayerZero = value;
    }

}
