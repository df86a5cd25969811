/*
 * Holds the text properties shared by text gadgets and translates them in prepareNode before
 * delegating to the gadget-level step. Text, font color and padding are translated on every call.
 * Font, clip, ellipsis, wrap and justification are translated only after their setters have run,
 * which the matching *Set flags record, so untouched properties are left out. Leading is
 * translated only for wrapping text or a uveTextBox.
 */
package com.att.uve;

import android.graphics.Rect;

/**
 * This serves as an abstract class for those gadgets that share the properties from the
 * metaString <text> tag: TextBox, and Label
 */
public abstract class uveTextBase extends uveGadget {
	private String text;
	private Integer fontColor;
	private uveFontType font;
	/**
	 * clipText, ellipsis and wrap start at these defaults, but they are only sent once their
	 * setters have been called.
	 */
	private boolean clipText = false;
	private boolean ellipsis = true;
	/**
	 * -1 is the default when no leading is set; setLeading does not set a flag, because leading is
	 * chosen by wrap or gadget type instead.
	 */
	private int leading = -1;
	private Rect padding = null;
	private boolean wrap = false;
	private uveJustificationType justification;
	/**
	 * Each flag becomes true in its setter, even when the value set equals the default, and it is
	 * never reset.
	 */
	private boolean clipTextSet = false;
	private boolean ellipsisSet = false;
	private boolean wrapSet = false;
	private boolean fontSet = false;
	private boolean justificationSet = false;
	
	/* **********************************************************************************************
	 * Gets and Sets 
	 * **********************************************************************************************/
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Integer getFontColor() {
		return fontColor;
	}

	public void setFontColor(Integer fontColor) {
		this.fontColor = fontColor;
	}

	public uveFontType getFont() {
		return font;
	}
	
	public void setFont(uveFontType font) {
		fontSet = true;
		this.font = font;
	}

	public boolean isClipText() {
		return clipText;
	}
	
	public void setClipText(boolean clipText) {
		clipTextSet = true;
		this.clipText = clipText;
	}

	public boolean isEllipsis() {
		return ellipsis;
	}
	
	public void setEllipsis(boolean ellipsis) {
		ellipsisSet = true;
		this.ellipsis = ellipsis;
	}

	public int getLeading() {
		return leading;
	}
	
	public void setLeading(int leading) {
		this.leading = leading;
	}

	public Rect getPadding() {
		return padding;
	}
	
	public void setPadding(Rect padding) {
		this.padding = padding;
	}

	public boolean isWrap() {
		return wrap;
	}
	
	public void setWrap(boolean wrap) {
		wrapSet = true;
		this.wrap = wrap;
	}

	public uveJustificationType getJustification() {
		return justification;
	}
	
	public void setJustification(uveJustificationType justification) {
		justificationSet = true;
		this.justification = justification;
	}
	
	/* **********************************************************************************************
	 * Constructors
	 * **********************************************************************************************/
	public uveTextBase(String type) {
		super(type);
	}
	public uveTextBase(String type, String name) {
		super(type, name);
	}
	
	/* **********************************************************************************************
	 * Other methods
	 * **********************************************************************************************/
	/**
	 * Deal with most of the <text> tag
	 */
	@Override
	void prepareNode() {
        // Text and font color are passed on every call, including when they are null.
        translateText(text);
        translateFontColor(fontColor);

        if(fontSet) {
        	translateFont(font);
        }

        if(clipTextSet) {
        	translateClipText(clipText);
        }

        if(ellipsisSet) {
        	translateEllipsis(ellipsis);
        }

        // Leading applies to wrapping text and to TextBox
        if((wrap == true) || (this instanceof uveTextBox)) {
        	// A TextBox passes leading even when wrap is false, so its value of -1 is sent.
        	translateLeading(leading);
        }

        if(wrapSet) {
        	translateWrap(wrap);
        }
        
        if(justificationSet) {
        	translateJustification(justification);
        }
        
        // Padding is passed even when it is still null.
        translatePadding(padding);
		
		// The subclass-specific translations above run before the base gadget's own step.
		super.prepareNode();
	}
}
