package com.att.uve;

import android.graphics.Rect;

/**
 * List gadget sent with node type "AnimatedList".
 */
public final class uveList extends uveGadget {
	
	private String focusAnimation;
	private int visibleItemCount;
	private uveFlowType flow;	
	/**
	 * -1 until set; each offset is sent only when flow was set to the matching direction.
	 */
	private int arrowHorizontalOffset = -1;
	private int arrowVerticalOffset = -1;
	private String listCounterName;
	private boolean alwaysShowCounter = false;
	/**
	 * These flags record explicit setter calls, so prepareNode sends alwaysShowCounter, flow and
	 * visibleItemCount only when a caller set them, even to the default value.
	 */
	private boolean alwaysShowCounterSet = false;
	private boolean flowSet = false;
	private boolean visibleItemCountSet = false;

	public uveList() {
		super("AnimatedList");
	}

	public uveList(String name) {
		super("AnimatedList", name);
	}
	
	public uveList(String name, Rect frame){
		super("AnimatedList",name);
		this.setFrame(frame);
	}
	
	/**
	 * the gadget added to this list will be flagged automatically.
	 */
	@Override
	public final void addGadget(uveGadget gadget){
		// Every child is flagged before it is added.
		gadget.setFlagged(true);
        super.addGadget(gadget);
    }
	
	@Override
	public final void removeGadget(String gadgetName){
		super.removeGadget(gadgetName);
	}
	
	/**
	 * Returns the number of visible items present on the list in uve at any given time.
	 * @return	visibleItemCount of this list
	 */
	public final int getVisibleItemCount() {
		return visibleItemCount;
	}

	/**
	 * Max number of visible items present on the list in uve at any given time.
	 * @param visibleItemCount
	 */
	public final void setVisibleItemCount(int visibleItemCount) {
		this.visibleItemCountSet = true;
		// Negative counts are stored as their absolute value, e.g. -5 becomes 5; 0 stays 0.
		// Integer.MIN_VALUE has no positive counterpart and stays negative.
		this.visibleItemCount = visibleItemCount > 0 ? visibleItemCount :  -visibleItemCount;
	}	

	/**
	 * get horizontal offset of arrows associated with the list
	 * @return
	 */
	public final int getArrowHorizontalOffset() {
		return arrowHorizontalOffset;
	}

	/**
	 * Set horizontal offset of arrows associated with the list
	 * @param arrowHorizontalOffset
	 */
	public final void setArrowHorizontalOffset(int arrowHorizontalOffset) {
		this.arrowHorizontalOffset = arrowHorizontalOffset;
	}	

	/**
	 * Get vertical offset of arrows associated with the list.
	 * @return
	 */
	public final int getArrowVerticalOffset() {
		return arrowVerticalOffset;
	}

	/**
	 * Set vertical offset of arrows associated with the list.
	 * @param arrowVerticalOffset
	 */
	public final void setArrowVerticalOffset(int arrowVerticalOffset) {
		this.arrowVerticalOffset = arrowVerticalOffset;
	}
	
	/**
	 * Get flow  of arrows associated with the list - horizontal or vertical.
	 * @return
	 */
	public final uveFlowType getFlow() {
		return flow;
	}

	/**
	 * Set flow  of arrows associated with the list - horizontal or vertical.
	 * @param flow
	 */
	public final void setFlow(uveFlowType flow) {
		this.flowSet = true;
		this.flow = flow;
	}
	
	/**
	 * Get list counter name.
	 * @return
	 */
	public final String getListCounterName() {
		return listCounterName;
	}

	/**
	 * Set list counter name.
	 * @param listCounterName.
	 */
	public final void setListCounterName(String listCounterName) {
		this.listCounterName = listCounterName;
	}
	
	public final boolean getAlwaysShowCounter() {
		return alwaysShowCounter;
	}

	public final void setAlwaysShowCounter(boolean alwaysShowCounter) {
		this.alwaysShowCounterSet = true;
		this.alwaysShowCounter = alwaysShowCounter;
	}
		
	/**
	 * Retrieves this list's focus animation
	 * @return the focusAnimation
	 */
	public final String getFocusAnimation() {
		return focusAnimation;
	}

	/**
	 * Sets this list's focus animation 
	 * Example: the animation can be an overlay image that is added and removed from a list
	 * @param focusAnimation the focusAnimation to set
	 */
	public final void setFocusAnimation(String focusAnimation) {
		this.focusAnimation = focusAnimation;
	}
	
	@Override
	protected final void horizontalFlowArrows() {
		// Horizontal lists get left and right arrow images, 32 wide by 36 high.
		this.addAttribute("scrollrightarrowurl", "file:///Arrow_Options_Right.png");
		this.addAttribute("scrollleftarrowurl", "file:///Arrow_Options_Left.png");
		this.addAttribute("arrowheight", "36");
		this.addAttribute("arrowwidth",	"32");
	}
	
	@Override
	protected final void verticalFlowArrows() {
		// Vertical lists get up and down arrow images, 10 by 10.
		this.addAttribute("scrolldownarrowurl", "file:///Arrow_Scroll_Down.png");
		this.addAttribute("scrolluparrowurl", "file:///Arrow_Scroll_up.png");
		this.addAttribute("arrowheight", "10");
		this.addAttribute("arrowwidth",	"10");
	}
	
	@Override
	final void prepareNode() {
		this.addAttribute("styleclass", "list");
		
		if (this.alwaysShowCounterSet) {
			this.translateAlwaysShowCounter(this.alwaysShowCounter);
		}
		this.translateFocusAnimation(focusAnimation);
		
		if (this.visibleItemCountSet) {
			this.translateVisibleItemCount(this.visibleItemCount);
		}
		
		// Only the offset for the chosen direction is sent; the other is ignored.
		if (this.flowSet && this.flow==uveFlowType.HORIZONTAL) {
			this.translateArrowHorizontalOffset(this.arrowHorizontalOffset);
		}		
		if (this.flowSet && this.flow==uveFlowType.VERTICAL) {
			this.translateArrowVerticalOffset(this.arrowVerticalOffset);
		}	
		if (this.flowSet) {
			this.translateFlow(this.flow);
		}		
		this.translateListCounterName(this.listCounterName);
		
		// The base class runs after this list's own attributes are added.
		super.prepareNode();
	}
}
