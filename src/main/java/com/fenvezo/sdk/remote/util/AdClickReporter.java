/*
 * Handles the SDK's HTTP traffic and ad clicks. Every request goes through open, which sets
 * timeouts and the user agent saved by saveUserAgent. All the click entry points end in
 * openLanding. openLanding fires each click tracker from a background thread with the touch
 * coordinates added, then starts the landing Activity in the proxy package. The network methods
 * never throw: failures are logged and become "", null or nothing.
 */
package com.fenvezo.sdk.remote.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenvezo.sdk.remote.AdView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK's traffic: ad requests, images, tracking requests, and clicks, which are reported to
 * the ad's click trackers and open the landing page in the proxy app's Activity.
 */
public final class AdClickReporter {

	/** The proxy app's Activity that hands its calls to App2Activity. */
	static final String LANDING_ACTIVITY = "com.fenvezo.sdk.ProxyActivity";
	/**
	 * The counter behind generateViewId. It starts at 1 and is shared by every caller in the
	 * process.
	 */
	private static final AtomicInteger nextViewId = new AtomicInteger(1);

	private AdClickReporter() {
	}

	public static void saveUserAgent(Context context, String userAgent) {
		PrefsStore.prefs(context).edit().putString("user_agent", userAgent).apply();
	}

	/**
	 * Connecting may take 6 s and each read 10 s. A null context, or an empty saved value, skips
	 * the saved user agent and leaves HttpURLConnection's default.
	 */
	private static HttpURLConnection open(Context context, String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(6 * 1000);
		conn.setReadTimeout(10 * 1000);
		if (context != null) {
			String userAgent = PrefsStore.prefs(context).getString("user_agent", "");
			if (userAgent.length() > 0)
				conn.setRequestProperty("User-Agent", userAgent);
		}
		return conn;
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;)
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	/** POSTs the JSON and returns the answer's body, or "" when there is none. */
	public static String postRequest(Context context, String url, JSONObject data) {
		HttpURLConnection conn = null;
		try {
			conn = open(context, url);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(data.toString().getBytes("UTF-8"));
			out.close();
			// A status of 400 or more makes getInputStream throw, so server errors also come back
			// as "".
			return new String(readAll(conn.getInputStream()), "UTF-8");
		} catch (Exception e) {
			ErrorLogger.logException(e);
			return "";
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	public static Bitmap downloadBitmap(String url) {
		HttpURLConnection conn = null;
		try {
			conn = open(null, url);
			byte[] bytes = readAll(conn.getInputStream());
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (Exception e) {
			ErrorLogger.logException(e);
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/** One GET; the caller runs it off the main thread. */
	public static void sendTrackingRequest(Context context, String url) {
		HttpURLConnection conn = null;
		try {
			conn = open(context, url);
			// getResponseCode sends the GET and waits for the status; the body is never read.
			ErrorLogger.log("tracking", url, conn.getResponseCode());
		} catch (Exception e) {
			ErrorLogger.logException(e);
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/** One of the SDK's own images, from assets/ on the class path. */
	public static Bitmap loadAssetBitmap(String name) {
		try {
			// Looks up assets/name on this class's class path, not through the app's AssetManager.
			// A missing name gives a null stream, readAll then throws, and the result is null.
			InputStream in = AdClickReporter.class.getClassLoader().getResourceAsStream("assets/" + name);
			byte[] bytes = readAll(in);
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (Exception e) {
			ErrorLogger.logException(e);
			return null;
		}
	}

	public static boolean isPortrait(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/** View.generateViewId for the systems that lack it. */
	public static int generateViewId() {
		return nextViewId.getAndIncrement();
	}

	/** A native or splash click: {"url": landing page, "murl": [click trackers], "extra"}. */
	public static void handleClick(Context context, JSONObject click, String absolute, String relative) {
		openLanding(context, click.optString("url"), click.optString("extra", "{}"),
				click.optJSONArray("murl"), absolute, relative);
	}

	/** An interstitial click: adDetail is the ad's click JSON. */
	public static void reportClick(Context context, JSONObject adDetail, String absolute, String relative) {
		handleClick(context, adDetail, absolute, relative);
	}

	/** A click in a banner page: {"url", "extra"}; the extra's "murl" names the click trackers. */
	public static void report(Context context, JSONObject data, String absolute, String relative)
			throws JSONException {
		String extra = data.optString("extra", "{}");
		openLanding(context, data.getString("url"), extra,
				new JSONObject(extra).optJSONArray("murl"), absolute, relative);
	}

	private static void openLanding(final Context context, String url, String extra,
			final JSONArray trackers, final String absolute, final String relative) {
		if (trackers != null) {
			new Thread(new Runnable() {
				public void run() {
					for (int i = 0; i < trackers.length(); i++) {
						String tracker = trackers.optString(i);
						try {
							// abs and rel are joined with & when the tracker already has a query,
							// otherwise with ?. For example, tracker t?ad=1 with absolute {"x":1}
							// becomes t?ad=1&abs=%7B%22x%22%3A1%7D&rel=.... A failure on one
							// tracker is logged and the loop goes on.
							sendTrackingRequest(context, tracker + (tracker.contains("?") ? "&" : "?")
									+ "abs=" + URLEncoder.encode(absolute, "UTF-8")
									+ "&rel=" + URLEncoder.encode(relative, "UTF-8"));
						} catch (Exception e) {
							ErrorLogger.logException(e);
						}
					}
				}
			}).start();
		}
		Intent intent = new Intent();
		intent.setClassName(AdView.getProxyPackName(), LANDING_ACTIVITY);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("url", url);
		intent.putExtra("extra", extra);
		context.startActivity(intent);
	}
}
