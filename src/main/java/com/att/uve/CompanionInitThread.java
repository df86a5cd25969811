/*
 * Runs one background attempt to reach a box directly from a DCMResponse: it builds a SetTopBox
 * from the response's address, port, id, client versions and pairing set, then calls initCompanion
 * and connect with an https form of the response URL. The attempt is timed, and any exception is
 * logged rather than thrown.
 */
package com.att.uve;

final class CompanionInitThread extends Thread {
	private DCMResponse response = null;
	private String url = null;
	
	CompanionInitThread(final DCMResponse response) {
		this.response = response;
	}
	
	@Override
	public final void run() {
		final Metrics.Timing timeWrapper = Metrics.startTiming(Metrics.Metric.svcpathcheck);
		Metrics.Outcome outcome = Metrics.Outcome.failure;
		try {
			// Always use https
			if (!response.stbUrl.contains("https")) {
				url = response.stbUrl.replaceFirst("http", "https");
			}
			else {
				url = response.stbUrl;
			}
			final SetTopBox stb = new SetTopBox(null, response.stbIp, response.stbPort, response.stbId);
			stb.setClientVersions(response.stbClientVersion, response.stbAltClientVersion);
			stb.setClientVersion(response.stbClientVersion);
			stb.setPairingSet(response.stbPairingSet);
			UveLog.logDebug("ServicePathCheckThread", "Begin STB Companion Init Protocol");
			stb.initCompanion();
			stb.connect(url, true);
			outcome = Metrics.Outcome.success;
			UveLog.logDebug("ServicePathCheckThread", "End STB Companion Init Protocol without exception");
		}
		catch (Exception ex) {
			UveLog.logErrorWithTrace("ServicePathCheckThread", "The STB Companion Init Protocol threw an exception", ex);
		}
		finally {
			if (timeWrapper != null) {
				timeWrapper.finish(outcome);
			}
		}
	}
}
