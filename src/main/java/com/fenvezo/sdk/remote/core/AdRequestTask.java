/*
 * Fetches banner ads for the manager's slot and queues them for display. run is posted on the main
 * handler but only starts a background thread. A process-wide flag makes a run that comes while a
 * fetch is in flight do nothing. The thread posts the request JSON and offers each ad's html to
 * the shared BannerAdManager.adQueue, or else reports onAdFailed.
 */
package com.fenvezo.sdk.remote.core;

import android.content.Context;

import com.fenvezo.sdk.remote.util.AdClickReporter;
import com.fenvezo.sdk.remote.util.AdUtil;
import com.fenvezo.sdk.remote.util.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Posted on the main handler: requests banner ads for the slot from a thread of its own, one
 * request at a time, and offers each ad's html into BannerAdManager.adQueue.
 */
class AdRequestTask implements Runnable {
	/**
	 * The flag is static, so only one fetch runs at a time across every banner. fetch clears it in
	 * finally, even after a failure.
	 */
	static AtomicBoolean loading = new AtomicBoolean(false);
	final BannerAdManager banner;

	AdRequestTask(BannerAdManager banner) {
		this.banner = banner;
	}

	public void run() {
		if (loading.getAndSet(true))
			return;
		new Thread(new Runnable() {
			public void run() {
				fetch();
			}
		}).start();
	}

	private void fetch() {
		try {
			Context context = banner.adView.getContext();
			JSONObject request = AdUtil.buildAdRequest(context, 1, banner.slotId);
			ErrorLogger.log("bannerRq: " + request);
			String res = AdClickReporter.postRequest(context.getApplicationContext(),
					"https://ads.sdkhost.example/search.shtml", request).replaceAll("[\\t\\n\\r]", " ");
			JSONObject json = new JSONObject(res);
			// When postRequest fails it returns an empty body, which fails to parse, so the catch
			// reports onAdFailed(""). An answer that parses but lacks success true reports the eid
			// 1 JSON instead.
			JSONArray ads = json.optBoolean("success") ? json.getJSONArray("ads") : null;
			if (ads == null || ads.length() == 0) {
				banner.adView.getListener().onAdFailed(
						new JSONObject().put("eid", 1).put("info", "no ads return.").toString());
			} else {
				for (int i = 0; i < ads.length(); i++) {
					JSONObject material = ads.getJSONObject(i).getJSONObject("native_material");
					BannerAdManager.adQueue.offer(new AdData(material.getString("html")));
				}
			}
		} catch (Exception e) {
			banner.adView.getListener().onAdFailed("");
			ErrorLogger.logException(e);
		} finally {
			loading.set(false);
		}
	}
}
