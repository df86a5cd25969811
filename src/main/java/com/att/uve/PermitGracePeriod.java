package com.att.uve;

/**
 * A named grace period that can be started, stopped and asked for its timeout.
 */
interface PermitGracePeriod {
	enum ThreadStopAction {
		NO_ACTION, INTERRUPT_ONLY, INTERRUPT_THEN_JOIN, JOIN_ONLY, SHUTDOWN_THEN_INTERRUPT
	}

	void start();

	void stop();

	long getTimeout();

	String getName();
}
