/*
 * Keeps a session alive from a background thread: while the manager's discovery state is not
 * LibraryNotReady, run() sleeps for the session's keepalive interval and calls sendKeepAlive,
 * stopping on FAILURE, an interrupt or an interval of -1. sendKeepAlive merges the manager's
 * shared metrics into this thread's own Metrics under a lock, sends them and parses the reply.
 * keepAliveIfNeeded runs the same send on the caller's thread when the last success, or the start
 * time if none, is older than keepAlivePeriod.
 */
package com.att.uve;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The Class DcmKeepAliveThread.
 */
final class DcmKeepAliveThread extends Thread {

  /** Time that this thread started. */
  private long startTime = 0L;

  /** The time that the last keepalive was sent. */
  private long lastKeepAliveTime = 0L;

  /** The metrics. */
  private Metrics metrics = new Metrics();

  /**
   * FAILURE is only returned after sendKeepAlive has reset the manager; run() treats it as the
   * signal to stop.
   */
  enum KeepAliveResult {
    SUCCESS, FAILURE
  }
  
  /** Maximum age in milliseconds of the last keepalive before a new one is advised. */
  private static long keepAlivePeriod = 660000L;
  
  /** Where library errors are reported. */
  CallbackDispatcher callbacks;

  /**
   * Instantiates a new DcmKeepAliveThread.
   *
   */
  DcmKeepAliveThread(CallbackDispatcher callbacks) {
    this.callbacks = callbacks;
    setName("DCMKeepAliveThread");
  }

  /**
   * Gets the metrics.
   *
   * @return the metrics
   */
  final Metrics getMetrics() {
    return metrics;
  }

  /**
   * Clear metrics.
   */
  final void clearMetrics() {
    this.metrics.clear();
  }

  @Override
  public final void run() {
    // Reference time for keepAliveIfNeeded until the first successful keepalive sets
    // lastKeepAliveTime.
    startTime = System.currentTimeMillis();
    while (uveManager.instance.getDiscoveryState() != uveManager.DiscoveryState.LibraryNotReady) {
      try {
        if (uveManager.instance.sessionState.getKeepAliveInterval() != -1) {
          // The interval is in seconds and re-read each pass: a value of 300 sleeps 300000 ms
          // before the next send.
          Thread.sleep(1000 * uveManager.instance.sessionState.getKeepAliveInterval());
          KeepAliveResult result = sendKeepAlive();
          if (!result.equals(KeepAliveResult.SUCCESS)) {
            break;
          }
        } else {
          UveLog.logDebug("uveManager.DcmKeepAliveThread", "KeepAlive is set to -1");
          return;
        }

      } catch (InterruptedException e) {
        UveLog.logDebug("uveManager.DcmKeepAliveThread",
                "KA: KeepAliveThread interrupted and should shut down.");
        return;
      }
    }
  }

  /**
   * Send keep alive.
   *
   */
  private KeepAliveResult sendKeepAlive() {
    KeepAliveResult result = KeepAliveResult.SUCCESS;
    UveLog.logVerbose("uveManager.DcmKeepAliveThread", "KA: Sending");
    long sendTime = 0;
    // Merged data stays in this thread's metrics until a successful reply clears it, so a failed
    // reply or one carrying STB info resends it next time.
    synchronized (uveManager.instance.metrics) {
      if (uveManager.instance.metrics.hasData()) {
        metrics.merge(uveManager.instance.metrics);
        uveManager.instance.metrics.clear();
      }
    }
    DcmKeepAliveRequest keepAliveRequest = new DcmKeepAliveRequest(metrics);
    try {
      sendTime = System.currentTimeMillis();
      keepAliveRequest.send();
    } catch (Exception exception) {
      // A send failure is only logged; the response is still parsed below from whatever
      // keepAliveRequest.response holds.
      UveLog.logError("uveManager.DcmKeepAliveThread", "Ignoring keepalive send uveException "
              + uveException.uveErrorCodes.uveNetworkError);
    }

    try {
      DCMResponse dcmResponse =
              new DCMResponse(keepAliveRequest.response, "dcmKeepAliveResponse");
      dcmResponse.parseResponse();
      // A status code starting with "0." takes the reply branch; a null or any other code goes to
      // checkErrorResponse.
      if (dcmResponse.statusCode != null
              && dcmResponse.statusCode.startsWith("0.")) {
        if (dcmResponse.shutdown) {
          uveManager.instance.reset();
          result = KeepAliveResult.FAILURE;
        } else {
          if (dcmResponse.hasStbInfo) {
            // In this branch metrics and lastKeepAliveTime stay unchanged, and the daemon thread
            // handles the STB info without blocking this loop.
            CompanionInitThread initThread = new CompanionInitThread(dcmResponse);
            initThread.setDaemon(true);
            initThread.start();
          } else {
            // Successful keep alive
            metrics.clear();
            // E.g. sent at 1,000,000 ms, a keepAliveIfNeeded call at 1,600,000 ms finds an age of
            // 600000, under 660000, and sends nothing.
            lastKeepAliveTime = sendTime;
          }
        }
      } else {
        // Only session expiry changes the result here; other errors leave SUCCESS, so run() keeps
        // looping.
        if (uveManager.checkErrorResponse(keepAliveRequest, dcmResponse)) {
          if (dcmResponse.sessionExpired) {
            uveManager.reportError(
                    new uveException(ErrorMessage.sessionExpired,
                            uveException.uveErrorCodes.uveLibrarySessionExpired), callbacks);
            uveManager.instance.reset();
            result = KeepAliveResult.FAILURE;
          }
        }
      }
    } catch (XmlPullParserException e) {
      UveLog.logWarnWithTrace("uveManager.DcmKeepAliveThread", "XmlPullParserException", e);
      uveException error =
              new uveException(ErrorMessage.appIssue,
                      uveException.uveErrorCodes.uveInternalError);
      uveManager.reportError(error, callbacks);
      uveManager.instance.reset();
      result = KeepAliveResult.FAILURE;
    } catch (IOException e) {
      UveLog.logErrorWithTrace("uveManager.DcmKeepAliveThread", "IOException", e);
      uveException error =
              new uveException(ErrorMessage.appIssue, uveException.uveErrorCodes.uveNetworkError);
      uveManager.reportError(error, callbacks);
      uveManager.instance.reset();
      result = KeepAliveResult.FAILURE;
    } catch (uveException error) {
      // Network errors, matched by numeric code, are logged and ignored so the next interval
      // retries.
      if (error.getErrorCode() == uveException.uveErrorCodes.uveNetworkError.getErrorCode()) {
        UveLog.logError("uveManager.DcmKeepAliveThread", "Ignoring NetworkError in Keepalive");
      } else {
        uveManager.reportError(error, callbacks);
        uveManager.instance.reset();
        result = KeepAliveResult.FAILURE;
      }
    }
    return result;
  }
  
  public final Outcome keepAliveIfNeeded() {
    Outcome outcome = Outcome.Failure;
    long currentTime = System.currentTimeMillis();
    // E.g. at 1,000,000 ms the cutoff is 340000; a reference time below it makes a keepalive
    // necessary.
    long oldestAllowedKeepAliveTime = currentTime - keepAlivePeriod;
    boolean isKeepAliveNecessary = false;
    // In any state other than LibraryReady nothing is sent and Success is returned.
    if (uveManager.instance.getDiscoveryState().equals(uveManager.DiscoveryState.LibraryReady)) {

      // Zero means no keepalive has succeeded yet, so startTime is used; if run() has not started,
      // startTime is also 0 and a send is advised.
      if (lastKeepAliveTime == 0) {
        if (startTime < oldestAllowedKeepAliveTime) {
          isKeepAliveNecessary = true;
        }
      } else {
        if (lastKeepAliveTime < oldestAllowedKeepAliveTime) {
          isKeepAliveNecessary = true;
        }
      }
    }
    if (isKeepAliveNecessary) {
      UveLog.logVerbose("uveManager.DcmKeepAliveThread", "KA: KeepAlive is advised");
      KeepAliveResult keepAliveResult = sendKeepAlive();
      if (keepAliveResult.equals(KeepAliveResult.SUCCESS)) {
        UveLog.logVerbose("uveManager.DcmKeepAliveThread", "KA: stay ready keepalive send is successful");
        outcome = Outcome.Success;
      } else {
        UveLog.logVerbose("uveManager.DcmKeepAliveThread",
                "KA: stay ready keepalive received unsuccessful response");
        // Stops this keepalive thread, not the calling thread.
        interrupt();
      }
    } else {
      UveLog.logVerbose("uveManager.DcmKeepAliveThread",
              "KA: Keepalive not needed for this stayReady request");
      outcome = Outcome.Success;
    }
    return outcome;
  }
}
