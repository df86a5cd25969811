package com.att.uve;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class is used to create and send a Dcm Sniff Update request
 */

final class DcmSniffUpdateRequest extends DcmRequest {
	private final CopyOnWriteArrayList<SetTopBox> setTopBoxes;

	/**
	 * This constructor is called to create the request.
	 * This calls the execute method to fill in the data in the request.
	 * @param setTopBoxList
	 */
	DcmSniffUpdateRequest(CopyOnWriteArrayList<SetTopBox> setTopBoxList) {
		super("DcmSniffUpdate");
		this.setTopBoxes = setTopBoxList;

		super.requestType = Metrics.Metric.dcmsniff;
		// execute() iterates setTopBoxes, so it runs only after the list is assigned.
		this.execute();
	}

	@Override
	protected final void execute() {
		try {
			this.startRequest("dcmSniffUpdate");
			this.writeSession(uveManager.instance.sessionState.getSessionId(), uveManager.daisDeviceId, uveManager.appId);
			this.startKnownSetTopBoxes();
			// The loop iterates a snapshot of the list, so concurrent changes to it don't throw
			// here. No passcode is sent for these boxes.
			for (SetTopBox setTopBox : setTopBoxes) {
				this.writeSetTopBox(setTopBox.getDeviceId(), setTopBox.getIpAddress(), setTopBox.getPort(), setTopBox.getFriendlyName(), null);
			}
			this.endKnownSetTopBoxes();
			this.finishTrace();
		} catch (IllegalArgumentException iae) {
			UveLog.logWarnWithTrace("DCMSniffUpdateRequest", "IllegalArgumentException: ", iae);
		} catch (IllegalStateException ise) {
			UveLog.logWarnWithTrace("DCMSniffUpdateRequest", "IllegalStateException: ", ise);
		} catch (IOException ioe) {
			UveLog.logWarnWithTrace("DCMSniffUpdateRequest", "IOException: ", ioe);
		} catch (uveException uve) {
			UveLog.logWarnWithTrace("DCMSniffUpdateRequest", "uveException: Code: " + uve.getErrorCode(), uve);
		}
	}
}
