/*
 * A focusable text box gadget that layers blur, click, focus and per-key actions, scrollbar
 * offset, maximum lines, focus glow and directional navigation targets over the shared text
 * properties. prepareNode translates these first, then calls uveTextBase.prepareNode, which also
 * translates leading for every TextBox. Each constructor sets scrollbarOffset and maximumLines to
 * -1 and restates the leading and padding defaults.
 */
package com.att.uve;

import android.graphics.Rect;

import java.net.URI;
import java.util.HashMap;

public final class uveTextBox extends uveTextBase {

	// Gets and Sets
	public final uveAction getOnBlur() {
		return onBlur;
	}
	public final void setOnBlur(uveAction onBlur) {
		this.onBlur = onBlur;
	}

	public final uveAction getOnClick() {
		return onClick;
	}
	public final void setOnClick(uveAction onClick) {
		this.onClick = onClick;
	}

	public final uveAction getOnFocus() {
		return onFocus;
	}
	public final void setOnFocus(uveAction onFocus) {
		this.onFocus = onFocus;
	}
	
	/**
	 * Returns the stored map itself, so changes made through it affect this gadget.
	 */
	public final HashMap<String, uveAction> getOnKey() {
		return onKey;
	}
	public final void setOnKey(HashMap<String, uveAction> onKey) {
		this.onKey = onKey;
	}
	
	public final int getScrollbarOffset() {
		return scrollbarOffset;
	}
	public final void setScrollbarOffset(int scrollbarOffset) {
		this.scrollbarOffset = scrollbarOffset;
	}
	
	public final int getMaximumLines() {
		return maximumLines;
	}
	public final void setMaximumLines(int maximumLines) {
		this.maximumLines = maximumLines;
	}
	
	// Member variables
	private uveAction onBlur;
	private uveAction onClick;
	private uveAction onFocus;
	/**
	 * Key-name-to-action map that translateOnKey turns into per-key actions; it stays null unless
	 * setOnKey is called.
	 */
	private HashMap<String, uveAction> onKey;
	
	private int scrollbarOffset;
	private int maximumLines;
	
	/**
	 * Constructors
	 */
    public uveTextBox() {
        super("TextBox");
        
        // -1 means no scrollbar offset and no line limit was chosen; these values are still passed
        // to the translate calls in prepareNode.
        scrollbarOffset = -1;
        maximumLines = -1;
        // Same values as the uveTextBase defaults, and leading is always translated for a TextBox,
        // so -1 is what it sends unless changed later.
        super.setLeading(-1);
        super.setPadding(null);
    }

	public uveTextBox(String name) {
		super("TextBox", name);
		
        scrollbarOffset = -1;
        maximumLines = -1;
		super.setLeading(-1);
        super.setPadding(null);
    }

    public uveTextBox(String name, String text) {
        super("TextBox", name);
        setText(text);
        
        scrollbarOffset = -1;
        maximumLines = -1;
        super.setLeading(-1);
        super.setPadding(null);
    }

    public uveTextBox(String name, String text, Rect frame) {
        super("TextBox", name);
        setText(text);
        // Copies the caller's Rect, so later changes to that Rect do not move this box; a null
        // frame throws here.
        this.frame = new Rect(frame);
        
        scrollbarOffset = -1;
        maximumLines = -1;
        super.setLeading(-1);
        super.setPadding(null);
    }
    
	/**
	 * Generate the TextBox specific settings
	 */
    @Override
	final void prepareNode() {
        // All of these translate calls run unconditionally, so unset actions and targets are
        // passed as null and unset numbers as -1.
        translateScrollbarOffset(scrollbarOffset);
        translateMaximumLines(maximumLines);
        translateOnBlur(onBlur);
        translateOnClick(onClick);
        translateOnFocus(onFocus);
        translateOnKey(onKey);
        
        // Directional Event Actions
        translateNextDown(nextDown);
        translateNextLeft(nextLeft);
        translateNextRight(nextRight);
        translateNextUp(nextUp);
        // Color and image go through one call, which receives both even when only one has been
        // set.
        translateFocusGlowColorOrImage(focusGlowColor, focusGlowImage);
        
        // Runs after the TextBox settings so the shared text properties and base gadget steps
        // follow them.
        super.prepareNode();
    }
    
    // Member variables
    private URI focusGlowImage;
    private Integer focusGlowColor;
    /**
     * Navigation targets are stored as plain strings and passed unchanged to the translateNext*
     * calls.
     */
    private String nextDown;
    private String nextLeft;
    private String nextRight;
    private String nextUp;
    
    // Gets and Sets
    public final URI getFocusGlowImage() {
		return focusGlowImage;
	}
    public final void setFocusGlowImage(URI focusGlowImage) {
		this.focusGlowImage = focusGlowImage;
	}
    
    public final Integer getFocusGlowColor() {
		return focusGlowColor;
	}
    public final void setFocusGlowColor(Integer focusGlowColor) {
		this.focusGlowColor = focusGlowColor;
	}
    
    public final String getNextDown() {
		return nextDown;
	}
    public final void setNextDown(String nextDown) {
		this.nextDown = nextDown;
	}
    
    public final String getNextLeft() {
		return nextLeft;
	}
    public final void setNextLeft(String nextLeft) {
		this.nextLeft = nextLeft;
	}
    
    public final String getNextRight() {
		return nextRight;
	}
    public final void setNextRight(String nextRight) {
		this.nextRight = nextRight;
	}
    
    public final String getNextUp() {
		return nextUp;
	}
    public final void setNextUp(String nextUp) {
		this.nextUp = nextUp;
	}
}
