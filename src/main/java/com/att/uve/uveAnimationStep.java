package com.att.uve;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Timing and position shared by every animation step. -1 in each field means "not set".
 */
public abstract class uveAnimationStep extends XmlNode {

	/**
	 * Define when within an animation's duration to start this animation
	 */
	protected float begin = -1;
	
	public float getBegin() {
		return begin;
	}
	
	public void setBegin(float begin) {
		this.begin = begin;
	}

	/**
	 * The time duration for the animation to be performed
	 */
	protected float duration = -1;
	
	public float getDuration() {
		return duration;
	}
	
	public void setDuration(float duration) {
		this.duration = duration;
	}

	/**
	 * Specifies the index for where this animation will be added
	 */
	protected int index = -1;
	
	public int getIndex() {
		return index;
	}
	
	public void setIndex(int index) {
		this.index = index;
	}

	protected uveAnimationStep(String nodeName) {
		super(nodeName);
	}
	
	@Override
	void prepareNode(){
		
		DecimalFormat decimalFormat = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US));
		
		// Only negative values are omitted, so 0 is written and means an explicit start at zero.
		if(begin >= 0)
			addAttribute("begin", decimalFormat.format(begin));
		if(duration >= 0)
			addAttribute("duration", decimalFormat.format(duration));
		// index is an int, so the pattern writes whole numbers only, e.g. 3 becomes "3".
		if(index >= 0)
			addAttribute("index", decimalFormat.format(index));
		
		super.prepareNode();
	}
}
