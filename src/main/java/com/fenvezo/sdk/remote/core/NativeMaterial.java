/*
 * Pulls the tracking parts out of a non-banner ad's material JSON and fires its impressions. parse
 * must run first; until then both values are empty. Missing arrays in the material become empty
 * arrays, never null.
 */
package com.fenvezo.sdk.remote.core;

import android.content.Context;

import com.fenvezo.sdk.remote.util.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a splash, interstitial or native ad needs beside its picture: its impression urls and its
 * click JSON {"url": landing page, "murl": [click trackers]}.
 */
class NativeMaterial {
	private JSONArray impressionUrls = new JSONArray();
	private JSONObject clickJson = new JSONObject();

	void parse(JSONObject material) throws JSONException {
		JSONArray impressions = material.optJSONArray("impression_urls");
		JSONArray clicks = material.optJSONArray("click_urls");
		impressionUrls = impressions == null ? new JSONArray() : impressions;
		// A missing landing_url becomes "" through optString, so the url key is always present.
		clickJson = new JSONObject().put("url", material.optString("landing_url"))
				.put("murl", clicks == null ? new JSONArray() : clicks);
	}

	JSONArray getImpressionUrls() {
		return impressionUrls;
	}

	JSONObject getClickJson() {
		return clickJson;
	}

	JSONObject getAdDetail() {
		return clickJson;
	}

	/** Called on the UI thread: the requests go from a thread of their own. */
	void reportImpression(Context context) {
		try {
			// The whole impression array goes to ImpressionReporter as one record under
			// "impression"; put's checked JSONException is only logged.
			JSONObject record = new JSONObject().put("impression", impressionUrls);
			new Thread(new ImpressionReporter(null, record, context)).start();
		} catch (JSONException e) {
			ErrorLogger.logException(e);
		}
	}
}
