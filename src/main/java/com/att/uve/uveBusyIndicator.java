package com.att.uve;

import android.graphics.Rect;

/**
 *  An image based busy indicator intended to be used in the center of the screen.
 *
 */
public class uveBusyIndicator extends uveGadget {

	public uveBusyIndicator() {
		super("BusyIndicator");
	}

	public uveBusyIndicator(String gadgetId) {
		super("BusyIndicator", gadgetId);
	}

	@Override
	void prepareNode() {
		// The class attribute is fixed here and added before the base gadget's attributes.
		addAttribute("class", "Image.Busy.Indicator");
		super.prepareNode();	
	}

	/*
	 * setters that are nullified or don't apply to BusyIndicators
	 */
	@Override
	public void setAlpha(float alpha) {}
	/**
	 * These overrides ignore their argument, so alpha, visibility, animations, margin and data
	 * settings never change a busy indicator.
	 */
	@Override
	public void setVisible(boolean visible) {}
	@Override
	public void setInAnimations(String inAnimations) {}
	@Override
	public void setShowAnimations(String showAnimations) {}
	@Override
	public void setHideAnimations(String hideAnimations) {}
	@Override
	public void setMargin(Rect margin) {}
	public void setDatasource(String datasource) {}
	@Override
	public void setDatapath(String path){}
}
