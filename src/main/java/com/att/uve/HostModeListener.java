package com.att.uve;

import android.graphics.Rect;

import java.io.InputStream;

/**
 * The interface that defines the host mode operation.
 * 
 */
public interface HostModeListener 
{
  /**
   * OnSetTopBoxGadgetRequest is fired when a client describes their window size
   * and requests a gadget.  The host finds the appropriate gadget and returns 
   * the name and version of this new gadget.
   * 
   * @callback
   * @param name The name of the requested gadget.
   * @param parameters The parameters, to be provided to the selected gadget during initialization.
   * @param windowSize A rectangle object describing the window size of the client device.
   * @return The name and version of the gadget that was selected to respond to this request.
   */
  public uveGadget OnSetTopBoxGadgetRequest(String name, java.util.Map<String, String> parameters, Rect windowSize);
   
  /**
   * OnSetTopBoxResourceRequest fires when a remote client has requested 
   * a resource from the local STB module.
   * 
   * OnSetTopBoxResourceRequest allows the developer to choose to return an I/O stream 
   * that represents the exact file from which the resource was requested, or 
   * alternatively, to perform a cache lookup.  The resource name may be a transient name 
   * and thus used to look up a more complicated cache reference 
   * (e.g. 12345 => c:/cache/12345.gif).
   * 
   * Once a cache reference has been found, an InputStream (ideally a 
   * {@link java.io.FileInputStream}) can be opened and returned.
   * 
   * @callback
   * @param name Resource name. (Can be a cacheid).
   * @param parameters The parameters provided during the resource request transaction.
   * @return A valid InputStream representing the requested resource, or null, in which case the request is fielded by the default resource handler.
   */
  public InputStream OnSetTopBoxResourceRequest(String name, java.util.Map<String, String> parameters);
  
  /**
   * OnSetTopBoxCustomEventRequest allows the Host to perform a custom action when a TTS is called.
   * 
   * @param txt A string that is passed by TTS() in the MASHUP
  */
  public void OnSetTopBoxCustomEventRequest(String txt);
  
  /**
   * OnHostModeStateChange allows the Host app to see when an STB/Hub device has changed state.
   * 
   * The state will either be HostModeNotReady or HostModeReady
   * 
   * Additionally, an exception is passed back in case the state 
   * refers to an error condition.
  */
  public void OnHostModeStateChange(HostModeState state, uveException error);

  
  /**
  * OnHostModeError is fired when host mode reports an error.
  * 
  * @param Error The error that occurred.
  */
  public void OnHostModeError(uveException Error);


  /**
     * Possible states of this host mode object.
  */
  public enum HostModeState
  {
    /**
     * The Host Mode manager object is not in a functional state.
    */
    HostModeNotReady,
    
    /**
     * The Host Mode manager object is initialized and ready for use.
     */
    HostModeReady;
  }
}
