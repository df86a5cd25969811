/*
 * Builds a keep-alive request in its constructor. It writes the session identifiers from the
 * shared manager, then the given metrics, then finishes the trace. The four caught exception kinds
 * are logged as warnings instead of reaching the caller.
 */
package com.att.uve;

import java.io.IOException;

final class DcmKeepAliveRequest extends DcmRequest
{  
  private Metrics metrics;

  DcmKeepAliveRequest(Metrics stats)
  {
    super("DcmKeepAlive");
    this.metrics = stats;    
    this.requestType = Metrics.Metric.dcmkeepalive;
    this.execute();
  }

  @Override
  protected final void execute()
  {

    try
    {
        this.startRequest("dcmKeepAlive");
        this.writeSession(uveManager.instance.sessionState.getSessionId(), uveManager.daisDeviceId, uveManager.appId);

        // Stats are written only when an object was supplied and at least one outcome map has an
        // entry.
        if (this.metrics != null && this.metrics.hasData())
        {
            this.writeClientStats(this.metrics);    
        }
            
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
}
