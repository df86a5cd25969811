package com.att.uve;

/**
 * 
 * Test our connection to the service path.
 * 
 */
final class SvcPathCheckCommand extends uveBaseOpenURLCommand {
	public SvcPathCheckCommand(String inUrl, boolean sendRedirectLocation) {
		// The base constructor always gets false here, whatever sendRedirectLocation holds.
		super(inUrl, false);
		metricName = Metrics.Metric.svcpathcheck;
	}
}
