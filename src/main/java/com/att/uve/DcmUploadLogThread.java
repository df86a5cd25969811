package com.att.uve;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The Class DcmUploadLogThread.
 */
final class DcmUploadLogThread extends Thread {

  /** Metrics to upload. */
  private Metrics metrics;
  
  /** is this thread used to upload metrics */
  private boolean isMetricsUpload = false;
    
  /**
   * Started at construction for log uploads only, and finished with the outcome in the finally
   * block.
   */
  private Metrics.Timing timing;
  
  /**
   * Instantiates a new dcm upload log thread.
   */
  DcmUploadLogThread() {
    super();
    setName("DcmUploadLogThread");
    // With no manager metrics there is no timing, and the finally block skips it.
    if (uveManager.instance.metrics != null) {
      timing = uveManager.instance.metrics.startTiming(Metrics.Metric.sendlog);
    }
    this.metrics = null;
    isMetricsUpload = false;
  }

  DcmUploadLogThread(Metrics aMetrics) {
    super();
    setName("DcmUploadLogThread");
    // Empty or null metrics leave the field null, and that null is what gets passed to the
    // request.
    if (aMetrics != null && aMetrics.hasData()) {
      this.metrics = aMetrics;
    }
    // Metrics uploads get one attempt and clear the manager's shared metrics on success.
    isMetricsUpload = true;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Thread#run()
   */
  @Override
  public final void run() {
    boolean success = false;
    int uploadCount = 0; // the number of times attempting to upload.
    int maxUploadAttempts = 3; // the maximum number of times to attempt to
    // upload the logs.
    DcmUploadLogRequest dcmUploadRequest = null;
    DCMResponse dcmResponse = null;

    try {
      if (this.isMetricsUpload) {
        maxUploadAttempts = 1;
        dcmUploadRequest = new DcmUploadLogRequest(metrics);
      } else {
        // Flush the log messages out.
        UveLog.flushLog();
        // Log uploads get up to three attempts.
        maxUploadAttempts = 3;
        dcmUploadRequest = new DcmUploadLogRequest(uveManager.instance.context, true);
      }
      boolean loopit = false;
      do {
        try {
          uploadCount++;

          dcmUploadRequest.send();
          dcmResponse =
                  new DCMResponse(dcmUploadRequest.response, "dcmUploadLogResponse");
          if (dcmResponse.parseResponse()) {
            success = true;
          }

        } catch (XmlPullParserException e) {
          UveLog.logWarnWithTrace("uveManager.DcmUploadLogThread",
                  "XmlPullParserException in DcmUploadLogThread ", e);
        } catch (IOException e) {
          UveLog.logWarnWithTrace("uveManager.DcmUploadLogThread",
                  "IOException in DcmUploadLogThread ", e);
        } catch (uveException e) {
          UveLog.logWarnWithTrace("uveManager.DcmUploadLogThread",
                  "uveException in DcmUploadLogThread", e);
        } catch (OutOfMemoryError e) {
          UveLog.logWarnWithTrace("uveManager.DcmUploadLogThread",
                  "OutOfMemoryException in DcmUploadLogThread", e);
          // After an OutOfMemoryError the thread pauses 5 s before deciding whether to retry.
          try {
            Thread.sleep(5000);
          } catch (InterruptedException ignored) {
          }
        }

        // It retries only when a response object exists, its status is neither "Success" (any
        // case) nor a 5.x code, and attempts remain; if the first send throws, dcmResponse stays
        // null and the loop ends.
        loopit = dcmResponse != null
                && (dcmResponse.statusDescription == null
                        || !(dcmResponse.statusDescription.equalsIgnoreCase("Success")
                                || dcmResponse.isStatusGroup5))
                && uploadCount < maxUploadAttempts;

      } while (loopit);
    } finally {
      if (this.isMetricsUpload) {
        if (success) {
          // This clears uveManager.instance.metrics, the shared set, not the field.
          uveManager.instance.metrics.clear();
        } else {
          UveLog.logDebug("uveManager.DcmUploadLogThread", "Metrics failed to upload");
        }
      } else if (timing != null) {
        if (success) {
          timing.finish(Metrics.Outcome.success);
        } else {
          timing.finish(Metrics.Outcome.failure);
        }
      }
    }
  }
}
