/*
 * Holds per-session settings as plain mutable fields behind package-level getters and setters, and
 * the constructor calls reset so a new instance starts from defaults. reset gives empty strings,
 * zero timeouts and cache lifetime, -1 for priority, the background processing limit and default
 * app access, and fresh empty lists. The list setters store the caller's list reference and the
 * getters return the stored list itself, so changes made through either side are visible to the
 * other.
 */
package com.att.uve;

import java.util.ArrayList;
import java.util.List;

final class SessionState {
	private String sessionId;
	private int priority;
	private long keepAliveInterval;
	private long networkChangeTimeoutMs;
	private long maxBackgroundProcessingMs;
	private String reportLevel;
	private String allowUrlLayers;
	private String mpfListenerUrl;
	private List<String> blackListedUrls;
	private List<String> blackListedOperations;
	private List<String> whiteListedOperations;
	private int defaultAppAccess;
	private long cacheLifetimeMs;
	
	/**
	 * Constructs a SessionState object with default values.
	 */
	public SessionState() {
		// Building through reset keeps the defaults in one place, so a new instance always matches
		// a reset one.
		reset();
	}
	
	/**
	 * Resets all values to defaults.
	 */
	final void reset() {
		sessionId = "";
		// -1 for priority, maxBackgroundProcessingMs and defaultAppAccess marks "unset", distinct from 0.
		priority = -1;
		// Both timeouts and cacheLifetimeMs default to 0 and have no separate unset marker, so a 0
		// from their getters can mean either never set or set to 0.
		keepAliveInterval = 0;
		networkChangeTimeoutMs = 0;
		maxBackgroundProcessingMs = -1;
		reportLevel = "";
		allowUrlLayers = "";
		mpfListenerUrl = "";
		// New empty lists are allocated rather than clearing the old ones, so a list a caller got
		// from a getter or passed to a setter keeps its contents after reset.
		blackListedUrls = new ArrayList<String>(0);
		blackListedOperations = new ArrayList<String>(0);
		whiteListedOperations = new ArrayList<String>(0);
		defaultAppAccess = -1;
		cacheLifetimeMs = 0;
	}
	
	final String getSessionId() {
		return sessionId;
	}
	
	final void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
	final int getPriority() {
		return priority;
	}
	
	final void setPriority(int priority) {
		this.priority = priority;
	}
	
	final long getKeepAliveInterval() {
		return keepAliveInterval;
	}

	final void setKeepAliveInterval(long keepAliveInterval) {
		this.keepAliveInterval = keepAliveInterval;
	}

	final long getNetworkChangeTimeoutMs() {
		return networkChangeTimeoutMs;
	}

	final void setNetworkChangeTimeoutMs(long networkChangeTimeoutMs) {
		this.networkChangeTimeoutMs = networkChangeTimeoutMs;
	}

	final long getMaxBackgroundProcessingMs() {
		return maxBackgroundProcessingMs;
	}

	final void setMaxBackgroundProcessingMs(long maxBackgroundProcessingMs) {
		this.maxBackgroundProcessingMs = maxBackgroundProcessingMs;
	}

	final String getReportLevel() {
		return reportLevel;
	}

	final void setReportLevel(String reportLevel) {
		this.reportLevel = reportLevel;
	}

	final String getAllowUrlLayers() {
		return allowUrlLayers;
	}

	final void setAllowUrlLayers(String allowUrlLayers) {
		this.allowUrlLayers = allowUrlLayers;
	}

	final String getMpfListenerUrl() {
		return mpfListenerUrl;
	}

	final void setMpfListenerUrl(String mpfListenerUrl) {
		this.mpfListenerUrl = mpfListenerUrl;
	}

	final List<String> getBlackListedUrls() {
		return blackListedUrls;
	}

	/**
	 * The argument is stored as is, with no copy or null check; passing null makes
	 * getBlackListedUrls return null, and the other two list setters behave the same way.
	 */
	final void setBlackListedUrls(List<String> list) {
		this.blackListedUrls = list;
	}

	final List<String> getBlackListedOperations() {
		return blackListedOperations;
	}

	final void setBlackListedOperations(List<String> list) {
		this.blackListedOperations = list;
	}

	final List<String> getWhiteListedOperations() {
		return whiteListedOperations;
	}

	final void setWhiteListedOperations(List<String> list) {
		this.whiteListedOperations = list;
	}

	final int getDefaultAppAccess() {
		return defaultAppAccess;
	}

	final void setDefaultAppAccess(int defaultAppAccess) {
		this.defaultAppAccess = defaultAppAccess;
	}

	final long getCacheLifetimeMs() {
		return cacheLifetimeMs;
	}

	final void setCacheLifetimeMs(long cacheLifetimeMs) {
		this.cacheLifetimeMs = cacheLifetimeMs;
	}
}
