package com.att.uve;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * One "Pan" step. from, dx and dy are always written; autoreverse, loop and sticky appear only
 * when true, so false and never-set give the same output.
 */
public final class uveAnimationPan extends uveAnimationStep {
	private float from;
	private float deltaX;
	private float deltaY;
	private boolean autoReverse;
	private boolean loop;

	/**
	 * Determines whether the motion should stop when the end of the animation
	 * is reached. Default is false.
	 */
	private boolean sticky = false;

	public final float getFrom() {
		return from;
	}

	public final void setFrom(float from) {
		this.from = from;
	}

	public final float getDeltaX() {
		return deltaX;
	}

	public final void setDeltaX(float deltaX) {
		this.deltaX = deltaX;
	}

	public final float getDeltaY() {
		return deltaY;
	}

	public final void setDeltaY(float deltaY) {
		this.deltaY = deltaY;
	}

	public final boolean getAutoReverse() {
		return autoReverse;
	}

	public final void setAutoReverse(boolean autoReverse) {
		this.autoReverse = autoReverse;
	}

	public final boolean getLoop() {
		return loop;
	}

	public final void setLoop(boolean loop) {
		this.loop = loop;
	}

	/**
	 * Creates a new pan animation
	 * @param from the value to start the animation from
	 * @param deltaPositionX the amount and direction to move the X value
	 * @param deltaPositionY the amount and direction to move the Y value
	 * @param duration the duration of the animation
	 */
	public uveAnimationPan(float from, float deltaPositionX, float deltaPositionY, float duration) {
		// index stays at the base default of -1, so no index attribute is written for this step.
		super("Pan");
		this.from = from;
		this.deltaX = deltaPositionX;
		this.deltaY = deltaPositionY;
		this.duration = duration;
	}

	/**
	 * Creates a new pan animation
	 * @param from the value to start the animation from
	 * @param deltaPositionX the amount and direction to move the X value
	 * @param deltaPositionY the amount and direction to move the Y value
	 * @param duration the duration of the animation
	 * @param index this pan-animation's position in the list of animations in the event. A negative number leaves it unset.
	 */
	public uveAnimationPan(float from, float deltaPositionX, float deltaPositionY, float duration, int index) {
		super("Pan");
		this.from = from;
		this.deltaX = deltaPositionX;
		this.deltaY = deltaPositionY;
		this.duration = duration;
		// The base writes index only when it is 0 or more, so any negative value here leaves it
		// out.
		this.index = index;
	}

	/**
	 * Creates a new pan animation
	 * @param from the value to start the animation from
	 * @param deltaPositionX the amount and direction to move the X value
	 * @param deltaPositionY the amount and direction to move the Y value
	 * @param duration the duration of the animation
	 * @param index this pan-animation's position in the list of animations in the event. A negative number leaves it unset.
	 * @param loop whether this animation should loop
	 * @param autoReverse whether this animation should oscillate back and forth
	 * @param sticky whether this animation should stop at its maximum pan placement
	 */
	public uveAnimationPan(float from, float deltaPositionX, float deltaPositionY, float duration, int index, boolean loop, boolean autoReverse, boolean sticky) {
		super("Pan");
		this.from = from;
		this.deltaX = deltaPositionX;
		this.deltaY = deltaPositionY;
		this.duration = duration;
		this.index = index;
		this.loop = loop;
		this.autoReverse = autoReverse;
		// sticky is set only here or by its field default of false; no setter exists for it.
		this.sticky = sticky;
	}

	@Override
	final void prepareNode(){
		// "#.#" keeps at most one fractional digit and drops a trailing zero: 2.0 is written as
		// "2" and 1.26 as "1.3".
		DecimalFormat decimalFormat = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US));

		addAttribute("from", decimalFormat.format(from));
		addAttribute("dx", decimalFormat.format(deltaX));
		addAttribute("dy", decimalFormat.format(deltaY));
		if(autoReverse)
			addAttribute("autoreverse", "true");
		if(loop)
			addAttribute("loop", "true");
		if(sticky)
			addAttribute("sticky", "true");

		// Pan attributes are added first, then the base adds begin, duration and index.
		super.prepareNode();
	}
}
