package com.att.uve;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Loads a new Control Template and, if requested, tunes to the provided channel and/or time. The action will modify the state to determine what Control Template should be navigated to. If the tune action parameter contains a channel then the newly tuned channel will also apply to the "currentchannel", "previouschannel", and "nextchannel" state object entries.
 */
public final class uveActionNavigate extends uveAction {

	/**
	 * NOACTION means no system target; the URI and channel constructors use it so that only their
	 * own data is written.
	 */
	public enum NavigationTargetType {
		NOACTION,
		BACK,
		DVR,
		FAVORITES,
		GUIDE,
		MENU,
		SEARCH,
		SEARCHTITLE,
		SEARCHVOD,
		SEARCHPEOPLE,
		SEARCHPROGRAMID,
		SEARCHCALLLETTERS,
		SETTINGS,
		TV,
		VOD
	}
	
	/**
	 * Creates a new navigate action.
	 * @param actionName - The name of the action to navigate to
	 * @param navigationTarget - The system defined navigation target such as a search and a specific tab within that search.
	 * 
	 */
	public uveActionNavigate(String actionName, NavigationTargetType navigationTarget) {
		super("Action");
		
		setName(actionName);

		setNavigationTarget(navigationTarget);
	}
	
	/**
	 * Creates a new navigate action.
	 * @param actionName - The name of the action.
	 * @param uri - The URI for which to navigate to.
	 */
	public uveActionNavigate(String actionName, URI uri) {
		super("Action");
		
		setName(actionName);
		
		this.uri = uri;
		
		setNavigationTarget(NavigationTargetType.NOACTION);
	}
	
	/**
	 * Creates a uveActionNavigate to the specified channel/time.
	 * 
	 * @param actionName - The name of the action.
	 * @param channel - The specific channel intended for navigation.
	 */
	public uveActionNavigate(String actionName, int channel) {
		super("Action");
		
		setName(actionName);
		
		setChannel(channel);
		
		setNavigationTarget(NavigationTargetType.NOACTION);
		
	}
	
	/**
	 * Creates a uveActionNavigate to the specified channel/time.
	 * 
	 * @param actionName - The name of the action.
	 * @param channel - The specific channel intended for navigation.
	 * @param localTimeWithDate - The time to seek to for the supplied channel.
	 */
	public uveActionNavigate(String actionName, int channel, Date localTimeWithDate) {
		super("Action");
		setName(actionName);
		
		this.localTimeWithDate = localTimeWithDate;
		
		this.channel = channel;
		
		setNavigationTarget(NavigationTargetType.NOACTION);
	}

	private NavigationTargetType navigationTarget;

	/** 
	 * The system defined navigation target such as a search and a specific tab within that search.
	 * @return the navigationTarget
	 */
	public final NavigationTargetType getNavigationTarget() {
		return navigationTarget;
	}

	/**
	 * @param navigationTarget the navigationTarget to set
	 */
	public final void setNavigationTarget(NavigationTargetType navigationTarget) {
		this.navigationTarget = navigationTarget;
	}
	
	private int channel;

	/**
	 * The specific channel intended for navigation.
	 * @return the channel
	 */
	public final int getChannel() {
		return channel;
	}

	/**
	 * @param channel the channel to set
	 */
	public final void setChannel(int channel) {
		this.channel = channel;
	}

	private URI uri;

	/**
	 * The specific URI intended for navigation. May be *<Null>*
	 * @return the URI
	 */
	public final URI getURI() {
		return uri;
	}

	/**
	 * @param uri the uri to set
	 */
	public final void setURI(URI uri) {
		this.uri = uri;
	}
	
	
	private Date localTimeWithDate;
	
	/**
	 * The specific local time intended for navigation (seek). May be *<Null>*
	 * @return the localTimeWithDate
	 */
	public final Date getLocalTimeWithDate() {
		return localTimeWithDate;
	}

	/**
	 * @param localTimeWithDate the localTimeWithDate to set
	 */
	public final void setLocalTimeWithDate(Date localTimeWithDate) {
		this.localTimeWithDate = localTimeWithDate;
	}

	/* (non-Javadoc)
	 * @see com.att.uve.uveAction#prepareNode()
	 */
	@Override
	final void prepareNode() {
		// The URI, channel and navigation target are checked independently, in that order, so an
		// action with several of them set calls addAttribute for each.
		if (getURI() != null)
		{	
			addAttribute("type", "navigate");
			addAttribute("data", IpAddrAndPortHelper.restrictUri(getURI()));
		}
				
		// A channel of 0 counts as no channel here and in the next block.
		if (getChannel() != 0 && getLocalTimeWithDate() != null)
		{
			addAttribute("type", "navigate");
			
			// No time zone is set, so the time is formatted in the device's default zone and
			// carries no offset.
			SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			
			// The separator is the literal text &amp; rather than a bare ampersand.
			addAttribute("data", "info:channel="+ Integer.toString(getChannel()) + "&amp;time=" + isoFormat.format(getLocalTimeWithDate()));
		}
		
		if (getChannel() != 0 && getLocalTimeWithDate() == null)
		{
			addAttribute("type", "navigate");
			
			addAttribute("data", "info:channel="+ Integer.toString(getChannel()));
		}
		
		if (getNavigationTarget() != null && getNavigationTarget() != NavigationTargetType.NOACTION)
		{	
			String targetValue;
			
			switch (getNavigationTarget())
			{
			case BACK:
				targetValue="back";
				break;
				
			case DVR:
				targetValue="dvr";
				break;
				
			case FAVORITES:
				targetValue="favorites";
				break;
			case GUIDE:
				targetValue="guide";
				break;
			case MENU:
				targetValue="menu";
				break;
				
			case SEARCH:
				targetValue="search";
				break;
			case SETTINGS:
				targetValue="settings";
				break;
			case TV:
				targetValue="tv";
				break;
			case VOD:
				targetValue="vod";
				break;
				
				
			case SEARCHTITLE:
				targetValue="search:title";
				break;
			case SEARCHVOD:
				targetValue="search:vod";
				break;
			case SEARCHPEOPLE:
				targetValue="search:people";
				break;
			case SEARCHPROGRAMID:
				targetValue="search:programid";
				break;
			case SEARCHCALLLETTERS:
				targetValue="search:call letters";
				break;
				
				
			// Every constant except NOACTION has a case, so this is reached only by a constant
			// added to the enum without a matching case.
			default:
				targetValue="!!!ERROR!!!";
			}
			
			addAttribute("type", "navigate");
			addAttribute("data", targetValue);
		}
		else {
			// With no system target the type is still written, so every navigate action carries a
			// type even when no data was added.
			addAttribute("type", "navigate");
		}
		super.prepareNode();
	}
}
