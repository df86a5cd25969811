package com.att.uve;

/**
 * A named grace period that is ended by shutdown(), withdrawn by cancel() and asked for its timeout.
 */
interface PermitGracePeriod {
	enum ThreadStopAction {
		NO_ACTION, INTERRUPT_ONLY, INTERRUPT_THEN_JOIN, JOIN_ONLY, SHUTDOWN_THEN_INTERRUPT
	}

	void shutdown();

	void cancel();

	long getTimeout();

	String getName();
}
