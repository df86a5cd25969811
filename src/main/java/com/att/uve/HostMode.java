package com.att.uve;

/**
 * 
 * Enum describing CDS Host Mode
 */
enum HostMode
{
	HOSTMODE_JAVASCRIPT(0);

	/**
	 * The value is not stored, so it cannot be read back.
	 */
	HostMode(int value) {}
}
