package com.att.uve;

/** Describes if the flow is vertical or horizontal. Also describes No flow*/

public enum uveFlowType {
	/**
	 * Any explicit setFlow call, including one with NONE, gets the flow emitted by uveBoundList.
	 */
	NONE,VERTICAL,HORIZONTAL
};
