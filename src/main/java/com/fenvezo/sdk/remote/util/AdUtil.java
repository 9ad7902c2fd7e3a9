/*
 * Keeps ad settings for each slot in a static map and merges them into each ad request. Setters
 * must run before the slot's first request for their values to be included, and each write
 * replaces only its own key. put and buildAdRequest are both synchronized on the class, so setters
 * and request building on different threads see a consistent map.
 */
package com.fenvezo.sdk.remote.util;

import android.content.Context;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Screen helpers, and the settings that the host gives before it builds ads. What is set for a
 * slot goes out in that slot's ad requests.
 */
public final class AdUtil {

	private static final Map<String, JSONObject> slotSettings = new HashMap<String, JSONObject>();

	private AdUtil() {
	}

	public static DisplayMetrics getDisplayMetrics(Context context) {
		return context.getResources().getDisplayMetrics();
	}

	public static int dipToPx(Context context, float dp) {
		// Rounds to the nearest pixel: 1.5 dp at density 3.0 is 4.5, plus 0.5 is 5.0, so 5 px.
		return (int) (dp * getDisplayMetrics(context).density + 0.5f);
	}

	/** Width and height in dp. */
	public static void setAdSize(String pid, int width, int height) {
		put(pid, "width", width);
		put(pid, "height", height);
	}

	public static void setAdType(String pid, int type) {
		put(pid, "adtype", type);
	}

	/** How many ads at most one request for the slot asks for. */
	public static void setAdCapacity(String pid, int capacity) {
		put(pid, "capacity", capacity);
	}

	public static void setDebug(boolean isDebug) {
		ErrorLogger.debug = isDebug;
	}

	public static void preLoad(Context context, String appid) {
		PrefsStore.prefs(context).edit().putString("appid", appid).apply();
	}

	private static synchronized void put(String pid, String key, int value) {
		JSONObject settings = slotSettings.get(pid);
		if (settings == null) {
			settings = new JSONObject();
			slotSettings.put(pid, settings);
		}
		try {
			settings.put(key, value);
		} catch (JSONException e) {
			ErrorLogger.logException(e);
		}
	}

	/** The JSON posted to the ad server: the format's type code, the slot, the appid and the slot's settings. */
	public static synchronized JSONObject buildAdRequest(Context context, int type, String slotId) {
		JSONObject request = new JSONObject();
		try {
			JSONObject settings = slotSettings.get(slotId);
			// The settings are copied through their text, so adding type, slot and appid never
			// changes the stored map. A slot with no settings gets only those three keys, and
			// appid is "" until preLoad stores one.
			if (settings != null)
				request = new JSONObject(settings.toString());
			request.put("type", type).put("slot", slotId)
					.put("appid", PrefsStore.prefs(context).getString("appid", ""));
		} catch (JSONException e) {
			ErrorLogger.logException(e);
		}
		return request;
	}
}
