package com.att.uve;

/**
 * Waits the delay, then ends the grace period with shutdown(). When the period is null, run() returns at once.
 */
final class GracePeriodHandlerThread extends Thread {

	private static String logTag = "GracePeriodHandler";
	// delay before the grace period fires
	private long delayMs;
	private PermitGracePeriod permitGracePeriod;
	
	public GracePeriodHandlerThread(PermitGracePeriod gracePeriod) {
		permitGracePeriod = gracePeriod;
		if (gracePeriod != null) {
			delayMs = gracePeriod.getTimeout();			
			setName("GPHT-"+gracePeriod.getName());
			
		} else {
			delayMs = 0;					
			setName("GPHT-null");			
		}
		UveLog.logDebug(logTag, this.getName()+" GracePeriodHandlerThread created to fire in "+delayMs);
	}

	/**
	 * The explicit delay takes the place of the period's own timeout.
	 */
	public GracePeriodHandlerThread(PermitGracePeriod gracePeriod, long millis) {
		permitGracePeriod = gracePeriod;
		if (gracePeriod != null) {
			setName("GPHT-"+gracePeriod.getName());			
		} else {
			setName("GPHT-null");			
		}
		delayMs = millis;
		UveLog.logDebug(logTag, this.getName()+" GracePeriodHandlerThread created to fire in "+delayMs);
	}
	
	@Override
	public final void run() {
		try {
			if (permitGracePeriod != null) {
				// Interrupting the thread during this sleep skips shutdown() and runs cancel() instead,
				// so an interrupt cancels a grace period that has not fired yet.
				sleep(delayMs);
				// check for null to deal with thread interrupted
				// and permitGracePeriod nulled out
				if (permitGracePeriod != null) {
					permitGracePeriod.shutdown();
				} 
			}
		} catch (InterruptedException e) {
			if (permitGracePeriod != null) {
				UveLog.logDebug(logTag, "GracePeriodHandlerThread for "+permitGracePeriod.getName()+" has been interrupted");
				permitGracePeriod.cancel();
			}
		} 
	}		
}
