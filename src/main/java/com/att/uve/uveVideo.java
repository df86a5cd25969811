package com.att.uve;

import android.graphics.Rect;

import java.net.URI;

/**
 * Creates a uveVideo object that displays informational video to the user.
 */
public final class uveVideo extends uveGadget {

    /** The uveAction associated with the onMediaEnd event */
    private uveAction onMediaEnd;

    /** The uveAction associated with the onMediaError event */
    private uveAction onMediaError;

    /** The uveAction associated with the onMediaItemEnd event */
    private uveAction onMediaItemEnd;

    /**
     * The uveAction associated with the onMediaPlay event
     */
    private uveAction onMediaPlay;

    /** The uveAction associated with the onMediaStart event */
    private uveAction onMediaStart;

    /** The uveAction associated with the onMediaStop event */
    private uveAction onMediaStop;

    /** The uveAction associated with the onMediaClipBegin event */
    private uveAction onMediaClipBegin;

    /** The uveAction associated with the onMediaClipEnd event */
    private uveAction onMediaClipEnd;

    /**
     * Specifies whether or not a busy indicator should be shown in addition to the Loading message on the media canvas.
     */
    private boolean showBusyIndicator = true;

    /**
     * Determines whether media editing capabilities will be available from its bounding area to the rest region.
     */
    private boolean pictureInPicture = false;

    /**
     * Specifies the tuner channel which the resource will use when the Gadget 's 'data' attribute is not set. The channel value
     * must be either -1 or two or greater.
     */
    private int channel;

    /** Specifies the callLetters of the channel to be tuned. */
    private String callLetters;

    /** Specifies the URI of the media to be tuned. */
    private URI tuneURI;

    /**
     * Specifies whether the system should be detuned from the broadcast A/V.
     */
    private boolean detune = false;

    private boolean pictureInPictureSet = false;

    private boolean channelSet = false;

    /**
     * Initializes a new uveVideo object with the name uveVideo
     * 
     * 
     */
    public uveVideo() {
        super("Video");
    }

    public uveVideo(String name) {
        super("Video", name);
    }

    /**
     * Initializes a new uveVideo object with the name of name, the channel of channel, and the frame of frame
     * 
     * 
     * 
     * @param channelIn
     *            Specifies the tuner channel which the resource will use when the Gadget 's 'data' attribute is not set. The
     *            channel value must be either -1 or two or greater.
     * @param frameIn
     *            The frame you want the video to be displayed in.
     */
    public uveVideo(String name, final int channelIn, final Rect frameIn) {
        super("Video", name);
        frame = new Rect(frameIn);
        this.channel = channelIn;
        this.channelSet = true;
        tuneURI = null;
        callLetters = null;
    }

    /**
     * Initializes a new uveVideo object with the name of name, the callLetters of callLetters, and the frame of frame
     * 
     * 
     * 
     * @param callLettersIn
     *            Specifies the callLetters of the channel to be tuned.
     * 
     * @param frameIn
     *            The frame you want the video to be displayed in.
     */
    public uveVideo(String name, final String callLettersIn, final Rect frameIn) {
        super("Video", name);
        frame = new Rect(frameIn);
        channel = 0;
        tuneURI = null;
        callLetters = callLettersIn;
    }

    /**
     * Initializes a new uveVideo object with the name of name, the tuneURI of tuneURI, and the frame of frame
     * 
     * 
     * @param tuneURIIn
     *            Tune to the media identified by the URI.
     * 
     * @param frameIn
     *            The frame you want the video to be displayed in.
     */
    public uveVideo(String name, final URI tuneURIIn, final Rect frameIn) {
        super("Video", name);
        frame = new Rect(frameIn);
        channel = 0;
        tuneURI = tuneURIIn;
        callLetters = null;
    }

    /**
     * Get the onMediaEnd {@link uveAction}.
     * 
     * @return The onMediaEnd {@link uveAction}.
     * 
     */
    public final uveAction getOnMediaEnd() {
        return onMediaEnd;
    }

    /**
     * Set the onMediaEnd {@link uveAction}.
     * 
     * @param value
     *            The onMediaEnd {@link uveAction}.
     * 
     */
    public final void setOnMediaEnd(final uveAction value) {
        onMediaEnd = value;
    }

    /**
     * Get the onMediaError {@link uveAction}.
     * 
     * @return The onMediaError {@link uveAction}.
     * 
     */
    public final uveAction getOnMediaError() {
        return onMediaError;
    }

    /**
     * Set the onMediaError {@link uveAction}.
     * 
     * @param value
     *            The onMediaError {@link uveAction}.
     * 
     */
    public final void setOnMediaError(final uveAction value) {
        onMediaError = value;
    }

    /**
     * Get the onMediaItemEnd {@link uveAction}.
     * 
     * @return The onMediaItemEnd {@link uveAction}.
     * 
     */
    public final uveAction getOnMediaItemEnd() {
        return onMediaItemEnd;
    }

    /**
     * Set the onMediaItemEnd {@link uveAction}.
     * 
     * @param value
     *            The onMediaItemEnd {@link uveAction}.
     * 
     */
    public final void setOnMediaItemEnd(final uveAction value) {
        onMediaItemEnd = value;
    }

    /**
     * Get the onMediaPlay {@link uveAction}.
     * 
     * @return The onMediaPlay {@link uveAction}.
     * 
     */
    public final uveAction getOnMediaPlay() {
        return onMediaPlay;
    }

    /**
     * Set the onMediaPlay {@link uveAction}.
     * 
     * @param value
     *            The onMediaPlay {@link uveAction}.
     * 
     */
    public final void setOnMediaPlay(final uveAction value) {
        onMediaPlay = value;
    }

    /**
     * Get the onMediaStart {@link uveAction}.
     * 
     * @return The onMediaStart {@link uveAction}.
     * 
     */
    public final uveAction getOnMediaStart() {
        return onMediaStart;
    }

    /**
     * Set the onMediaStart {@link uveAction}.
     * 
     * @param value
     *            The onMediaStart {@link uveAction}.
     * 
     */
    public final void setOnMediaStart(final uveAction value) {
        onMediaStart = value;
    }

    /**
     * Get the onMediaStop {@link uveAction}.
     * 
     * @return The onMediaStop {@link uveAction}.
     * 
     */
    public final uveAction getOnMediaStop() {
        return onMediaStop;
    }

    /**
     * Set the onMediaStop {@link uveAction}.
     * 
     * @param value
     *            The onMediaStop {@link uveAction}.
     * 
     */
    public final void setOnMediaStop(final uveAction value) {
        onMediaStop = value;
    }

    /**
     * Get the onMediaClipBegin {@link uveAction}.
     * 
     * @return The onMediaClipBegin {@link uveAction}.
     * 
     */
    public final uveAction getOnMediaClipBegin() {
        return onMediaClipBegin;
    }

    /**
     * Set the onMediaClipBegin {@link uveAction}.
     * 
     * @param value
     *            The onMediaClipBegin {@link uveAction}.
     * 
     */
    public final void setOnMediaClipBegin(final uveAction value) {
        onMediaClipBegin = value;
    }

    /**
     * Get the onMediaClipEnd {@link uveAction}.
     * 
     * @return The onMediaClipEnd {@link uveAction}.
     * 
     */
    public final uveAction getOnMediaClipEnd() {
        return onMediaClipEnd;
    }

    /**
     * Set the onMediaClipEnd {@link uveAction}.
     * 
     * @param value
     *            The onMediaClipEnd {@link uveAction}.
     * 
     */
    public final void setOnMediaClipEnd(final uveAction value) {
        onMediaClipEnd = value;
    }

    /**
     * Get whether a busy indicator should be displayed while appropriate.
     * 
     * @return Whether a busy indicator should be displayed while appropriate.
     * 
     */
    public final boolean getShowBusyIndicator() {
        return showBusyIndicator;
    }

    /**
     * Set whether a busy indicator should be displayed while appropriate.
     * 
     * @param value
     *            Whether a busy indicator should be displayed while appropriate.
     * 
     */
    public final void setShowBusyIndicator(final boolean value) {
        showBusyIndicator = value;
    }

    /**
     * Gets whether media editing capabilities will be available from its bounding area to the rest region.
     * 
     * @return Whether media editing capabilities will be available from its bounding area to the rest region.
     * 
     */
    public final boolean getPictureInPicture() {
        return pictureInPicture;
    }

    /**
     * Sets whether media editing capabilities will be available from its bounding area to the rest region.
     * 
     * @param value
     *            Whether media editing capabilities will be available from its bounding area to the rest region.
     * 
     */
    public final void setPictureInPicture(final boolean value) {
        pictureInPictureSet = true;
        pictureInPicture = value;
    }

    /**
     * Gets whether the system should be detuned from the broadcast A/V.
     * 
     * @return Whether the system should be detuned from the broadcast A/V.
     * 
     */
    public final boolean getDetune() {
        return detune;
    }

    /**
     * Sets whether the system should be detuned from the broadcast A/V.
     * 
     * @param value
     *            Whether the system should be detuned from the broadcast A/V.
     * 
     */
    public final void setDetune(final boolean value) {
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
    public final int getChannel() {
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
    public final void setChannel(final int value) {
        if (value >= 2 || value == -1) {
            callLetters = null;
            tuneURI = null;
            channel = value;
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
    public final String getCallLetters() {
        return callLetters;
    }

    /**
     * Sets the callLetters of the channel to be tuned. Setting this value to null will cause the request to be silently ignored.
     * 
     * @param value
     *            The callLetters of the channel to be tuned.
     * 
     */
    public final void setCallLetters(final String value) {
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
    public final URI getTuneURI() {
        return tuneURI;
    }

    /**
     * Sets the URI of the media to be tuned. Setting this value to null will cause the request to be silently ignored.
     * 
     * @param value
     *            The URI of the media to be tuned.
     * 
     */
    public final void setTuneURI(final URI value) {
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
    final void prepareNode() {
        this.translateDetune(detune);
        if (channelSet) {
            this.translateChannel(channel);
        }
        this.translateCallLetters(callLetters);
        this.translateTuneURI(tuneURI);
        this.translateShowBusyIndicator(showBusyIndicator);
        if (pictureInPictureSet) {
            this.translatePictureInPicture(pictureInPicture);
        }
        this.translateOnMediaEnd(onMediaEnd);
        this.translateOnMediaError(onMediaError);
        this.translateOnMediaItemEnd(onMediaItemEnd);
        this.translateOnMediaPlay(onMediaPlay);
        this.translateOnMediaStart(onMediaStart);
        this.translateOnMediaStop(onMediaStop);
        this.translateOnMediaClipBegin(onMediaClipBegin);
        this.translateOnMediaClipEnd(onMediaClipEnd);

        super.prepareNode();
    }
}
