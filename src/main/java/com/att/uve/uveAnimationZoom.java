package com.att.uve;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * One "Zoom" step. The four multipliers and the centre are always written; relative is written
 * only after setRelative has been called.
 */
public final class uveAnimationZoom extends uveAnimationStep {
	private float startWidthMultiplier;
	private float startHeightMultiplier;
	private float endWidthMultiplier;
	private float endHeightMultiplier;
	private float centerPositionX;
	private float centerPositionY;
	private boolean relative;
	/**
	 * Only setRelative sets this flag. The constructors assign relative directly, so their value
	 * alone never produces a "relative" attribute.
	 */
	private boolean relativeSet = false;

	public final float getStartWidthMultiplier() {
		return startWidthMultiplier;
	}

	public final void setStartWidthMultiplier(float startWidthMultiplier) {
		this.startWidthMultiplier = startWidthMultiplier;
	}

	public final float getStartHeightMultiplier() {
		return startHeightMultiplier;
	}

	public final void setStartHeightMultiplier(float startHeightMultiplier) {
		this.startHeightMultiplier = startHeightMultiplier;
	}

	public final float getEndWidthMultiplier() {
		return endWidthMultiplier;
	}

	public final void setEndWidthMultiplier(float endWidthMultiplier) {
		this.endWidthMultiplier = endWidthMultiplier;
	}

	public final float getEndHeightMultiplier() {
		return endHeightMultiplier;
	}

	public final void setEndHeightMultiplier(float endHeightMultiplier) {
		this.endHeightMultiplier = endHeightMultiplier;
	}

	public final float getCenterPositionX() {
		return centerPositionX;
	}

	public final void setCenterPositionX(float centerPositionX) {
		this.centerPositionX = centerPositionX;
	}

	public final float getCenterPositionY() {
		return centerPositionY;
	}

	public final void setCenterPositionY(float centerPositionY) {
		this.centerPositionY = centerPositionY;
	}
	
	public final boolean getRelative() {
		return relative;
	}

	public final void setRelative(boolean relative) {
		this.relative = relative;
		relativeSet = true;
	}

	/**
	 * Creates a new zoom animation
	 * @param startWidthMultiplier the width multiplier at the start
	 * @param startHeightMultiplier the height multiplier at the start
	 * @param endWidthMultiplier the width multiplier at the end
	 * @param endHeightMultiplier the height multiplier at the end
	 * @param duration the duration of the animation
	 */
	public uveAnimationZoom(float startWidthMultiplier, float startHeightMultiplier, float endWidthMultiplier, float endHeightMultiplier, float duration) {
		super("Zoom");
		this.startWidthMultiplier = startWidthMultiplier;
		this.startHeightMultiplier = startHeightMultiplier;
		this.endWidthMultiplier = endWidthMultiplier;
		this.endHeightMultiplier = endHeightMultiplier;
		// The centre is left at 0, and prepareNode still writes it as cx="0" and cy="0".
		this.relative = false;
		this.duration = duration;
	}

	/**
	 * Creates a new zoom animation
	 * @param startWidthMultiplier the width multiplier at the start
	 * @param startHeightMultiplier the height multiplier at the start
	 * @param endWidthMultiplier the width multiplier at the end
	 * @param endHeightMultiplier the height multiplier at the end
	 * @param centerPositionX the center X position to zoom from
	 * @param centerPositionY the center Y position to zoom from
	 * @param duration the duration of the animation
	 */
	public uveAnimationZoom(float startWidthMultiplier, float startHeightMultiplier, float endWidthMultiplier, float endHeightMultiplier, float centerPositionX, float centerPositionY, float duration) {
		super("Zoom");
		this.startWidthMultiplier = startWidthMultiplier;
		this.startHeightMultiplier = startHeightMultiplier;
		this.endWidthMultiplier = endWidthMultiplier;
		this.endHeightMultiplier = endHeightMultiplier;
		this.centerPositionX = centerPositionX;
		this.centerPositionY = centerPositionY;
		// relative becomes true, but relativeSet stays false, so this value is not written unless
		// setRelative is called later.
		this.relative = true;
		this.duration = duration;
	}
	
	@Override
	final void prepareNode(){
		
		DecimalFormat decimalFormat = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US));
		
		// Same one-decimal rounding as the other steps: 1.5 is written as "1.5" and 2.0 as "2".
		addAttribute("fromx", decimalFormat.format(startWidthMultiplier));
		addAttribute("fromy", decimalFormat.format(startHeightMultiplier));
		addAttribute("tox", decimalFormat.format(endWidthMultiplier));
		addAttribute("toy", decimalFormat.format(endHeightMultiplier));
		
		// Written even when no centre was given. In that case it carries the default 0.
		addAttribute("cx", decimalFormat.format(centerPositionX));
		addAttribute("cy", decimalFormat.format(centerPositionY));

		// Once set, false is written explicitly rather than left out.
		if(relativeSet)
			addAttribute("relative", relative ? "true" : "false");

		super.prepareNode();
	}
}
