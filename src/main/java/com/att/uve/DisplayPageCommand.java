/*
 * Opens a given URL through the base open-URL command, recording it under the stbdisplaypage
 * metric.
 */
package com.att.uve;

final class DisplayPageCommand extends uveBaseOpenURLCommand {
	
	DisplayPageCommand(final String url) { super(url); metricName = Metrics.Metric.stbdisplaypage; }
	
	DisplayPageCommand(final DisplayPageCommand other) { super(other); }
}
