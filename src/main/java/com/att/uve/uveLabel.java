package com.att.uve;

import android.graphics.Rect;

/**
 * Text gadget; every constructor passes the node type "Text" to uveTextBase.
 */
public final class uveLabel extends uveTextBase {
    /** Base constructor */
    public uveLabel() {
        super("Text");
    }

    /**
     * Constructor that assigns the given name to this label
     * @param name
     *         Label name (must be unique!)
     */
    public uveLabel(String name) {
        super("Text", name);
    }

    /**
     * Constructor that assigns the given name to this label and optionally assigns the given text to this label
     * @param name
     *          Label name (must be unique!)
     * @param text
     *          Initial text value
     */
    public uveLabel(String name, String text) {
        super("Text", name);
        super.setText(text);
    }
    
    public uveLabel(String name, String text, Rect frame) {
        super("Text", name);
        super.setText(text);
        // Copies the Rect, so later changes to the caller's frame don't move this label.
        this.frame = new Rect(frame);
    }

    @Override
    final void prepareNode() {
        super.prepareNode();
    }
}
