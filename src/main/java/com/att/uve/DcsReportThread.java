/*
 * Sends one DCMReportRequest on its own thread and parses the reply as a dcmReportResponse. It
 * only logs at debug level when parsing returns false or any exception is thrown, and nothing is
 * retried or returned to the caller.
 */
package com.att.uve;

final class DcsReportThread extends Thread {

  private DCMReportRequest request = null;
  
  DcsReportThread(DCMReportRequest request) {
    this.request = request;
  }

  @Override
  public final void run() {
    try {
      request.send();
      DCMResponse response = new DCMResponse(request.response, "dcmReportResponse");
      if (response.parseResponse()) {
        // no-op
      } else {
        UveLog.logDebug("uveManager.DcsReportThread", "Failed to log DcmReport for STB Hello - "
                + request.getStatus());
      }
    } catch (Exception e) {
      UveLog.logDebugWithTrace("uveManager.DcsReportThread", "Failed to log DcmReport for STB Hello - "
              + request.getStatus(), e);
    }
  }
}
