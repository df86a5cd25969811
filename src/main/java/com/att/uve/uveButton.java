package com.att.uve;

import android.graphics.Rect;

import java.net.URI;
import java.util.HashMap;

/**
 * Corresponds to the TVE button.
 * 
 */
public final class uveButton extends uveTextBase {
	public uveButton() {
		super("Button");
	}

	public uveButton(String gadgetId) {
		super("Button", gadgetId);
	}

	/**
	 * The text goes through the base setter, so it is handled like text set after construction.
	 */
	public uveButton(String gadgetId, String value) {
		super("Button", gadgetId);
		super.setText(value);
	}

	public uveButton(String gadgetId, String value, Rect frame) {
		super("Button", gadgetId);
		super.setText(value);
		// Unlike the list and image gadgets, the frame is handed to setFrame here rather than
		// copied into a new Rect.
		super.setFrame(frame);
	}

	/**
	 * Focus background color of the button
	 */
	private Integer focusBackgroundColor;

	/**
	 * Focus background color of the button
	 */
	public final int getFocusBackgroundColor() {
		// Call only after setFocusBackgroundColor: the field starts null, and unboxing it to int
		// throws NullPointerException.
		return focusBackgroundColor;
	}

	/**
	 * Focus background color of the button
	 */
	public final void setFocusBackgroundColor(int value) {
		focusBackgroundColor = value;
	}
	

	/**
	 * Focus foreground color of the button
	 */
	private Integer focusForegroundColor;

	/**
	 * Focus foreground color of the button
	 */
	public final int getFocusForegroundColor() {
		// Call only after setFocusForegroundColor: the field starts null, and unboxing it to int
		// throws NullPointerException.
		return focusForegroundColor;
	}

	/**
	 * Focus foreground color of the button
	 */
	public final void setFocusForegroundColor(int value) {
		focusForegroundColor = value;
	}

	/**
	 * Focus background image of the button
	 */
	private URI focusBackgroundImage;

	/**
	 * Focus background image of the button
	 */
	public final URI getFocusBackgroundImage() {
		return focusBackgroundImage;
	}

	/**
	 * Focus background image of the button
	 */
	public final void setFocusBackgroundImage(URI value) {
		focusBackgroundImage = value;
	}

	/**
	 * Action to fire on blur
	 */
	private uveAction onBlur;

	/**
	 * Action to fire on blur
	 */
	public final uveAction getOnBlur() {
		return onBlur;
	}

	/**
	 * Action to fire on blur
	 */
	public final void setOnBlur(uveAction value) {
		onBlur = value;
	}

	/**
	 * Action to fire on click
	 */
	private uveAction onClick;

	/**
	 * Action to fire on click
	 */
	public final uveAction getOnClick() {
		return onClick;
	}

	/**
	 * Action to fire on click
	 */
	public final void setOnClick(uveAction value) {
		onClick = value;
	}

	/**
	 * Action to fire on focus
	 */
	private uveAction onFocus;

	/**
	 * Action to fire on focus
	 */
	public final uveAction getOnFocus() {
		return onFocus;
	}

	/**
	 * Action to fire on focus
	 */
	public final void setOnFocus(uveAction value) {
		onFocus = value;
	}

	/**
	 * Action to fire on key
	 */
	private HashMap<String, uveAction> onKey;

	/**
	 * Action to fire on key
	 */
	public final HashMap<String, uveAction> getOnKey() {
		// The map is returned as stored, so a caller's changes to it affect what prepareNode
		// translates.
		return onKey;
	}

	/**
	 * Action to fire on key
	 */
	public final void setOnKey(HashMap<String, uveAction> value) {
		onKey = value;
	}

	/**
	 * Next id to focus when pressing up button on remote
	 */
	private String nextUp;

	/**
	 * Next id to focus when pressing up button on remote
	 */
	public final String getNextUp() {
		return nextUp;
	}

	/**
	 * Next id to focus when pressing up button on remote
	 */
	public final void setNextUp(String value) {
		nextUp = value;
	}

	/**
	 * Next id to focus when pressing down button on remote
	 */
	private String nextDown;

	/**
	 * Next id to focus when pressing down button on remote
	 */
	public final String getNextDown() {
		return nextDown;
	}

	/**
	 * Next id to focus when pressing down button on remote
	 */
	public final void setNextDown(String value) {
		nextDown = value;
	}

	/**
	 * Next id to focus when pressing left button on remote
	 */
	private String nextLeft;

	/**
	 * Next id to focus when pressing left button on remote
	 */
	public final String getNextLeft() {
		return nextLeft;
	}

	/**
	 * Next id to focus when pressing left button on remote
	 */
	public final void setNextLeft(String value) {
		nextLeft = value;
	}

	/**
	 * Next id to focus when pressing right button on remote
	 */
	private String nextRight;

	/**
	 * Next id to focus when pressing right button on remote
	 */
	public final String getNextRight() {
		return nextRight;
	}

	/**
	 * Next id to focus when pressing right button on remote
	 */
	public final void setNextRight(String value) {
		nextRight = value;
	}

	/**
	 * Focus glow image of the button
	 */
	private URI focusGlowImage;

	/**
	 * Focus glow image of the button
	 */
	public final URI getFocusGlowImage() {
		return focusGlowImage;
	}

	/**
	 * Focus glow image of the button
	 */
	public final void setFocusGlowImage(URI value) {
		focusGlowImage = value;
	}

	/**
	 * Focus glow color of the button
	 */
	private Integer focusGlowColor;

	/**
	 * Focus glow color of the button
	 */
	public final Integer getFocusGlowColor() {
		// Unlike the focus background and foreground colors, this getter returns null when no glow
		// color was set.
		return focusGlowColor;
	}

	/**
	 * Focus glow color of the button
	 */
	public final void setFocusGlowColor(Integer value) {
		focusGlowColor = value;
	}

	/**
	 * Pressed image of the button
	 */
	private URI pressedImage;

	/**
	 * Pressed image of the button
	 */
	public final URI getPressedImage() {
		return pressedImage;
	}

	/**
	 * Pressed image of the button
	 */
	public final void setPressedImage(URI value) {
		pressedImage = value;
	}

	/**
	 * Pressed color of the button
	 */
	private Integer pressedColor;

	/**
	 * Pressed color of the button
	 */
	public final Integer getPressedColor() {
		return pressedColor;
	}

	/**
	 * Pressed color of the button
	 */
	public final void setPressedColor(Integer value) {
		pressedColor = value;
	}

	/**
	 * Button's Href
	 */
	private URI href;

	/**
	 * Button's Href
	 */
	public final URI getHref() {
		return href;
	}

	/**
	 * Button's Href
	 */
	public final void setHref(URI value) {
		href = value;
	}

	/**
	 * Button attributes are added before super.prepareNode so the text base sees a fully set up
	 * node. Each color and image pair goes to one translate call, which decides between them.
	 * Every value is passed, null or not.
	 */
	@Override
	final void  prepareNode() {
		translateFocusGlowColorOrImage(focusGlowColor, focusGlowImage);

		translateButtonFocusPressedColorOrImage(pressedColor, pressedImage);
		translateFocusBackgroundColorOrImage(focusBackgroundColor, focusBackgroundImage);
		translateFocusForegroundColor(focusForegroundColor);
		translateHREF(href);
		translateOnBlur(onBlur);
		translateOnClick(onClick);
		translateOnFocus(onFocus);
		translateOnKey(onKey);
		translateNextDown(nextDown);
		translateNextLeft(nextLeft);
		translateNextRight(nextRight);
		translateNextUp(nextUp);
		
		super.prepareNode();
	}
}
