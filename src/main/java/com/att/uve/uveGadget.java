/*
 * Builds the XML description of a screen element by turning its typed properties (frame,
 * visibility, alpha, background, animations, margin, data binding and events) into string
 * attributes and child nodes of the underlying XmlNode. Setters only store values, and nothing is
 * written until prepareNode runs. prepareNode copies the gadget children into childNodes, calls
 * the translate helpers for the base properties and then hands off to XmlNode's own preparation.
 * Subclasses call the other translate helpers for their own properties, and most of them skip
 * values marked unset by null, blank strings or negative numbers. Actions and events share the
 * actionsEvents list, where each event node names the actions it runs, and animation containers
 * are kept in animations.
 */
package com.att.uve;

import android.content.Context;
import android.graphics.Rect;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import java.net.URI;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Base of every gadget type; subclasses give the node type through one of the protected
 * constructors and add their own translate calls.
 */
public abstract class uveGadget extends XmlNode
{
	/**
	 * Order matters here: gadget children are copied into childNodes before any attribute is
	 * written, and super.prepareNode() runs last so it sees every attribute and child set in this
	 * method. Visibility is written only if setVisible was called, so an untouched gadget carries
	 * no visible attribute.
	 */
	@Override void prepareNode()
	{
		childNodes.addAll(gadgetChildNodes);


		translateFrame(frame);

		if (visibleSet)
			translateVisible(visible);

		// Now translate the properties of this gadget
		translateAlpha(alpha);
		translateBackgroundColorOrImage(backgroundColor, backgroundImage);
		translateInAnimations(inAnimations);
		translateShowAnimations(showAnimations);
		translateHideAnimations(hideAnimations);
		translateMargin(margin);

		// A bound list with a local data source and no path is given the path "*" so it takes the
		// combined datasource branch below.
		if ((this instanceof uveBoundList) && (datasource != null) && (datapath == null))
		{
			if (datasource instanceof uveLocalDataSource)
				setDatapath("*");
		}
		// With both source and path set, one combined datasource attribute is written; a path
		// alone becomes a plain datapath attribute; a source without a path writes nothing.
		if (datasource != null && datapath != null)
		{
			translateDatasourceAndDatapath(datasource, datapath);
		}
		else if (datapath != null)
		{
			translateDatapath(datapath);
		}

		super.prepareNode();
	}

	public boolean getIsAnimationImage() { return isAnimationImage; }
	/**
	 * Returns this so the call can be chained with other setup calls.
	 */
	public uveGadget setIsAnimationImage(boolean isImage) 
	{ 
		isAnimationImage = isImage;
		
		return this;
	}
	public Rect getFrame() { return frame; }
	public void setFrame(Rect frame) { this.frame = frame; }
	public boolean getVisible() { return visible; }
	/**
	 * Marks visibility as explicitly set, so prepareNode writes it even when the value is the
	 * default true.
	 */
	public void setVisible(boolean visible) {this.visibleSet = true;  this.visible = visible; }
	public float getAlpha() { return alpha; }
	public void setAlpha(float alpha) { this.alpha = alpha; }
	public Integer getBackgroundColor() {return backgroundColor;}
	public void setBackgroundColor(int backgroundColor) {this.backgroundColor = backgroundColor;}
	public URI getBackgroundImage() {return backgroundImage;}
	public void setBackgroundImage(URI backgroundImage) { this.backgroundImage = backgroundImage;}
	public String getInAnimations() {return inAnimations; }
	public void setInAnimations(String inAnimations) { this.inAnimations = inAnimations; }
	public String getShowAnimations() {return showAnimations; }
	public void setShowAnimations(String showAnimations) { this.showAnimations = showAnimations; }
	public String getHideAnimations() {return hideAnimations; }
	public void setHideAnimations(String hideAnimations) { this.hideAnimations = hideAnimations; }
	public Rect getMargin() { return margin; }
	public void setMargin(Rect margin) { this.margin = margin; }
	public uveDataSource getDatasource() { return datasource; }
	public void setDatasource(uveDataSource datasource) { this.datasource = datasource; }
	public String getDatapath () { return datapath; }
	public void setDatapath (String datapath) { this.datapath = datapath; }

	/**
	 * Private, so every subclass must go through a protected constructor that sets the node type.
	 */
	private uveGadget()
	{
		super("quiet_compilier");
	}
	
	/**
	 * Alpha -1 is the unset marker that translateAlpha skips; a null frame and margin likewise
	 * produce no attributes. The gadget child list starts empty and non-null, which findChildNamed
	 * and removeChildNamed rely on.
	 */
	protected uveGadget(String type)
	{
		super(type);

		alpha = -1.0f;
		frame = null;
		margin = null;

		this.isaGadget = true;
		this.gadgetChildNodes = new ArrayList<uveGadget>();
	}

	/**
	 * Same set-up as the type-only constructor, with the node name passed to XmlNode.
	 */
	protected uveGadget(String gadgetType, String name)
	{
		super(gadgetType, name);

		alpha = -1.0f;
		frame = null;
		margin = null;

		this.isaGadget = true;
		this.gadgetChildNodes = new ArrayList<uveGadget>();
	}

	/**
	 * Same set-up again, with the name and text passed to XmlNode.
	 */
	protected uveGadget(String gadgetType, String name, String text)
	{
		super(gadgetType, name, text);

		alpha = -1.0f;
		frame = null;
		margin = null;

		this.isaGadget = true;
		this.gadgetChildNodes = new ArrayList<uveGadget>();
	}

	/**
	 * Null gadgets are ignored; an added gadget reaches childNodes only when prepareNode runs.
	 */
	protected void addGadget(uveGadget gadget)
	{
		if (gadget == null) return;

		this.gadgetChildNodes.add(gadget);
	}

	/**
	 * Delegates to removeChildNamed, which removes only a direct child of this gadget whose name
	 * matches.
	 */
	protected void removeGadget(String name)
	{
		this.removeChildNamed(name);
	}

	/**
	 * Action containers have their name cleared before they are stored; every action and event
	 * lands in actionsEvents in call order.
	 */
	protected void addAction(uveAction action)
	{
		if (action == null) return;

		if (action instanceof uveActionContainer)
		{
			action.clearName();
		}

		this.actionsEvents.add(action);
	}

	protected void addActionContainer(uveAction action)
	{

	}

	/**
	 * Only nodes of type "Action" are matched; the first with the name is removed, and an unknown
	 * name changes nothing.
	 */
	protected void removeAction(String name)
	{
		if (name == null) return;
		XmlNode removeNode = null;
		if ((removeNode = this.findActionNamed(name)) != null)
			this.actionsEvents.remove(removeNode);
	}

	protected void addAnimationContainer(uveAnimationContainer animationContainer)
	{
		this.animations.add(animationContainer);
	}

	/**
	 * Removes the first animation container with the name; a null or unknown name leaves the list
	 * as it is.
	 */
	protected void removeAnimation(String name)
	{
		XmlNode removeNode = null;
		if ((removeNode = this.findAnimationNamed(name)) == null) return;
		this.animations.remove(removeNode);
	}

	/**
	 * Builds an Event node whose type attribute names the trigger and whose action attribute names
	 * what runs, and stores it with the actions through addAction.
	 */
	protected void addEvent(String eventType, String actionName)
	{
		if (eventType == null || actionName == null) return;

		QuietAction q = new QuietAction("Event");
		q.addAttribute("type", eventType);
		q.addAttribute("action", actionName);

		this.addAction(q);
	}

	/**
	 * Same as the two-argument form, with an added target attribute.
	 */
	protected void addEvent(String eventType, String actionName, String targetName)
	{
		if (eventType == null || actionName == null) return;

		QuietAction q = new QuietAction("Event");
		q.addAttribute("type", eventType);
		q.addAttribute("action", actionName);
		q.addAttribute("target", targetName);

		this.addAction(q);
	}

	/**
	 * Removes only the first event of that type, as found by findEventByType.
	 */
	protected void removeEventByType(String eventType)
	{
		XmlNode removeNode = null;
		if ((removeNode = this.findEventByType(eventType)) == null) return;
		this.actionsEvents.remove(removeNode);
	}

	/**
	 * Linear scan of actionsEvents that passes over events and returns the first Action whose name
	 * is exactly equal, or null.
	 */
	protected XmlNode findActionNamed(String actionName)
	{
		if (actionName == null) return null;

		XmlNode retval = null;

		for (XmlNode s: this.actionsEvents)
		{
			if (s.nodeType.compareTo("Action") == 0)
			{
				if (s.getName().compareTo(actionName) == 0)
				{
					retval = s;
					break;
				}
			}
		}

		return retval;
	}

	/**
	 * Matches on the type attribute of Event nodes, which addEvent always sets; returns the first
	 * match or null.
	 */
	protected XmlNode findEventByType(String eventType)
	{
		if (eventType == null) return null;

		XmlNode retval = null;

		for (XmlNode s: this.actionsEvents)
		{
			if (s.nodeType.compareTo("Event") == 0)
			{
				if (s.attributes.get("type").compareTo(eventType) == 0)
				{
					retval = s;
					break;
				}
			}
		}

		return retval;
	}

	/**
	 * Compares each animation's name exactly and returns the first match, or null when none
	 * matches.
	 */
	protected XmlNode findAnimationNamed(String animationName)
	{
		if (animationName == null) return null;

		XmlNode retval = null;

		for (XmlNode s: this.animations)
		{
			if (s.getName().compareTo(animationName) == 0)
			{
				retval = s;
				break;
			}
		}

		return retval;
	}

	/**
	 * Depth-first search of the gadget tree: each direct child is checked by name, and a child
	 * that doesn't match but has children is searched before its next sibling. The cast to
	 * uveGadget holds because gadgetChildNodes is typed to hold gadgets.
	 */
	protected XmlNode findChildNamed(String childName)
	{
		if (childName == null) return null;

		XmlNode retval = null;

		for (XmlNode s: this.gadgetChildNodes)
		{
			if (s.name.compareTo(childName) == 0)
			{
				retval = s;
				break;
			}
			else
			{
				uveGadget t = (uveGadget)s;
				// A child that has children of its own is searched further; the first match wins
				if (t.gadgetChildNodes != null && t.gadgetChildNodes.size() > 0)
				{
					retval = t.findChildNamed(childName);
					if (retval != null) break;
				}
			}
		}

		return retval;
	}

	/**
	 * The loop stops at the first direct child with the name, and the removal happens after the
	 * loop so the list isn't changed while it is being iterated.
	 */
	protected void removeChildNamed(String childName)
	{
		if (childName == null) return;

		uveGadget removedChild = null;

		for (uveGadget s: this.gadgetChildNodes)
		{
			if (s.name.compareTo(childName) == 0)
			{
				 removedChild = s;
				 break;
			}
			else
			{
				if (s.gadgetChildNodes != null && s.gadgetChildNodes.size() > 0)
					s.findChildNamed(childName);
			}
		}

		if (removedChild != null ) this.gadgetChildNodes.remove(removedChild);
	}

	/**
	 * Maps a font choice to its name through the enum's ordinal, so the order of uveFontType's
	 * constants must match fontNames entry for entry.
	 */
	protected String uveFont(uveFontType fontChoice)
	{
		return fontNames[fontChoice.ordinal()];
	}

	/**
	 * Hook called by translateFlow for horizontal flow; it does nothing here and subclasses can
	 * override it.
	 */
	protected void horizontalFlowArrows()
	{

	}

	/**
	 * Hook called by translateFlow for vertical flow; empty here, open to overriding.
	 */
	protected void verticalFlowArrows()
	{

	}

	protected void translateVisible(boolean visible)
	{
		addAttribute("visible", visible ? "true" : "false");
	}

	/**
	 * -1 means unset and writes nothing. US symbols keep the separator a dot whatever the device
	 * locale, and "#.#" keeps at most one fraction digit with no forced leading zero, so 1.0 gives
	 * "1" and 0.5 gives ".5".
	 */
	protected void translateAlpha(float alpha)
	{
		if (alpha == -1.0) return;

		String formatted = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US)).format(alpha);
		addAttribute("alpha", formatted);
	}

	/**
	 * Pages and flagged nodes get only width and height; other gadgets also get top and left.
	 * Rect(10, 20, 110, 70) gives top 20, left 10, width 100 and height 50.
	 */
	protected void translateFrame(Rect frame)
	{
		if (frame != null)
		{
			if (!(this instanceof uvePage || this.isFlagged() == true))
			{
				addAttribute("top", Integer.toString(frame.top));
				addAttribute("left", Integer.toString(frame.left));
			}

			addAttribute("width", Integer.toString(frame.width()));
			addAttribute("height", Integer.toString(frame.height()));
		}
	}

	/**
	 * An image wins over a colour; the image is written as image(uri) and the colour through
	 * uveARGB. With neither, no background attribute is written.
	 */
	protected void translateBackgroundColorOrImage(Integer backgroundColor, URI backgroundImage)
	{
		if (backgroundImage != null)
			this.addAttribute("background", "image(" + backgroundImage + ")");

		else if (backgroundColor != null)
			this.addAttribute("background", uveARGB(backgroundColor));
	}

	protected void translateFocusBackgroundColorOrImage(Integer focusBackgroundColor, URI focusBackgroundImage)
	{
		if (focusBackgroundImage != null)
			this.addAttribute("focusbackground", "image(" + focusBackgroundImage + ")");
		else if (focusBackgroundColor != null)
			this.addAttribute("focusbackground", uveARGB(focusBackgroundColor));
	}

	protected void translateFocusForegroundColor(Integer focusForegroundColor)
	{
		if (focusForegroundColor != null)
		{
			this.addAttribute("focusforeground", uveARGB(focusForegroundColor));
		}
	}

	protected void translateFocusGlowColorOrImage(Integer color, URI image)
	{
		if (image != null)
			this.addAttribute("focusglow", "image(" + image.toString() + ")");
		else if (color != null)
			this.addAttribute("focusglow", uveARGB(color));
	}

	/**
	 * Writes the same attribute as the video list item helper below, but this form wraps the image
	 * as image(uri), while that one writes the bare URI string.
	 */
	protected void translateButtonFocusPressedColorOrImage(Integer color, URI image)
	{
		if (image != null)
			this.addAttribute("pressed", "image(" + image.toString() + ")");
		else if (color != null)
			this.addAttribute("pressed", uveARGB(color));
	}

	protected void translateVideoListItemFocusPressedColorOrImage(Integer color, URI image)
	{
		if (image != null)
			this.addAttribute("pressed", image.toString());
		else if (color != null)
			this.addAttribute("pressed", uveARGB(color));
	}

	protected void translateFontColor(Integer fontColor)
	{
		if (fontColor != null)
			this.addAttribute("foreground", uveARGB(fontColor));
	}

	protected void translateFont(uveFontType font)
	{
		this.addAttribute("fontstyle", uveFont(font));
	}

	/**
	 * Sets the node's inner text; a null text leaves any existing text in place.
	 */
	protected void translateText(String text)
	{
		if (text != null)
			this.innerText = text;
	}

	/**
	 * Each event helper of this kind writes an Event node naming the action and then stores the
	 * action itself, so the event and the action it refers to sit together in actionsEvents; a
	 * null action writes neither.
	 */
	protected void translateOnBlur(uveAction onBlur)
	{
		if (onBlur != null)
		{
			this.addEvent("onblur", onBlur.getName());
			this.addAction(onBlur);
		}
	}

	protected void translateOnClick(uveAction onClick)
	{
		if (onClick != null)
		{
			this.addEvent("onclick", onClick.getName());
			this.addAction(onClick);
		}
	}

	protected void translateOnFocus(uveAction onFocus)
	{
		if (onFocus != null)
		{
			this.addEvent("onfocus", onFocus.getName());
			this.addAction(onFocus);
		}
	}

	/**
	 * Each entry becomes an event of type "onkey:" followed by the map key, plus its action. Entry
	 * order follows HashMap iteration, so it is not fixed, and every value must be non-null
	 * because its name is read.
	 */
	protected void translateOnKey(HashMap<String, uveAction> onKey)
	{
		if (onKey != null)
		{
			Set<Map.Entry<String,uveAction>> s = onKey.entrySet();

			for (Map.Entry<String, uveAction> entry : s)
			{
				this.addEvent("onkey:" + entry.getKey(), entry.getValue().getName());
				this.addAction(entry.getValue());
			}
		}
	}

	protected void translateImage(URI image)
	{
		if (image != null)
		{
			this.addAttribute("url", image.toString());
		}
	}


	/**
	 * Only positive counts are written; zero or less leaves the attribute out.
	 */
	protected void translateVisibleItemCount(int visibleItemCount)
	{
		if (visibleItemCount > 0)
			this.addAttribute("numvisibleitems", Integer.toString(visibleItemCount));
	}

	/**
	 * Zero is a valid offset here; only negative values are skipped. The same rule holds for
	 * maximum lines and characters below.
	 */
	protected void translateScrollbarOffset(int scrollbarOffset)
	{
		if (scrollbarOffset >= 0)
			this.addAttribute("scrollbaroffset", Integer.toString(scrollbarOffset));
	}

	protected void translateMaximumLines(int maximumLines)
	{
		if (maximumLines >= 0)
			this.addAttribute("maxlines", Integer.toString(maximumLines));
	}

	protected void translateMaximumCharacters(int maximumCharacters)
	{
		if (maximumCharacters >= 0)
			this.addAttribute("maxchars", Integer.toString(maximumCharacters));
	}

	/**
	 * Only true writes anything, and then always tune:-1 in tuneurl.
	 */
	protected void translateDetune(boolean detune)
	{
		if (detune)
			this.addAttribute("tuneurl", "tune:-1");
	}

	/**
	 * Any value from -1 up is written, so -1 gives tune:-1 and lower values are skipped. Video
	 * list items use videotuneurl instead of tuneurl.
	 */
	protected void translateChannel(int channel)
	{
		if (channel >= -1)
		{
			String tuneAttribute = (this instanceof uveVideoListItem) ? "videotuneurl" : "tuneurl";
			this.addAttribute(tuneAttribute, "tune:" + Integer.toString(channel));
		}
	}

	/**
	 * Null or blank call letters write nothing. The trimmed value goes inside brackets and goes
	 * through escapeEncode unless isEscaped says it is already escaped, so " ABC " gives
	 * tune:[ABC] when ABC needs no escaping.
	 */
	protected void translateCallLetters(String callLetters)
	{
		if ((callLetters == null) || (callLetters.trim().length() <= 0)) return;
		String tuneAttribute = (this instanceof uveVideoListItem) ? "videotuneurl" : "tuneurl";
		this.addAttribute(tuneAttribute, "tune:[" + (isEscaped(callLetters) ? callLetters.trim() : escapeEncode(callLetters.trim())) + "]");
	}

	/**
	 * A null URI or one whose string is empty writes nothing.
	 */
	protected void translateTuneURI(URI tuneURI)
	{
		String tuneString;
		if (tuneURI == null) return;
        if ((tuneString=tuneURI.toString()).length() == 0) return;

        // Strings starting with http, tune: or dvr:, in any letter case, are written unchanged;
        // anything else is treated as a path on the device's own web server.
        if (tuneString.regionMatches(true, 0, "http", 0, 4) ||
            tuneString.regionMatches(true, 0, "tune:", 0, 5) ||
            tuneString.regionMatches(true, 0, "dvr:", 0, 4)) {
        } else {
            // Relative paths are served by the local web server on the device's Wi-Fi address
            WifiManager wm = (WifiManager) uveManager.instance.context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wm.getConnectionInfo();
            int ip = wifiInfo.getIpAddress();
            String szIP = Formatter.formatIpAddress(ip);
            StringBuilder sb = new StringBuilder();
            java.util.Formatter formatter = new java.util.Formatter(sb, Locale.US);
            formatter.format("http://%s:"+HostModeWebServer.httpPort+"/%s", szIP, tuneString) ;
            tuneString = sb.toString();
        }
		// Video list items take the result in videotuneurl, and every other gadget takes it in
		// tuneurl.
		String tuneAttribute = (this instanceof uveVideoListItem) ? "videotuneurl" : "tuneurl";
        this.addAttribute(tuneAttribute, tuneString);
	}

	protected void translateShowBusyIndicator(boolean showBusyIndicator)
	{
		this.addAttribute("showbusyindicator", showBusyIndicator ? "true" : "false");
	}

	protected void translatePictureInPicture(boolean pictureInPicture)
	{
		this.addAttribute("ispip", pictureInPicture ? "true" : "false");
	}

	protected void translateOnMediaEnd(uveAction onMediaEnd)
	{
		if (onMediaEnd != null)
		{
			this.addEvent("onmediaend", onMediaEnd.getName());
			this.addAction(onMediaEnd);
		}
	}

	protected void translateOnMediaError(uveAction onMediaError)
	{
		if (onMediaError != null)
		{
			this.addEvent("onmediaerror", onMediaError.getName());
			this.addAction(onMediaError);
		}
	}

	protected void translateOnMediaItemEnd(uveAction onMediaItemEnd)
	{
		if (onMediaItemEnd != null)
		{
			this.addEvent("onmediaitemend", onMediaItemEnd.getName());
			this.addAction(onMediaItemEnd);
		}
	}

	protected void translateOnMediaPlay(uveAction onMediaPlay)
	{
		if (onMediaPlay != null)
		{
			this.addEvent("onmediaplay", onMediaPlay.getName());
			this.addAction(onMediaPlay);
		}
	}

	protected void translateOnMediaStart(uveAction onMediaStart)
	{
		if (onMediaStart != null)
		{
			this.addEvent("onmediastart", onMediaStart.getName());
			this.addAction(onMediaStart);
		}
	}

	protected void translateOnMediaStop(uveAction onMediaStop)
	{
		if (onMediaStop != null)
		{
			this.addEvent("onmediastop", onMediaStop.getName());
			this.addAction(onMediaStop);
		}
	}

	protected void translateOnMediaClipBegin(uveAction onMediaClipBegin)
	{
		if (onMediaClipBegin != null)
		{
			this.addEvent("onmediaclipbegin", onMediaClipBegin.getName());
			this.addAction(onMediaClipBegin);
		}
	}

	protected void translateOnMediaClipEnd(uveAction onMediaClipEnd)
	{
		if (onMediaClipEnd != null)
		{
			this.addEvent("onmediaclipend", onMediaClipEnd.getName());
			this.addAction(onMediaClipEnd);
		}
	}

	/**
	 * Writes at most one onenter event whose action attribute is a space-separated list of names.
	 * For example, a page with only useTimeout and an onEnter named Go gets
	 * "KeepAliveTimeout06072012 Go".
	 */
	protected void translateOnEnter(uveAction onEnter)
	{
		// For pages, the fixed keep-alive action name and then the fixed screensaver action name
		// are put in front of onEnter's name, separated by spaces, according to useTimeout() and
		// disableScreensaver(). With no onEnter, only the fixed names are written. A page with
		// neither flag, or any other gadget, with no onEnter gets no onenter event.
		if (onEnter != null || (this instanceof uvePage) && (((uvePage) this).useTimeout() || ((uvePage)this).disableScreensaver()))
		{
			if (onEnter == null && (this instanceof uvePage) && !((uvePage)this).useTimeout() && ((uvePage)this).disableScreensaver())
			{
				this.addEvent("onenter", "ScreensaverResetAction09272012");
			}
			else if (onEnter == null && (this instanceof uvePage) && (((uvePage) this).useTimeout()) && !((uvePage)this).disableScreensaver())
			{
				this.addEvent("onenter", "KeepAliveTimeout06072012");
			}
			else if (onEnter == null && (this instanceof uvePage) && (((uvePage) this).useTimeout()) && ((uvePage)this).disableScreensaver())
			{
				this.addEvent("onenter", "KeepAliveTimeout06072012 ScreensaverResetAction09272012");
			}
			else if (!(this instanceof uvePage) || (((uvePage)this).useTimeout()) || ((uvePage)this).disableScreensaver())
			{
				if ((this instanceof uvePage) && !((uvePage) this).useTimeout() && ((uvePage)this).disableScreensaver())
				{
					this.addEvent("onenter", "ScreensaverResetAction09272012 " + onEnter.getName());
				}
				else if ((this instanceof uvePage) && ((uvePage) this).useTimeout() && !((uvePage)this).disableScreensaver())
				{
					this.addEvent("onenter", "KeepAliveTimeout06072012 " + onEnter.getName());
				}
				else if ((this instanceof uvePage) && ((uvePage) this).useTimeout() && ((uvePage)this).disableScreensaver())
				{
					this.addEvent("onenter", "KeepAliveTimeout06072012 ScreensaverResetAction09272012 " + onEnter.getName());

				}
				else
				{
					this.addEvent("onenter", onEnter.getName());
				}
			}
			else
			{
				this.addEvent("onenter", onEnter.getName());
			}
		}

			// addAction returns at once on null, so with no onEnter only the event, if any, is
			// stored.
			this.addAction(onEnter);
	}

	protected void translateOnLeave(uveAction onLeave)
	{
		if (onLeave != null)
		{
			this.addEvent("onleave", onLeave.getName());
			this.addAction(onLeave);
		}
	}

	protected void translateOnSleep(uveAction onSleep)
	{
		if (onSleep != null)
		{
			this.addEvent("onsleep", onSleep.getName());
			this.addAction(onSleep);
		}
	}

	protected void transalteOnReturn(uveAction onReturn)
	{
		if (onReturn != null)
		{
			this.addEvent("onreturn", onReturn.getName());
			this.addAction(onReturn);
		}
	}

	/**
	 * Pages always get an onerror event with the fixed compound action name first and a fixed
	 * target, and a given action's name follows after a space. Other gadgets get the event only
	 * when onError is given, with no target.
	 */
	protected void translateOnError(uveAction onError)
	{
		if (onError == null && this instanceof uvePage)
		{
			this.addEvent("onerror", "CompoundAction106072012", "KeepAliveDS06072012");
		}
		else if (onError != null && this instanceof uvePage)
		{
			this.addEvent("onerror", "CompoundAction106072012 " + onError.getName(), "KeepAliveDS06072012");
		}
		else if (onError != null && !(this instanceof uvePage))
		{
			this.addEvent("onerror", onError.getName());

		}

		if (onError != null)
			this.addAction(onError);

	}

	/**
	 * Same pattern as translateOnError: pages always get onready with the fixed keep-alive action
	 * and target, and a given action is appended. An onReady named Load on a page gives
	 * "KeepAliveTimeout06072012 Load".
	 */
	protected void translateOnReady(uveAction onReady)
	{
		if (onReady == null && this instanceof uvePage)
		{
			this.addEvent("onready", "KeepAliveTimeout06072012", "KeepAliveDS06072012");
		}
		else if (onReady != null && this instanceof uvePage)
		{
			this.addEvent("onready", "KeepAliveTimeout06072012 " + onReady.getName(), "KeepAliveDS06072012");
		}
		else if (onReady != null && !(this instanceof uvePage))
		{
			this.addEvent("onready", onReady.getName());
		}

		if (onReady != null)
			this.addAction(onReady);
	}

	protected void translateAlwaysShowCounter(boolean alwaysShowCounter)
	{
		addAttribute("alwaysshowcounter", alwaysShowCounter ? "true" : "false");
	}

	protected void translateArrowHorizontalOffset(int arrowHorizontalOffset)
	{
		if (arrowHorizontalOffset < 0) return;
		addAttribute("arrowhoffset", Integer.toString(arrowHorizontalOffset));
	}

	protected void translateArrowVerticalOffset(int arrowVerticalOffset)
	{
		if (arrowVerticalOffset < 0) return;
		addAttribute("arrowvoffset", Integer.toString(arrowVerticalOffset));
	}

	/**
	 * NONE writes only the attribute; the two directions also call their arrow hooks. A null flow
	 * throws NullPointerException at the switch.
	 */
	protected void translateFlow(uveFlowType flow)
	{

		switch (flow)
		{
			case NONE:
				this.addAttribute("autoflow", "none");
				break;
			case VERTICAL:
				this.addAttribute("autoflow", "vertical");
				this.verticalFlowArrows();
				break;
			case HORIZONTAL:
				this.addAttribute("autoflow", "horizontal");
				this.horizontalFlowArrows();
				break;
		}
	}

	/**
	 * Null or blank names are skipped; a non-blank name is written untrimmed.
	 */
	protected void translateFocusAnimation(String focusAnimation)
	{
		if (focusAnimation == null) return;
		if (focusAnimation.trim().length() == 0) return;

		addAttribute("focusanimation", focusAnimation);
	}

	protected void translateInitialStartIndex(int initialStartIndex)
	{
		if (initialStartIndex < 0) return;

		addAttribute("initialstartindex", Integer.toString(initialStartIndex));
	}

	protected void translateListCounterName(String listCounterName)
	{
		if (listCounterName == null) return;
		if (listCounterName.trim().length() == 0) return;

		addAttribute("listcounterid", listCounterName);
	}

	protected void translatePrefetchAmount(int prefetchAmount)
	{
		if (prefetchAmount <= 0) return;

		addAttribute("prefetchamount", Integer.toString(prefetchAmount));
	}

	/**
	 * Each template's name is looked up in the whole gadget tree through findChildNamed, and a
	 * match throws before that template is added; templates added earlier in the loop stay in
	 * childNodes.
	 */
	protected void translateListItemTemplates(ArrayList<uveListItemTemplate> listItemTemplates) throws Exception
	{
		if (listItemTemplates == null) return;
		if (listItemTemplates.size() <= 0) return;

		for (uveListItemTemplate t: listItemTemplates)
		{
			if (this.findChildNamed(t.getName()) != null)
			{
				throw new Exception("Duplicate listItemTemplate names found.");
			}

			this.childNodes.add(t);
		}
	}

	protected void translateNextDown(String nextDown)
	{
		if (nextDown == null) return;
		if (nextDown.trim().length() == 0) return;

		addAttribute("nextdown", nextDown);
	}

	protected void translateNextLeft(String nextLeft)
	{
		if (nextLeft == null) return;
		if (nextLeft.trim().length() == 0) return;

		addAttribute("nextleft", nextLeft);
	}

	protected void translateNextRight(String nextRight)
	{
		if (nextRight == null) return;
		if (nextRight.trim().length() == 0) return;

		addAttribute("nextright", nextRight);
	}

	protected void translateNextUp(String nextUp)
	{
		if (nextUp == null) return;
		if (nextUp.trim().length() == 0) return;

		addAttribute("nextup", nextUp);
	}

	/**
	 * The URI text goes through IpAddrAndPortHelper.restrictUrl, and that result is written as
	 * href.
	 */
	protected void translateHREF(URI href)
	{
		if (href == null) return;

		addAttribute("href", IpAddrAndPortHelper.restrictUrl(href.toString()));
	}

	protected void translateAutoLoad(boolean autoLoad)
	{
		addAttribute("autoload", autoLoad ? "true" : "false");
	}

	protected void translateURI(URI uri)
	{
		if (uri == null) return;

		addAttribute("uri", uri.toString());
	}

	protected void translateAutoPurge(boolean autoPurge)
	{
		addAttribute("autopurge", autoPurge ? "true" : "false");
	}

	/**
	 * true selects GET and false selects POST.
	 */
	protected void translateRequestMethod(boolean requestMethod)
	{
		if (requestMethod)
			addAttribute("requestmethod", "GET");
		else
			addAttribute("requestmethod", "POST");
	}

	/**
	 * Entries are trimmed, blank ones dropped and duplicates merged by the set, then joined by
	 * single spaces, so {" a", "a ", ""} gives "a". The output order follows HashSet iteration and
	 * is not fixed.
	 */
	protected void translateRequestData(HashSet<String> requestData)
	{
		if (requestData == null) return;
		if (requestData.size() == 0) return;
		Set<String> temp = new HashSet<String>();

		String trimmed;

		for (String s: requestData)
		{
			trimmed = s.trim();
			if (trimmed.length() > 0) temp.add(trimmed);
		}

		StringBuilder sb = new StringBuilder();
		for (String fs: temp)
		{
			sb.append(fs);
			sb.append(" ");
		}

		addAttribute("requestdata", sb.toString().trim());
	}

	protected void translateInAnimations(String inAnimations)
	{
		if (inAnimations == null) return;
		this.addAttribute("inanimations", inAnimations);
	}

	protected void translateHideAnimations(String hideAnimations)
	{
		if (hideAnimations == null) return;
		this.addAttribute("hideanimations", hideAnimations);
	}

	protected void translateShowAnimations(String showAnimations)
	{
		if (showAnimations == null) return;

		this.addAttribute("showanimations", showAnimations);
	}

	/**
	 * Written as rect(left,top,width,height) with width and height made positive, so Rect(5, 5,
	 * 15, 25) gives rect(5,5,10,20).
	 */
	protected void translateMargin(Rect margin)
	{
		if (margin != null)
		{
			String str = "rect(" + Integer.toString(margin.left) + "," + Integer.toString(margin.top) + "," + Integer.toString(Math.abs(margin.width())) + "," + Integer.toString(Math.abs(margin.height())) + ")";

			this.addAttribute("margin", str);
		}
	}

	/**
	 * Source name and path go into one binding expression: a source named feed with path items
	 * gives {Binding Source=feed,Path=items}.
	 */
	protected void translateDatasourceAndDatapath(uveDataSource datasource, String datapath)
	{
		if (datasource == null) return;

        addAttribute("datasource", "{Binding Source=" + datasource.getName() + ",Path=" + datapath + "}");
	}

	protected void translateDatapath(String datapath)
	{
		if (datapath == null) return;
		addAttribute("datapath", datapath);
	}

	/**
	 * Same rect(left,top,width,height) layout as the margin, under the croparea attribute.
	 */
	protected void translateCropArea(Rect cropArea)
	{
		if (cropArea != null)
		{
			String str = "rect(" + Integer.toString(cropArea.left) + "," + Integer.toString(cropArea.top) + "," + Integer.toString(Math.abs(cropArea.width())) + "," + Integer.toString(Math.abs(cropArea.height())) + ")";

			this.addAttribute("croparea", str);
		}
	}

	/**
	 * Written for any value, including zero and negatives, under the attribute name celCount.
	 */
	protected void translateCellCount(int cellCount)
	{
		addAttribute("celCount", Integer.toString(cellCount));
	}

	protected void translateCellSpeed(float cellSpeed)
	{
		addAttribute("celSpeed", Float.toString(cellSpeed));
	}

	protected void translateKeepAspectRatio(boolean keepAspectRatio)
	{
		addAttribute("keepaspectratio", keepAspectRatio ? "true" : "false");
	}

	protected void translateUseCache(boolean useCache)
	{
		addAttribute("usecache", useCache ? "true" : "false");
	}

	protected void translateTemplateName(String templateName)
	{
		if (templateName == null) return;

		if (templateName.trim().length() == 0) return;

		addAttribute("TemplateName", templateName);
	}

	protected void translateValuePath(String valuePath)
	{
		if (valuePath == null) return;

		if (valuePath.trim().length() == 0) return;

		addAttribute("valuepath", valuePath);
	}

	protected void translateClipChildControls(boolean clipChildControls)
	{
		addAttribute("clipchildren", clipChildControls ? "true" : "false");
	}

	protected void translateDelayLoadChildren(boolean delayLoadChildren)
	{
		addAttribute("delayloadchildren", delayLoadChildren ? "true" : "false");
	}

	/**
	 * Panels go straight into childNodes in list order; a null list adds nothing.
	 */
	protected void translateSubPanels(ArrayList<uvePanel> subPanels)
	{
		if (subPanels == null) return;

		for (uvePanel panel: subPanels)
			this.childNodes.add(panel);
	}

	protected void translateClipText(boolean clipText)
	{
		addAttribute("clipchildren", clipText ? "true" : "false");
	}

	protected void translateEllipsis(boolean ellipsis)
	{
		// Uses allowed and disallowed rather than true and false.
		addAttribute("ellipsis", ellipsis ? "allowed" : "disallowed");
	}

	protected void translateLeading(int leading)
	{
		if (leading < 0) return;
		addAttribute("leading", Integer.toString(leading));
	}

	protected void translateWrap(boolean wrap)
	{
		addAttribute("wrap", wrap ? "true" : "false");
	}

	protected void translatePadding(Rect padding)
	{
		if (padding == null) return;

		String str = "rect(" + Integer.toString(padding.left) + "," + Integer.toString(padding.top) + "," + Integer.toString(Math.abs(padding.width())) + "," + Integer.toString(Math.abs(padding.height())) + ")";

		this.addAttribute("padding", str);
	}

	/**
	 * A null justification throws NullPointerException at the switch.
	 */
	protected void translateJustification(uveJustificationType justification)
	{
		switch (justification)
		{
			case LEFT:
				addAttribute("justification", "left");
				break;
			case CENTER:
				addAttribute("justification", "center");
				break;
			case RIGHT:
				addAttribute("justification", "right");
				break;
		}
	}

	/**
	 * Vertical alignment is written under the layout attribute; a null value throws at the switch.
	 */
	protected void translateVerticalAlignment(uveVerticalAlignmentType verticalAlignment)
	{
		switch (verticalAlignment)
		{
			case BOTTOM:
				addAttribute("layout", "bottom");
				break;
			case CENTER:
				addAttribute("layout", "center");
				break;
			case TOP:
				addAttribute("layout", "top");
				break;
		}
	}

	/**
	 * Unlike translateFrame, all four values are written for every gadget type, with width and
	 * height made positive.
	 */
	protected void translateVideoFrame(Rect videoFrame)
	{
		if (videoFrame == null) return;
		addAttribute("videotop", Integer.toString(videoFrame.top));
		addAttribute("videoleft", Integer.toString(videoFrame.left));
		addAttribute("videowidth", Integer.toString(Math.abs(videoFrame.width())));
		addAttribute("videoheight", Integer.toString(Math.abs(videoFrame.height())));
	}

	protected URI backgroundImage;
	/**
	 * Boxed so that null can mean no colour was set.
	 */
	protected Integer backgroundColor;
	protected String datapath;
	protected uveDataSource datasource;;
	protected String inAnimations;
	protected String showAnimations;
	protected String hideAnimations;
	/**
	 * -1 marks an unset alpha, set by every constructor.
	 */
	protected float alpha;
	protected Rect frame;
	protected Rect margin;
	protected boolean visible = true;
	protected boolean isAnimationImage = false;
	/**
	 * Gadget children are kept apart from childNodes until prepareNode copies them in;
	 * findChildNamed and removeChildNamed search this list.
	 */
	protected ArrayList<uveGadget> gadgetChildNodes;
	/**
	 * Set only by setVisible and read by prepareNode to decide whether to write visibility.
	 */
	private boolean visibleSet = false;

	/**
	 * 80 font names: four styles, each in the same twenty sizes from 16 to 72, indexed by
	 * uveFontType ordinal in uveFont.
	 */
	private static String fontNames[] = {
		"Reg16",
		"Reg17",
		"Reg18",
		"Reg19",
		"Reg20",
		"Reg21",
		"Reg22",
		"Reg23",
		"Reg24",
		"Reg26",
		"Reg28",
		"Reg30",
		"Reg32",
		"Reg36",
		"Reg39",
		"Reg42",
		"Reg48",
		"Reg56",
		"Reg64",
		"Reg72",
		"Bold16",
		"Bold17",
		"Bold18",
		"Bold19",
		"Bold20",
		"Bold21",
		"Bold22",
		"Bold23",
		"Bold24",
		"Bold26",
		"Bold28",
		"Bold30",
		"Bold32",
		"Bold36",
		"Bold39",
		"Bold42",
		"Bold48",
		"Bold56",
		"Bold64",
		"Bold72",
		"Italic16",
		"Italic17",
		"Italic18",
		"Italic19",
		"Italic20",
		"Italic21",
		"Italic22",
		"Italic23",
		"Italic24",
		"Italic26",
		"Italic28",
		"Italic30",
		"Italic32",
		"Italic36",
		"Italic39",
		"Italic42",
		"Italic48",
		"Italic56",
		"Italic64",
		"Italic72",
		"BoldItalic16",
		"BoldItalic17",
		"BoldItalic18",
		"BoldItalic19",
		"BoldItalic20",
		"BoldItalic21",
		"BoldItalic22",
		"BoldItalic23",
		"BoldItalic24",
		"BoldItalic26",
		"BoldItalic28",
		"BoldItalic30",
		"BoldItalic32",
		"BoldItalic36",
		"BoldItalic39",
		"BoldItalic42",
		"BoldItalic48",
		"BoldItalic56",
		"BoldItalic64",
		"BoldItalic72"
	};
}
