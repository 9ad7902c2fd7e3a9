/*
 * Every SDK preference lives in one private SharedPreferences file, which prefs opens on each
 * call.
 */
package com.fenvezo.sdk.remote.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The SDK's SharedPreferences: the appid, the user agent and the "DOWNLIST" of downloads.
 */
public final class PrefsStore {

	private PrefsStore() {
	}

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("FENVEZO_SDK", Context.MODE_PRIVATE);
	}

	/** The array kept under key, empty when there is none or it doesn't parse. */
	public static JSONArray getJsonArray(Context context, String key) {
		try {
			// A missing key reads as "[]", so the first use returns an empty array. Text that does
			// not parse is logged and also gives an empty array, and a caller that writes the
			// array back replaces that text.
			return new JSONArray(prefs(context).getString(key, "[]"));
		} catch (JSONException e) {
			ErrorLogger.logException(e);
			return new JSONArray();
		}
	}
}
