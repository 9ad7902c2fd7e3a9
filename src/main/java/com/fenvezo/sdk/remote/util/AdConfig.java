/*
 * Global mutable banner tuning read by the banner classes. Changing a field affects every AdView
 * in the process at once.
 */
package com.fenvezo.sdk.remote.util;

/**
 * Banner settings shared by every AdView.
 */
public final class AdConfig {

	/** How many banner ads BannerAdManager.adQueue holds. */
	public static int queueSize = 10;

	/** AdSwitchTask's back-off in ms after an empty poll; a shown ad resets it. */
	public static int retryDelay = 1000;

	private AdConfig() {
	}
}
