package com.att.uve;

import java.io.IOException;

/**
 * This class is used to create and send a Dcm Use Set Top Box request
 */

final class DcmUseStbRequest extends DcmRequest {
	private SetTopBox setTopBox;

	/**
	 * This constructor is called to create the request.
	 * This calls the execute method to fill in the data in the request.
	 * @param setTopBox
	 */
	DcmUseStbRequest(SetTopBox setTopBox) {
		super("DcmUseStb");
		this.setTopBox = setTopBox;

		super.requestType = Metrics.Metric.dcmusestb;
		// execute() reads setTopBox, so the field is assigned first.
		this.execute();
	}

	@Override
	protected final void execute() {
		try {
			this.startRequest("dcmUseStb");
			this.writeSession(uveManager.instance.sessionState.getSessionId(), uveManager.daisDeviceId, uveManager.appId);
			// Only the device id and the passcode (as nonce) are sent. ip, port and name are left
			// out.
			this.writeSetTopBox(setTopBox.getDeviceId(), null, null, null, setTopBox.getPasscode());
			this.finishTrace();
		} catch (IllegalArgumentException iae) {
			UveLog.logWarnWithTrace("DCMUseStbRequest", "IllegalArgumentException: ", iae);
		} catch (IllegalStateException ise) {
			UveLog.logWarnWithTrace("DCMUseStbRequest", "IllegalStateException: ", ise);
		} catch (IOException ioe) {
			UveLog.logWarnWithTrace("DCMUseStbRequest", "IOException: ", ioe);
		} catch (uveException uve) {
			UveLog.logWarnWithTrace("DCMUseStbRequest", "uveException: Code: " + uve.getErrorCode(), uve);
		}
	}
}
