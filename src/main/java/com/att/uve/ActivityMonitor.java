/*
 * Tracks how many activities are live with an atomic counter, and runs a sampler thread that acts
 * whenever that counter stays at zero. If the session allows no background time, the sampler
 * resets uveManager at once; otherwise it starts a timeout thread that resets it after the
 * session's maximum background period. Callers use incrementActivity and decrementActivity, and
 * the step from zero to one cancels any pending timeout through the sampler's endBackgroundPeriod.
 * startSampler and stopSampler manage the sampler, which exits when interrupted or once the
 * discovery state becomes LibraryNotReady.
 */
package com.att.uve;

import java.util.concurrent.atomic.AtomicInteger;

final class ActivityMonitor {
	/**
	 * Zero means the app is treated as being in the background. It is atomic because callers and
	 * the sampler thread read and change it from different threads.
	 */
	private AtomicInteger activityCounter = null;
	/**
	 * Null until startSampler runs, and null again after stopSampler.
	 */
	private AutoResetSampler samplerThread;
	
	ActivityMonitor(){
		activityCounter = new AtomicInteger(0);
		samplerThread = null;
	}
    
	final void incrementActivity(){
		int counter = activityCounter.incrementAndGet();
		// Only the move from zero to one ends a background period; later increments leave any
		// pending timeout alone.
		if(counter == 1){
			if(samplerThread != null) samplerThread.endBackgroundPeriod();
		}
		UveLog.logDebug("uveManager.BackgroundActivityMonitor","Called incrementActivityCounter, counter="+counter);
	}
	
	final void decrementActivity(){
		int counter = activityCounter.decrementAndGet();
		UveLog.logDebug("uveManager.BackgroundActivityMonitor","Called decrementActivityCounter, counter="+counter);
		// Never let the counter stay below zero
		if(counter < 0) activityCounter.set(0);
	}
	
	
	
	//Sampling Thread Management
    final void stopSampler(){
    	if(samplerThread != null){
    		// Interrupting makes the sampler's sleep throw, so it cancels its timeout thread and
    		// leaves its loop; dropping the reference lets startSampler build a fresh one.
    		samplerThread.interrupt();
    		samplerThread = null;
    	}
    }
    
	final void startSampler(){
		// Repeated calls do nothing while a sampler is still running; a new one is built only if
		// none exists or the old one has finished, for example after the discovery state became
		// LibraryNotReady.
		if(samplerThread == null || !samplerThread.isAlive()){
			samplerThread = new AutoResetSampler();
			samplerThread.setDaemon(true);
    		// This replaces the minimum priority that the AutoResetSampler constructor set.
    		samplerThread.setPriority(Thread.MAX_PRIORITY);
			samplerThread.start();
		}
	}
	
	final class AutoResetSampler extends Thread {
		/**
		 * Ten-second pause after each check; the loop sleeps only when this is positive.
		 */
		private long sampleIntervalMs = 10000L;
		/**
		 * Set when a background period starts and cleared only by endBackgroundPeriod, so after a
		 * timeout thread finishes, no new one starts until an activity resumes or the sampler is
		 * interrupted.
		 */
		private BackgroundTimeoutThread timeoutThread = null;
		
		//Constructor
		AutoResetSampler(){
			super();
			setDaemon(true);
			setPriority(Thread.MIN_PRIORITY);
			setName("AutoResetSamplerThread");
		}
		
	    final public void run(){
	    	UveLog.logVerbose("uveManager.BackgroundActivityMonitor","AutoResetSamplerThread Starting");
			boolean continueRunning = true;
			
			// The condition is rechecked before every sample, so the sampler ends by itself once
			// the discovery state is LibraryNotReady.
			while((uveManager.instance.getDiscoveryState() != uveManager.DiscoveryState.LibraryNotReady) && continueRunning){
				try {
					// While the counter stays at zero the app is in the background
					if(activityCounter.get() == 0){
						sleep(1000);
						// The second read, one second later, ignores a zero count that does not
						// last that long.
						if(activityCounter.get() == 0){
							// A maximum of zero means no background work is allowed, so the reset
							// is immediate; a negative maximum takes neither branch.
							if(uveManager.instance.sessionState.getMaxBackgroundProcessingMs() == 0){
								UveLog.logDebug("uveManager.BackgroundActivityMonitor","App is not allowed to run UVE while not visible, resetting");
								uveManager.instance.reset();
							} else if(uveManager.instance.sessionState.getMaxBackgroundProcessingMs() > 0 && timeoutThread == null) {
								UveLog.logDebug("uveManager.BackgroundActivityMonitor","App is allowed to run UVE while not visible for "+uveManager.instance.sessionState.getMaxBackgroundProcessingMs() );
								// under the lock endBackgroundPeriod takes, so an activity resuming now either
								// is seen here or cancels the thread started here
								synchronized(this){
									if(activityCounter.get() == 0){
										timeoutThread = new BackgroundTimeoutThread();
										timeoutThread.start();
									}
								}
							}
						}
					}
					
					if(sampleIntervalMs > 0){
						sleep(sampleIntervalMs);
					}
				}catch(InterruptedException ex){
					UveLog.logVerbose("uveManager.BackgroundActivityMonitor","Interrupted AutoResetSamplerThread thread so no sampling will be done");
					// Cancels any timeout thread, so an interrupted sampler leaves no reset
					// pending.
					endBackgroundPeriod();
					continueRunning = false;
				}
			}	
	    }
	    
	    /**
	     * Cancels the pending background timeout, if one is running.
	     */
	    final synchronized void endBackgroundPeriod(){
			// Synchronized on the sampler, the same lock run holds while starting a timeout
			// thread; if the counter goes from zero to one while run is inside that block, this
			// waits and then interrupts the thread just started.
			if(timeoutThread != null){
				UveLog.logVerbose("uveManager.BackgroundActivityMonitor","Interrupting background processing period");
				if(timeoutThread.isAlive()){
					timeoutThread.interrupt();
				}
				timeoutThread = null;
			}
	    }
	    
	    final class BackgroundTimeoutThread extends Thread {
	    	BackgroundTimeoutThread(){
	    		super();
	    		setDaemon(true);
	    		setPriority(Thread.MIN_PRIORITY);
	    		setName("BackgroundActivityTimeoutThread");
			}
	    	
	    	final public void run(){
	    		UveLog.logDebug("BackgroundActivityTimeoutThread","BackgroundActivityTimeoutThread Starting");
	    		try {
	    			// The period is read again here, so a change made after the sampler checked it
	    			// still applies; a non-positive value ends the thread without a reset.
	    			if(uveManager.instance.sessionState.getMaxBackgroundProcessingMs() > 0L){
	    				sleep(uveManager.instance.sessionState.getMaxBackgroundProcessingMs());
	    			}
	    			else{
	    				return;
	    			}
	    			
	    			// After the wait, a reset happens only if the discovery state is exactly
	    			// LibraryReady.
	    			if(uveManager.instance.getDiscoveryState() != uveManager.DiscoveryState.LibraryReady){
	    				UveLog.logDebug("BackgroundActivityTimeoutThread","Ignoring BackgroundActivityTimeout because Library is not ready");
	    				return;
	    			}
	    			
	    			UveLog.logDebug("BackgroundActivityTimeoutThread","Resetting library due to background activity timeout");
	    			uveManager.instance.reset();
	    			
	    		}catch(InterruptedException ex){
	    			UveLog.logDebug("BackgroundActivityTimeoutThread","Interrupted BackgroundActivityTimeout thread so no reset will be done");
	    		}
	    	}
	    }
	}
}
