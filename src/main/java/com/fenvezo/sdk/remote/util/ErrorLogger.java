/*
 * All output depends on the static debug flag, which AdUtil.setDebug sets. While it is false,
 * every method returns without writing.
 */
package com.fenvezo.sdk.remote.util;

import android.util.Log;

/**
 * The SDK's one logger. Nothing is written until AdView.setDebug(true) turns it on.
 */
public final class ErrorLogger {

	private static final String TAG = "FenvezoSdk";
	static boolean debug = false;

	private ErrorLogger() {
	}

	/** Joins the values with spaces; a Throwable among them also logs its stack trace. */
	public static void log(Object... values) {
		if (!debug)
			return;
		StringBuilder sb = new StringBuilder();
		Throwable thrown = null;
		for (Object value : values) {
			if (value instanceof Throwable)
				thrown = (Throwable) value;
			// Values are joined with single spaces, and a null prints as "null". For example,
			// log("tracking", url, 200) writes "tracking <url> 200". If several Throwables are
			// given, only the last is attached.
			sb.append(sb.length() == 0 ? "" : " ").append(value);
		}
		Log.d(TAG, sb.toString(), thrown);
	}

	public static void info(String msg) {
		if (debug)
			Log.i(TAG, msg);
	}

	public static void debug(String msg) {
		if (debug)
			Log.d(TAG, msg);
	}

	public static void warn(String msg) {
		if (debug)
			Log.w(TAG, msg);
	}

	public static void error(Exception e) {
		logError(e);
	}

	public static void logException(Exception e) {
		logError(e);
	}

	public static void logError(Exception e) {
		if (debug)
			Log.e(TAG, String.valueOf(e), e);
	}

	public static void logError(String msg) {
		if (debug)
			Log.e(TAG, msg);
	}
}
