/*
 * Text alignment choices: left, center or right.
 */
package com.att.uve;

public enum uveJustificationType {
	LEFT,
	CENTER,
	RIGHT,
}
