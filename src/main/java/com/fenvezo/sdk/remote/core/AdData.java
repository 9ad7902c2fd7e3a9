/*
 * Holds one banner ad's html and the time it was first shown. The timestamp stays 0 until
 * BannerWebView.loadAd stamps it.
 */
package com.fenvezo.sdk.remote.core;

/**
 * One banner ad: its html, and when it was first shown.
 */
class AdData {
	private final String html;
	private long timestamp;

	AdData(String html) {
		this.html = html;
	}

	String getHtml() {
		return html;
	}

	long getTimestamp() {
		return timestamp;
	}

	void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
