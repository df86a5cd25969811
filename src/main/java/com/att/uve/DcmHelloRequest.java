/*
 * Builds a DcmHello request entirely inside its constructor: each constructor stores its inputs
 * and then calls execute, so creating the object performs the whole request. A simple hello writes
 * only the session identifiers. A full hello writes the application block with an optional auth
 * element, the manager's client stats, a known set-top box list holding the connected box, and
 * this device's Wi-Fi details. The four caught exception kinds are logged as warnings and not
 * rethrown.
 */
package com.att.uve;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.Formatter;

import java.io.IOException;

final class DcmHelloRequest extends DcmRequest
{ 
  enum AuthMode {
     None,
     Auth1,
     Auth2 }

  private AuthMode authMode = AuthMode.None;
  private String authPayload;
  private String authNonce;
  private SetTopBox setTopBox;    
  /**
   * Null would select the uncached known-box list in execute; a non-null value is passed to the
   * cached variant.
   */
  private Boolean fromCache = null;
  /**
   * Boxed, so callers must not pass null: execute unboxes it to choose between the simple and full
   * paths.
   */
  private Boolean simpleHello = false;

  DcmHelloRequest(AuthMode authMode, String authPayload, String authNonce, boolean isSTBKeyCacheEnabled, SetTopBox connectedSetTopBox)
  {
    super("DcmHello");
    this.simpleHello = false;
    this.fromCache = isSTBKeyCacheEnabled;
    this.setTopBox = connectedSetTopBox;
    this.authMode = authMode;
    this.authPayload = authPayload;
    this.authNonce = authNonce;
    this.requestType = Metrics.Metric.dcmhello;
    
    // execute reads every field, so all assignments must come before this call.
    this.execute();
  }
  
  /**
   * Leaves authMode at None, so a full hello built here carries no auth element.
   */
  DcmHelloRequest(boolean isSTBKeyCacheEnabled, SetTopBox connectedSetTopBox, Boolean simpleHello)
  {
    super("DcmHello");
    this.fromCache = isSTBKeyCacheEnabled;
    this.setTopBox = connectedSetTopBox;
    this.requestType = Metrics.Metric.dcmhello;
    this.simpleHello = simpleHello;
    
    this.execute();
  }

  @Override
  protected final void execute()
  {
    try
    {
        this.startRequest("dcmHello");
        if (simpleHello) {
        	this.writeSession(uveManager.instance.sessionState.getSessionId(), uveManager.daisDeviceId, uveManager.appId);
        }
        else {
	        this.writeRequest(uveManager.appId, uveManager.appVersion, uveManager.appHash, "5.2.0", "android");
	        
	        // When the manager has no metrics object, the client stats section is left out.
	        if (uveManager.instance.metrics != null)
	        {
	            this.writeClientStats(uveManager.instance.metrics);
	        }
	
	        if (fromCache == null)
	        {
	            this.startKnownSetTopBoxes();
	        }
	        else
	        {
	            this.startKnownSetTopBoxesCached(fromCache);
	        }
	
	        // The connected box is the only entry written between the start and end of the known
	        // set-top box list.
	        this.writeSetTopBox(this.setTopBox.getDeviceId(),
	                this.setTopBox.getIpAddress(), 
	                this.setTopBox.getPort(),
	                this.setTopBox.getFriendlyName(),
	                null);
	            
	        this.endKnownSetTopBoxes();
	            
	        WifiManager wm = (WifiManager) uveManager.instance.context.getSystemService(Context.WIFI_SERVICE);
	        WifiInfo info = wm.getConnectionInfo();
	
	        // The device entry reuses the set-top box's port. Formatter reads the int low byte
	        // first, so 0x0100A8C0 becomes 192.168.0.1.
	        this.writeDaisDevice(true, 
	                uveManager.daisDeviceId, 
	                Formatter.formatIpAddress(info.getIpAddress()),
	                info.getMacAddress(), this.setTopBox.getPort(),
	                android.os.Build.MODEL);
        }
        // Reached only when every write succeeded; any caught exception skips it.
        this.finishTrace();
    }
    catch (IllegalArgumentException ex)
    {
      UveLog.logWarnWithTrace("DCMHelloRequest", "IllegalArgumentException: " , ex);
    }
    catch (IllegalStateException ex)
    {
      UveLog.logWarnWithTrace("DCMHelloRequest", "IllegalStateException: " , ex);
    }
    catch (IOException ex)
    {
      UveLog.logWarnWithTrace("DCMHelloRequest", "IOException: " , ex);
    }    
    catch (uveException ex)
    {
      UveLog.logWarnWithTrace("DCMHelloRequest", "uveException: Code: " + ex.getErrorCode(), ex);
    }
  }

  @Override
  protected final void writeRequest(String appId, String appVersion, String appHash, String dcmVersion, String dcmPlatform) throws IllegalArgumentException, IllegalStateException, IOException
  {
      this.validateArguments(appHash, appId, appVersion);
      this.startApplication();
      // The auth element comes before the application block. With Auth1 it holds the method
      // attribute and payload; with Auth2 it holds payload then nonce, with no method attribute.
      if (!this.authMode.equals(AuthMode.None))
      {
          this.serializer.startTag("", "auth");

          if (this.authMode.equals(AuthMode.Auth1))
          {
              this.serializer.attribute("", "method", DiscoveryManager.SASL_MECHANISM_NAME);
          }

          this.writeElement("payload", this.authPayload);

          if (this.authMode.equals(AuthMode.Auth2))
          {
              this.writeElement("nonce", this.authNonce);
          }

          this.serializer.endTag("", "auth");
      }
      this.writeApplication(appId, appVersion, appHash, dcmVersion, dcmPlatform);
  }  
}
