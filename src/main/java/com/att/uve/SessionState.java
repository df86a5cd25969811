package com.att.uve;

import java.util.ArrayList;
import java.util.List;

/**
 * Mutable session holder. Every field has a default and is restored by reset().
 */
final class SessionState {
	private String name;
	private int priority;
	private long timestamp;
	private long duration;
	private long deadline;
	private String label;
	private String title;
	private String subtitle;
	private List<String> tags;
	private List<String> aliases;
	private List<String> ids;
	private int count;
	private long cacheLifetimeMs;
	
	/**
	 * Constructs a SessionState object with default values.
	 */
	public SessionState() {
		reset();
	}
	
	/**
	 * Resets all values to defaults.
	 */
	final void reset() {
		name = "";
		// -1 for priority, deadline and count marks "unset", distinct from 0.
		priority = -1;
		timestamp = 0;
		duration = 0;
		deadline = -1;
		label = "";
		title = "";
		subtitle = "";
		// New lists are created, so lists handed out earlier are not cleared.
		tags = new ArrayList<String>(0);
		aliases = new ArrayList<String>(0);
		ids = new ArrayList<String>(0);
		count = -1;
		cacheLifetimeMs = 0;
	}
	
	final String getName() {
		return name;
	}
	
	final void setName(String name) {
		this.name = name;
	}
	
	final int getPriority() {
		return priority;
	}
	
	final void setPriority(int priority) {
		this.priority = priority;
	}
	
	final long getTimestamp() {
		return timestamp;
	}

	final void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	final long getDuration() {
		return duration;
	}

	final void setDuration(long duration) {
		this.duration = duration;
	}

	final long getDeadline() {
		return deadline;
	}

	final void setDeadline(long deadline) {
		this.deadline = deadline;
	}

	final String getLabel() {
		return label;
	}

	final void setLabel(String label) {
		this.label = label;
	}

	final String getTitle() {
		return title;
	}

	final void setTitle(String title) {
		this.title = title;
	}

	final String getSubtitle() {
		return subtitle;
	}

	final void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	final List<String> getTags() {
		return tags;
	}

	final void setTags(List<String> list) {
		// Stores the given reference as is, including null.
		this.tags = list;
	}

	final List<String> getAliases() {
		return aliases;
	}

	final void setAliases(List<String> list) {
		this.aliases = list;
	}

	final List<String> getIds() {
		return ids;
	}

	final void setIds(List<String> list) {
		this.ids = list;
	}

	final int getCount() {
		return count;
	}

	final void setCount(int count) {
		this.count = count;
	}

	final long getCacheLifetimeMs() {
		return cacheLifetimeMs;
	}

	final void setCacheLifetimeMs(long cacheLifetimeMs) {
		this.cacheLifetimeMs = cacheLifetimeMs;
	}
}
