package com.att.uve;

import android.graphics.Rect;

/**
 * Move an HTML element from one location to another with animation
 * <p>An object's width or height is required in either the control definition or in the
 * CSS style of the HTML object. If not present in either place the operation will fail.
 */
public class uveActionMove extends uveAction {
	
	/**
	 * Held by reference, so later changes to the same Rect show up in the next prepareNode.
	 */
	private Rect frame;

	/**
	 * The rectangular area where the element will be placed. Any element that has a style
	 * transformation applied may not reflect the actual resting place for the element. Instead it
	 * would be where the element begins its animation and then end its animation with some transform
	 * applied to it to position it correctly.
	 * 
	 * @return
	 */
	public Rect getFrame() {
		return frame;
	}

	/**
	 * The rectangular area where the element will be placed. Any element that has a style
	 * transformation applied may not reflect the actual resting place for the element. Instead it
	 * would be where the element begins its animation and then end its animation with some transform
	 * applied to it to position it correctly.
	 * @param frame
	 */
	public void setFrame(Rect frame) {
		this.frame = frame;
	}

	/**
	 * Create an move action.
	 * 
	 * @param name - name of the action.
	 * @param targetControlName - name of the target control for this action
	 * @param frame - The rectangular area where the element will be placed.
	 */
	public uveActionMove(String name, String targetControlName, Rect frame) {
		super("Action");
		
		this.frame = frame;
		
		setName(name);
		setTargetControlName(targetControlName);
	}
	
	/**
	 * Data is "left,top,width,height". Width and height are made absolute but left and top are not
	 * reordered: Rect(110, 20, 10, 70) gives "110,20,100,50". The frame must be set before this
	 * runs.
	 */
	@Override
	void prepareNode() {
		addAttribute("type", "move");
		addAttribute("data", Integer.toString(frame.left)+
				","+ Integer.toString(frame.top)+
				","+ Integer.toString(Math.abs(frame.width()))+
				","+ Integer.toString(Math.abs(frame.height())));
		super.prepareNode();
	}


}
