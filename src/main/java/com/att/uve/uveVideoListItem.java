package com.att.uve;

import android.graphics.Rect;

import java.net.URI;
import java.util.HashMap;

/**
 * Creates a uveVideoListItem object that allows the user to select an item with video and text displayed within it.
 */
public class uveVideoListItem extends uveTextBase {

    /**
     * The uveAction associated with the onBlur event
     */
    private uveAction onBlur;

    /**
     * The uveAction associated with the onClick event
     */
    private uveAction onClick;

    /**
     * The uveAction associated with the onFocus event
     */
    private uveAction onFocus;

    /**
     * The onKey hash map associated with this object
     */
    private HashMap<String, uveAction> onKey;

    /**
     * The default node that should receive focus when the down arrow is pressed. Can be either an XPath or a handle.
     */
    private String nextDown;

    /**
     * The default node that should receive focus when the left arrow is pressed. Can be either an XPath or a handle.
     */
    private String nextLeft;

    /**
     * The default node that should receive focus when the right arrow is pressed. Can be either an XPath or a handle.
     */
    private String nextRight;

    /**
     * The default node that should receive focus when the up arrow is pressed. Can be either an XPath or a handle.
     */
    private String nextUp;

    /**
     * The URL of the image resource to be used as the glow image when this gadget has focus.
     */
    private URI focusGlowImage;

    /**
     * The color to be used as the glow of gadget when this gadget has focus.
     */
    private Integer focusGlowColor;

    /**
     * The URL of the image resource to be used as the background of gadget when a press is being performed.
     */
    private URI pressedImage;

    /**
     * The color to be used as the background of gadget when a press is being performed.
     */
    private Integer pressedColor;

    /**
     * The URL of the image resource to be used as the background of gadget when this gadget has focus. This background will be
     * placed under the focusGlow image.
     */
    private URI focusBackgroundImage;

    /**
     * The color to be used as the background of gadget when this gadget has focus. This background will be placed under the
     * focusGlow color.
     */
    private Integer focusBackgroundColor;

    /**
     * The color to be used as the foreground of gadget when this gadget has focus.
     */
    private Integer focusForegroundColor;

    /**
     * A URI pointing to the HREF value to use for the onClick action. Its usage is similar to how it is used in HTML.
     */
    private URI href;

    /**
     * Gets or sets the vertical alignment. Determines how the gadget's content is vertically aligned.
     */
    private uveVerticalAlignmentType verticalAlignment;

    /**
     * The rectangle specifying the region within the bounds of the root canvas where media playback will occur.
     */
    private Rect videoFrame;

    /**
     * Specifies the tuner channel the resource will use when the Gadget 's 'data' attribute is not set. The channel must be
     * either -1 or two or greater.
     */
    private int channel;

    /**
     * Specifies the callLetters of the channel to be tuned.
     */
    private String callLetters;

    /**
     * Specifies the URI of the media to be tuned.
     */
    private URI tuneURI;

    /**
     * Specifies whether the system should be detuned from the broadcast A/V.
     */
    private boolean detune = false;
    private boolean verticalAlignmentSet = false;
    private boolean channelSet = false;

    /**
     * Initializes a new uveVideoListItem object
     */
    public uveVideoListItem() {
        super("VideoListItem");
    }

    /**
     * Initializes a new uveVideoListItem object with the name of name
     * 
     * 
     * @param name
     *            The identifier you want to use to describe the uveVideoListItem
     */
    public uveVideoListItem(String name) {
        super("VideoListItem", name);
    }

    /**
     * Initializes a new uveVideoListItem object with the name of name, the channel of channelIn, and the frame of frameIn
     * 
     * 
     * @param channelIn
     *            Specifies the tuner channel the resource will use when the Gadget 's 'data' attribute is not set. The channel
     *            must be either -1 or two or greater.
     * @param frameIn
     *            The frame for the item.
     */
    public uveVideoListItem(String name, final int channelIn, final Rect frameIn) {
        super("VideoListItem", name);
        frame = new Rect(frameIn);
        this.detune = false;
        this.channel = channelIn;
        tuneURI = null;
        callLetters = null;
        this.channelSet = true;
    }

    /**
     * Initializes a new uveVideoListItem object with the name of name, the callLetters of callLetters, and the frame of frame
     * 
     * 
     * @param callLettersIn
     *            Specifies the callLetters of the channel to be tuned.
     * @param frameIn
     *            The frame for the item.
     */
    public uveVideoListItem(String name, final String callLettersIn, final Rect frameIn) {
        super("VideoListItem", name);
        frame = new Rect(frameIn);
        this.detune = false;
        channel = 0;
        tuneURI = null;
        callLetters = callLettersIn;
    }

    /**
     * Initializes a new uveVideoListItem object with the name of name, the tuneURI of tuneURIIn, and the frame of frameIn
     * 
     * 
     * 
     * @param tuneURIIn
     *            Tune to the media identified by the URI
     * @param frameIn
     *            The frame you want the object to have
     */
    public uveVideoListItem(String name, final URI tuneURIIn, final Rect frameIn) {
        super("VideoListItem", name);
        frame = new Rect(frameIn);
        this.detune = false;
        channel = 0;
        this.tuneURI = tuneURIIn;
        callLetters = null;
    }

    /**
     * Sets the action for showing this object
     * <p>
     * Override, do nothing
     * </p>
     */
    @Override
    public void setShowAnimations(String value) {
    }

    /**
     * Sets the action for hiding this object
     * <p>
     * Override, do nothing
     * </p>
     */
    @Override
    public void setHideAnimations(String value) {
    }

    /**
     * Gets the onBlur uveAction.
     * 
     * The uveAction associated with the onBlur event
     * 
     * @return The action associated with onBlur
     */
    public uveAction getOnBlur() {
        return onBlur;
    }

    /**
     * Sets the onBlur uveAction.
     * 
     * The uveAction associated with the onBlur event
     * 
     * @param value
     *            The action associated with the onBlur event
     */
    public void setOnBlur(uveAction value) {
        onBlur = value;
    }

    /**
     * Gets the onClick uveAction.
     * 
     * The uveAction associated with the onClick event
     * 
     * @return The action associated with the onClick event
     */
    public uveAction getOnClick() {
        return onClick;
    }

    /**
     * Sets the onClick uveAction.
     * 
     * The uveAction associated with the onClick event
     * 
     * @param value
     *            The action associated with the onClick event
     */
    public void setOnClick(uveAction value) {
        onClick = value;
    }

    /**
     * Gets the onFocus uveAction.
     * 
     * The uveAction associated with the onFocus event
     * 
     * @return The action associated with the onFocus event
     */
    public uveAction getOnFocus() {
        return onFocus;
    }

    /**
     * Sets the onFocus uveAction.
     * 
     * The uveAction associated with the onFocus event
     * 
     * @param value
     *            The action associated with the onFocus event
     */
    public void setOnFocus(uveAction value) {
        onFocus = value;
    }

    /**
     * Gets the key value pair hash map
     * 
     * The onKey hash map associated with this object
     * 
     * @return The key value pair hash map
     */
    public HashMap<String, uveAction> getOnKey() {
        return onKey;
    }

    /**
     * Sets the key value pair hash map
     * 
     * The onKey hash map associated with this object
     * 
     * @param value
     *            The key value pair hash map
     */
    public void setOnKey(HashMap<String, uveAction> value) {
        onKey = value;
    }

    /**
     * Gets the name of the next object, down.
     * 
     * The name of the next down
     * 
     * @return The name of the down object
     */
    public String getNextDown() {
        return nextDown;
    }

    /**
     * Sets the name of the next object, down.
     * 
     * The name of the next down
     * 
     * @param value
     *            The name of the down object
     */
    public void setNextDown(String value) {
        nextDown = value;
    }

    /**
     * Gets the name of the next object, left.
     * 
     * The name of the next left object
     * 
     * @return The name of the left object
     */
    public String getNextLeft() {
        return nextLeft;
    }

    /**
     * Sets the name of the next object, left.
     * 
     * The name of the next left object
     * 
     * @param value
     *            The name of the left object
     */
    public void setNextLeft(String value) {
        nextLeft = value;
    }

    /**
     * Gets the name of the next object, right.
     * 
     * The name of the next right object
     * 
     * @return The name of the right object
     */
    public String getNextRight() {
        return nextRight;
    }

    /**
     * Sets the name of the next object, right.
     * 
     * The name of the next right object
     * 
     * @param value
     *            The name of the right object
     */
    public void setNextRight(String value) {
        nextRight = value;
    }

    /**
     * Gets the name of the next object, up.
     * 
     * The name of the next up object
     * 
     * @return The name of the up object
     */
    public String getNextUp() {
        return nextUp;
    }

    /**
     * Sets the name of the next object, up.
     * 
     * The name of the next up object
     * 
     * @param value
     *            The name of the up object
     */
    public void setNextUp(String value) {
        nextUp = value;
    }

    /**
     * Gets the URI of the image associated with the focusGlow. Will be used as the glow image of gadget when this gadget
     * has focus
     * 
     * @return The URI of the image associated with the focusGlow
     */
    public URI getFocusGlowImage() {
        return focusGlowImage;
    }

    /**
     * Sets the URI of the image associated with the focusGlow. Used as the glow image of gadget when this gadget has
     * focus
     * 
     * @param value
     *            The URI of the image associated with the focusGlow
     */
    public void setFocusGlowImage(URI value) {
        focusGlowImage = value;
    }

    /**
     * Gets the color of the glow that the object will show when it is focused
     * 
     * @return The color of the focused glow
     */
    public Integer getFocusGlowColor() {
        return focusGlowColor;
    }

    /**
     * Sets the color of the glow that the object will show when it is focused
     * 
     * @param value
     *            The color of the focused glow
     */
    public void setFocusGlowColor(Integer value) {
        focusGlowColor = value;
    }

    /**
     * Gets the URI of the image associated with the pressed animation.
     * 
     * @return The URI of the image associated with the pressed animation.
     */
    public URI getPressedImage() {
        return pressedImage;
    }

    /**
     * Sets the URI of the image associated with the pressed animation.
     * 
     * @param value
     *            The URI of the image associated with the pressed animation.
     */
    public void setPressedImage(URI value) {
        pressedImage = value;
    }

    /**
     * The color to be used as the background of gadget when a press is being performed.
     * 
     * @return The color to be used as the background of gadget when a press is being performed.
     */
    public Integer getPressedColor() {
        return pressedColor;
    }

    /**
     * The color to be used as the background of gadget when a press is being performed.
     * 
     * @param value
     *            The color to be used as the background of gadget when a press is being performed.
     */
    public void setPressedColor(Integer value) {
        pressedColor = value;
    }

    /**
     * Gets the URI of the image used as the background for the object when it gains focus
     * 
     * @return The URI of the image used as the background for the object when it gains focus
     */
    public URI getFocusBackgroundImage() {
        return focusBackgroundImage;
    }

    /**
     * Sets the URI of the image used as the background for the object when it gains focus
     * 
     * @param value
     *            The URI of the image used as the background for the object when it gains focus
     */
    public void setFocusBackgroundImage(URI value) {
        focusBackgroundImage = value;
    }

    /**
     * Provides the indexed color value to be used as the background fill for the gadget when in the highlighted or focused
     * state. Can be used in conjunction with focusBackgroundImage to provide an alpha channel for the image.
     * 
     * @return The color value to be used as the background fill for the gadget when in the highlighted or focused state
     */
    public Integer getFocusBackgroundColor() {
        return focusBackgroundColor;
    }

    /**
     * Provides the indexed color value to be used as the background fill for the gadget when in the highlighted or focused
     * state. Can be used in conjunction with focusBackgroundImage to provide an alpha channel for the image.
     * 
     * @param value
     *            The color value to be used as the background fill for the gadget when in the highlighted or focused state
     */
    public void setFocusBackgroundColor(Integer value) {
        focusBackgroundColor = value;
    }

    /**
     * Provides the indexed color value to be applied to the Gadget and any child Gadget 's as the foreground when the object is
     * in the highlighted or focused state.
     * 
     * @return The color value to be applied to the Gadget and any child Gadget 's as the foreground
     */
    public Integer getFocusForegroundColor() {
        return focusForegroundColor;
    }

    /**
     * Provides the indexed color value to be applied to the Gadget and any child Gadget 's as the foreground when the object is
     * in the highlighted or focused state.
     * 
     * @param value
     *            The color value to be applied to the Gadget and any child Gadget 's as the foreground
     */
    public void setFocusForegroundColor(Integer value) {
        focusForegroundColor = value;
    }

    /**
     * A URI pointing to the HREF value to use for the onClick action. Its usage is similar to how it is used in HTML.
     * 
     * @return A URI pointing to the HREF value to use for the onClick action.
     */
    public URI getHref() {
        return href;
    }

    /**
     * A URI pointing to the HREF value to use for the onClick action. Its usage is similar to how it is used in HTML.
     * 
     * @param value
     *            A URI pointing to the HREF value to use for the onClick action.
     */
    public void setHref(URI value) {
        href = value;
    }

    /**
     * Gets or sets the vertical alignment. Determines how the gadget 's content is vertically aligned.
     * 
     * @return The type of vertical alignment that gadget uses.
     */
    public uveVerticalAlignmentType getVerticalAlignment() {
        return verticalAlignment;
    }

    /**
     * Gets or sets the vertical alignment. Determines how the gadget 's content is vertically aligned.
     * 
     * @param value
     *            The type of vertical alignment to set
     */
    public void setVerticalAlignment(uveVerticalAlignmentType value) {
        verticalAlignmentSet = true;
        verticalAlignment = value;
    }

    /**
     * Gets the rectangle specifying the region within the bounds of the root canvas where media playback will occur
     * 
     * @return The rectangle specifying the region within the bounds of the root canvas where media playback will occur
     */
    public Rect getVideoFrame() {
        return videoFrame;
    }

    /**
     * Sets the rectangle specifying the region within the bounds of the root canvas where media playback will occur
     * 
     * @param value
     *            The rectangle where media playback will occur
     */
    public void setVideoFrame(Rect value) {
        videoFrame = value;
    }

    /**
     * Gets whether the system should be detuned from the broadcast A/V.
     * 
     * @return True if the system should be detuned from the broadcast A/V.
     * 
     */
    public boolean getDetune() {
        return detune;
    }

    /**
     * Sets whether the system should be detuned from the broadcast A/V.
     * 
     * @param value
     *            Whether the system should be detuned from the broadcast A/V.
     * 
     */
    public void setDetune(final boolean value) {
        detune = value;
        if (detune) {
            callLetters = null;
            tuneURI = null;
            channel = 0;
            channelSet = false;
        }
    }

    /**
     * Gets the tuner channel which the resource will use when the Gadget 's 'data' attribute is not set.
     * 
     * @return The tuner channel which the resource will use when the Gadget 's 'data' attribute is not set.
     * 
     */
    public int getChannel() {
        return channel;
    }

    /**
     * Sets the tuner channel which the resource will use when the Gadget 's 'data' attribute is not set. The channel must be
     * either -1 or two or greater. If an invalid channel is set, this request will be silently ignored.
     * 
     * @param value
     *            The tuner channel which the resource will use when the Gadget 's 'data' attribute is not set.
     * 
     */
    public void setChannel(final int value) {
        if (value >= 2 || value == -1) {
            callLetters = null;
            tuneURI = null;
            this.channel = value;
            channelSet = true;
            detune = false;
        }
    }

    /**
     * Gets the callLetters of the channel to be tuned.
     * 
     * @return the callLetters of the channel to be tuned.
     * 
     */
    public String getCallLetters() {
        return callLetters;
    }

    /**
     * Sets the callLetters of the channel to be tuned. Setting this value to null will cause the request to be silently ignored.
     * 
     * @param value
     *            The callLetters of the channel to be tuned.
     * 
     */
    public void setCallLetters(final String value) {
        if (value != null) {
            callLetters = value;
            tuneURI = null;
            channel = 0;
            channelSet = false;
            detune = false;
        }
    }

    /**
     * Gets the URI of the media to be tuned.
     * 
     * @return the URI of the media to be tuned.
     * 
     */
    public URI getTuneURI() {
        return tuneURI;
    }

    /**
     * Sets the URI of the media to be tuned. Setting this value to null will cause the request to be silently ignored.
     * 
     * @param value
     *            The URI of the media to be tuned.
     * 
     */
    public void setTuneURI(final URI value) {
        if (value != null) {
            callLetters = null;
            tuneURI = value;
            channel = 0;
            channelSet = false;
            detune = false;
        }
    }

    /**
     * Prompts the uveGadget to move itself into its final state prior to being displayed.
     */
    @Override
    void prepareNode() {
        this.translateOnBlur(onBlur);
        this.translateOnClick(onClick);
        this.translateOnFocus(onFocus);
        this.translateOnKey(onKey);
        this.translateNextDown(nextDown);
        this.translateNextLeft(nextLeft);
        this.translateNextRight(nextRight);
        this.translateNextUp(nextUp);
        this.translateFocusBackgroundColorOrImage(focusBackgroundColor, focusBackgroundImage);
        this.translateFocusForegroundColor(focusForegroundColor);
        this.translateFocusGlowColorOrImage(focusGlowColor, focusGlowImage);
        this.translateVideoListItemFocusPressedColorOrImage(pressedColor, pressedImage);
        this.translateFocusBackgroundColorOrImage(focusBackgroundColor, focusBackgroundImage);
        this.translateFocusForegroundColor(focusForegroundColor);
        // Video
        this.translateDetune(detune);
        if (channelSet) {
            this.translateChannel(channel);
        }
        this.translateCallLetters(callLetters);
        this.translateTuneURI(tuneURI);

        this.translateHREF(href);
        if (verticalAlignmentSet) {
            translateVerticalAlignment(verticalAlignment);
        }
        this.translateVideoFrame(videoFrame);

        super.prepareNode();
    }

}
