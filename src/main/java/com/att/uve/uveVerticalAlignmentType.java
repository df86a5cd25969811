package com.att.uve;

/**
 * Enum of available vertical alignment options.
 */
public enum uveVerticalAlignmentType {
    /**
     * Aligns elements to the Bottom
     */
    BOTTOM,

    /**
     * Aligns elements in the Center
     */
    CENTER,

    /**
     * Aligns elements to the Top
     */
    TOP
}
