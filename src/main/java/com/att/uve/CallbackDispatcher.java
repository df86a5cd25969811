/*
 * Hands library events to a listener on a Handler's thread and makes the calling thread wait
 * briefly for each handoff. Each dispatch method posts a Runnable that calls the listener and then
 * notifies requestLock, while the caller waits on requestLock for at most 1000 ms. A call
 * therefore returns once the callback finishes or the timeout passes, whichever comes first.
 * Discovery states are also checked against the last state seen, and each one is sent as an
 * ordered broadcast before the listener hears of it.
 */
package com.att.uve;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.WindowManager;

import java.util.Iterator;

final class CallbackDispatcher {
    /**
     * Most recent state given to dispatchDiscoveryState; it is recorded even when no listener is
     * set.
     */
    private uveManager.DiscoveryState lastDiscoveryState;
    Handler handler;
    uveListener listener;
    /**
     * Monitor shared by all three dispatch paths: posted Runnables notify it and callers wait on
     * it, and a single notify wakes one waiting caller.
     */
    private final Object requestLock;
    
    CallbackDispatcher(Handler handler, uveListener listener) {
        this.requestLock = new Object();
        this.handler = handler;
        this.listener = listener;
    }
    final void dispatchError(final uveException error) {
        if (listener == null) {
            String errorMessage = (error != null ? error.toString() : "");
          
            UveLog.logDebug("uveManager.MgrAsyncActionCallbackHelper", "listener is null. Cannot alert to error " + errorMessage);
            return;
        }
       
        final uveListener callbackListener = listener;
      
        try
        {
            // Posted at the front of the queue so the error reaches the listener ahead of
            // callbacks already queued.
            handler.postAtFrontOfQueue(new Runnable() { public void run() {                           
              
              UveLog.logDebug("uveManager.MgrAsyncActionCallbackHelper", "Error: " + error.getMessage() + " UVC Error Code: " + error.getErrorCode());
              callbackListener.onLibraryError(error);
              
              synchronized(requestLock) {
                  requestLock.notify();
              }
            } });
        } catch (WindowManager.BadTokenException e) {
            UveLog.logDebugWithTrace("uveManager.MgrAsyncActionCallbackHelper", "Activity was closed, ", e);
        }
        
       
        
        // The wait is bounded: if the callback never notifies, the caller resumes after 1000 ms,
        // and an interrupt ends the wait silently.
        synchronized(requestLock)
        {
          try {
              requestLock.wait(1000L);
          } catch (InterruptedException e) {}
        }
    }
    
    /**
     * Skips the dispatch when state equals the last one and sticky is false; for example A then A
     * again non-sticky is sent once, while a second A with sticky true is sent again.
     */
    final void dispatchDiscoveryState(boolean sticky, final uveManager.DiscoveryState state)
    {
        // Don't repeat ourselves unless a sticky dispatch is requested
        if ((lastDiscoveryState != null) && (lastDiscoveryState.equals(state)) && (!sticky))
        {
            return;
            
        }
        else
        {
            lastDiscoveryState = state;         
        }
        if (listener == null) {
            UveLog.logDebug("uveManager.MgrAsyncActionCallbackHelper", "listener is null. Returning");
            return;
        }
   
        try {
            handler.post(new Runnable() { public void run() {
                         
                // On the handler's thread, the state goes out as an ordered broadcast through the
                // manager singleton's context, then a 100 ms pause passes before the listener is
                // called.
                Intent i  = new Intent();
                i.setAction("com.att.uve.intent.action.DISCOVERY_STATE");
                i.putExtra("DISCOVERY_STATE", state);
              
                Context context = uveManager.instance.context;
                context.sendOrderedBroadcast(i, null);
              
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
              
                listener.onDiscoveryStateChanged(state);
              
                synchronized(requestLock) {
                    requestLock.notify();
                }
            } });
        } catch (WindowManager.BadTokenException e) {
          UveLog.logDebugWithTrace("uveManager.MgrAsyncActionCallbackHelper", "Activity was is closed, ", e);
        }
        
        synchronized(requestLock)
        {
          try
          {
            requestLock.wait(1000L);
          } catch (InterruptedException e) {}
        }
    }
    
    final void dispatchStbList(final Iterator<SetTopBox> boxes) {
        if (listener == null) {
            UveLog.logDebug("uveManager.MgrAsyncActionCallbackHelper", "STB listener is null, cannot send onSTBListReady.");
            return;
        }
        
        UveLog.logDebug("uveManager.MgrAsyncActionCallbackHelper", "Sending onSTBListReady alert to app");
    
        try {
              handler.post(new Runnable() { public void run() {                           
                listener.onSTBListReady(boxes);
               
	                synchronized(requestLock) {
	                    requestLock.notify();
	                }
              } });
         } catch (WindowManager.BadTokenException e) {
              UveLog.logDebugWithTrace("uveManager.MgrAsyncActionCallbackHelper", "Activity is closed, ", e);
         }
        
        synchronized(requestLock)
        {
          try
          {
            requestLock.wait(1000L);
          } catch (InterruptedException e) {}
        }
    }
    
}
