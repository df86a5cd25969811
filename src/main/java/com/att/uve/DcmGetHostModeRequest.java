package com.att.uve;

import java.io.IOException;
import java.util.UUID;

/**
 * The DCMGetHostModeRequest builds the dcmGetHostModeCert request, with the session data, a random nonce and the
 * maximum wait time.
 */
final class DcmGetHostModeRequest extends DcmRequest {
    protected String nonce = null;

    /** Constructor that names the request and builds it at once. */
    DcmGetHostModeRequest() {
        super("DcmGetHostModeCert");
        requestType = Metrics.Metric.dcmgethostmodecert;
        execute();
    }

    /**
     * Generate the request with the session, a nonce and the maximum wait time. The nonce is a random UUID string.
     */
    @Override
    protected final void execute() {
        try {
            nonce = UUID.randomUUID().toString();

            startRequest("dcmGetHostModeCert");
            writeSession(uveManager.instance.sessionState.getSessionId(), uveManager.daisDeviceId,
                    uveManager.appId);
            writeElement("nonce", nonce);

            writeElement("maximumWaitTime", "30");
            finishTrace();
        } catch (IllegalArgumentException e) {
            UveLog.logWarnWithTrace("DCMGetHostModeRequest", "IllegalArgumentException: ", e);
        } catch (IllegalStateException e) {
            UveLog.logWarnWithTrace("DCMGetHostModeRequest", "IllegalStateException: ", e);
        } catch (IOException e) {
            UveLog.logWarnWithTrace("DCMGetHostModeRequest", "IOException: ", e);
        } catch (uveException e) {
            UveLog.logWarnWithTrace("DCMGetHostModeRequest", "uveException: Code: " + e.getErrorCode(), e);
        }
    }

}
