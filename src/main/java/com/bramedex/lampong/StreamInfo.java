/*
 * Holds a stream's status, listener counts and bitrate with a fixed description.
 */
package com.bramedex.lampong;

final class StreamInfo {
	/**
	 * Single shared instance with an empty description, returned by every empty() call.
	 */
	private static final StreamInfo EMPTY = new StreamInfo("");

	boolean online;
	int currentListeners;
	int listenerLimit;
	int peakListeners;
	int maxListeners;
	int bitrate;
	private final String description;

	StreamInfo(String description) {
		this.description = description;
	}

	String getDescription() {
		return description;
	}

	static StreamInfo empty() {
		return EMPTY;
	}
}
