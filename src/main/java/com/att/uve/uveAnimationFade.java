package com.att.uve;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * A fade animation changes an element's opacity from a start to an end alpha multiplier.
 */
public final class uveAnimationFade extends uveAnimationStep {

	/**
	 * @return the startAlphaMultiplier
	 */
	public final float getStartAlphaMultiplier() {
		return startAlphaMultiplier;
	}

	/**
	 * @param startAlphaMultiplier the startAlphaMultiplier to set
	 */
	public final void setStartAlphaMultiplier(float startAlphaMultiplier) {
		this.startAlphaMultiplier = startAlphaMultiplier;
	}

	/**
	 * @return the endAlphaMultiplier
	 */
	public final float getEndAlphaMultiplier() {
		return endAlphaMultiplier;
	}

	/**
	 * @param endAlphaMultiplier the endAlphaMultiplier to set
	 */
	public final void setEndAlphaMultiplier(float endAlphaMultiplier) {
		this.endAlphaMultiplier = endAlphaMultiplier;
	}

	/**
	 * Creates a fade effect where the from and to are set along with the duration for the animation.
	 * @param startAlphaMultiplier - An opacity modifier applied to the alpha value of the element. Can vary from 0 to 1. Default is 1.
	 * @param endAlphaMultiplier - An opacity modifier applied to the alpha value of the element. Can vary from 0 to 1. Default is 1.
	 * @param duration - The delta in seconds for the animation event generated. Cannot be negative.
	 */
	public uveAnimationFade(float startAlphaMultiplier, float endAlphaMultiplier, float duration)
	{
		// The index is left at whatever the superclass gives it.
		super("Fade");
		
		this.startAlphaMultiplier = startAlphaMultiplier;
		this.endAlphaMultiplier = endAlphaMultiplier;
		this.duration = duration;
	}
	
	/**
	 * Creates a fade effect where the from and to are set along with the duration for the animation.
	 * @param startAlphaMultiplier - An opacity modifier applied to the alpha value of the element. Can vary from 0 to 1. Default is 1.
	 * @param endAlphaMultiplier - An opacity modifier applied to the alpha value of the element. Can vary from 0 to 1. Default is 1.
	 * @param duration - The delta in seconds for the animation event generated. Cannot be negative.
	 * @param index - The position of this animation step in the animation flow. 0 is the first step.
	 */
	public uveAnimationFade(float startAlphaMultiplier, float endAlphaMultiplier, float duration, int index)
	{
		// Same as the three-argument constructor, plus the step's position in the flow.
		super("Fade");
		
		this.startAlphaMultiplier = startAlphaMultiplier;
		this.endAlphaMultiplier = endAlphaMultiplier;
		this.duration = duration;
		this.index = index;
	}
	
	private float startAlphaMultiplier;
	private float endAlphaMultiplier;
	
	/* (non-Javadoc)
	 * @see com.att.uve.uveAnimationStep#prepareNode()
	 */
	@Override
	final void prepareNode() {
		// One decimal place with half-even rounding and no trailing zero: 1.0 gives "1", 0.25
		// gives "0.2", 0.75 gives "0.8". Finer alpha steps are lost in the output.
		DecimalFormat decimalFormatter = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US));
		
		// Alphas are not clamped here; values outside 0 to 1 are written as given.
		addAttribute("from", decimalFormatter.format(this.startAlphaMultiplier));
		addAttribute("to", decimalFormatter.format(this.endAlphaMultiplier));
		
		// Duration and index are held by the superclass and are not written here.
		super.prepareNode();
	}
}
