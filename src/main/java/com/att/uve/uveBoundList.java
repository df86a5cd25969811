package com.att.uve;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Corresponds to the TVE BoundList list and provides the right uve build information for it
 * from the framework
 *
 */
public class uveBoundList extends uveGadget {
	

	/**
	 * These constructors assign zero directly instead of calling the setters, so the matching *Set
	 * flags stay false and prepareNode emits none of these three values until a setter is called.
	 */
	public uveBoundList() {
		super("BoundList");
		initialStartIndex = 0;
		prefetchAmount = 0;
		this.visibleItemCount = 0;
	}

	public uveBoundList(String gadgetId) {
		super("BoundList", gadgetId);
		initialStartIndex = 0;
		prefetchAmount = 0;
		this.visibleItemCount = 0;
	}
	
	public uveBoundList(String gadgetId, Rect frame) {
		super("BoundList", gadgetId);
		initialStartIndex = 0;
		prefetchAmount = 0;
		this.visibleItemCount = 0;
		// The frame is copied, so later changes to the caller's Rect do not reach this list.
		this.frame = new Rect(frame);
	}
	
	/**
	 * uveBoundLists are not allowed in and hide animations.
	 */
	@Override public void setInAnimations(String animation_style) {}
	/**
	 * Both animation setters discard their argument, so any in or hide animation passed to a list
	 * is lost.
	 */
	@Override public void setHideAnimations(String animation_style) {}
	
	/** 
	 * Whether or not the counter is always displayed.
	 */
	private boolean alwaysShowCounter = false;
	/**
	 * Tracks whether setAlwaysShowCounter was called, so an explicit false can be told apart from
	 * the default false; only an explicit call is emitted.
	 */
	private boolean alwaysShowCounterSet = false;
	public boolean getAlwaysShowCounter() { return alwaysShowCounter; }
	public void setAlwaysShowCounter(boolean alwaysShowCounter) { alwaysShowCounterSet = true; this.alwaysShowCounter = alwaysShowCounter; }
	
	/** 
	 * Offset for the non-touch horizontal scroll arrow.
	 */
	private int arrowHorizontalOffset =-1;
	public int getArrowHorizontalOffset() { return arrowHorizontalOffset; }
	/**
	 * The default of -1 is passed to translateArrowHorizontalOffset even when the setter was never
	 * called.
	 */
	public void setArrowHorizontalOffset(int arrowHorizontalOffset) { this.arrowHorizontalOffset = arrowHorizontalOffset; }
	
	/** 
	 * Offset for the non-touch vertical scroll arrow.
	 */
	private int arrowVerticalOffset = -1;
	public int getArrowVerticalOffset() { return arrowVerticalOffset; }
	public void setArrowVerticalOffset(int arrowVerticalOffset) { this.arrowVerticalOffset = arrowVerticalOffset; }
	
	/**
	 * The flow type of the list. Used for directional focus.
	 */
	private uveFlowType flow;
	/**
	 * Set by setFlow whatever the value, so even setFlow(NONE) makes prepareNode emit the flow.
	 */
	private boolean flowSet = false;
	public uveFlowType getFlow() { return flow; }
	public void setFlow(uveFlowType flow) { flowSet = true; this.flow = flow; }

	/** 
	 * Animation applied when list element is focused
	 * ex. "FLYOUT:FROM_CENTER, FROM_NONE, LEFT, LEFT"
	 * ex. "FLYIN:FROM_CENTER, FROM_LEFT, LEFT, LEFT"
	 */
	private String focusAnimation;
	public String getFocusAnimation() { return focusAnimation; }
	public void setFocusAnimation(String focusAnimation) { this.focusAnimation = focusAnimation; }
	
	/**
	 * Corresponds to <initialstartindex>
	 */
	private int initialStartIndex;
	private boolean initialStartIndexSet = false;
	public int getInitialStartIndex() { return initialStartIndex; }
	public void setInitialStartIndex(int initialStartIndex) { initialStartIndexSet = true; this.initialStartIndex = initialStartIndex; }
	
	/** 
	 * Text to use for this list's counter.
	 */
	private String listCounterName;
	public String getListCounterName() { return listCounterName; }
	public void setListCounterName(String listCounterName) { this.listCounterName = listCounterName; }
	
	/**
	 * uveAction to execute on error.
	 */
	private uveAction onError;
	public uveAction getOnError() { return onError; }
	public void setOnError(uveAction onError) { this.onError = onError; }
	
	/**
	 * Actions to execute on key presses, by key.
	 */
	private HashMap<String, uveAction> onKey;
	public HashMap<String, uveAction> getOnKey() { return onKey; }
	public void setOnKey(HashMap<String, uveAction> onKey) { this.onKey = onKey; }
	
	/**
	 * uveAction to execute when list is ready.
	 */
	private uveAction onReady;
	public uveAction getOnReady() { return onReady; }
	public void setOnReady(uveAction onReady) { this.onReady = onReady; }
	
	/**
	 * Corresponds to <visibleitemcount>
	 * The number of items visible at the same time
	 * Defaults to 0
	 */
	private int visibleItemCount = 0;
	public int getVisibleItemCount() { return visibleItemCount; }
	private boolean visibleItemCountSet = false;
	/**
	 * Any call, including setVisibleItemCount(0), marks the count as set and gets it emitted.
	 */
	public void setVisibleItemCount(int visibleItemCount) { visibleItemCountSet = true;this.visibleItemCount = visibleItemCount; }
	
	/**
	 * Add arrows in horizontal flow
	 */
	@Override
	protected void horizontalFlowArrows() {
		addAttribute("scrollrightarrowurl", "file:///Arrow_Options_Right.png");
		addAttribute("scrollleftarrowurl", "file:///Arrow_Options_Left.png");
		// Arrow sizes are written as strings: 36 high by 32 wide for horizontal arrows.
		addAttribute("arrowheight", "36");
		addAttribute("arrowwidth", "32");
	}
	
	/**
	 * Add arrows in vertical flow
	 */
	@Override
	protected void verticalFlowArrows() {
		addAttribute("scrolldownarrowurl", "file:///Arrow_Scroll_Down.png");
		addAttribute("scrolluparrowurl", "file:///Arrow_Scroll_up.png");
		// Vertical arrows use the same arrowheight and arrowwidth attribute names as horizontal
		// ones, at 10 by 10.
		addAttribute("arrowheight", "10");
		addAttribute("arrowwidth", "10");
	}
	
	/**
	 * Number of items to prefetch.
	 */
	private int prefetchAmount;
	private boolean prefetchAmountSet = false;
	public int getPrefetchAmount() { return prefetchAmount; }
	public void setPrefetchAmount(int prefetchAmount) { prefetchAmountSet = true;this.prefetchAmount = prefetchAmount; }
	
	/**
	 * Corresponds to <listitemtemplate>
	 * Mandatory	
	 */
	private ArrayList<uveListItemTemplate> listItemTemplates;
	public ArrayList<uveListItemTemplate> getListItemTemplates() { return listItemTemplates; }
	/**
	 * The list is stored as passed, so later changes the caller makes to it show up here.
	 */
	public void setListItemTemplates(ArrayList<uveListItemTemplate> listItemTemplates) { this.listItemTemplates = listItemTemplates; }
	
	/**setting the styleclass to list for a BoundList*/
	@Override
	void prepareNode(){
		// Every list is emitted as templated with the list style class, whatever the caller has
		// set.
		addAttribute("istemplated", "True");
		addAttribute("styleclass", "list");
		if (alwaysShowCounterSet) {
			translateAlwaysShowCounter(alwaysShowCounter);
		}
		// Values without a set flag are translated even when null or at their defaults.
		translateFocusAnimation(focusAnimation);
		translateArrowHorizontalOffset(arrowHorizontalOffset);
		translateArrowVerticalOffset(arrowVerticalOffset);
		if (flowSet) {
			translateFlow(flow);
		}
		if (initialStartIndexSet) {
			translateInitialStartIndex(initialStartIndex);
		}
		translateListCounterName(listCounterName);
		translateOnError(onError);
		translateOnKey(onKey);
		translateOnReady(onReady);
		if (prefetchAmountSet) {
			translatePrefetchAmount(prefetchAmount);
		}
		if (visibleItemCountSet) {
			translateVisibleItemCount(visibleItemCount);
		}
		// A failure while translating the templates is only printed, so super.prepareNode still
		// runs and the node is built without them.
		try {
			translateListItemTemplates(listItemTemplates);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.prepareNode();
	}
	
}
