/*
 * When a landing page starts a download, enqueues it with DownloadManager into the app's external
 * Downloads directory. It then appends a record to the DOWNLIST array in PrefsStore. Each record
 * is a copy of the constructor's info plus the download id and url, and the id is what
 * DownloadRecord reads back.
 */
package com.fenvezo.sdk.remote.util;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hands a download that the landing page starts to DownloadManager and records its id under
 * "DOWNLIST", so that DownLoadReceiver offers to install that file and no other.
 */
public class AdDownloadListener implements DownloadListener {

	private final Activity activity;
	private final JSONObject info;

	public AdDownloadListener(Activity activity, JSONObject info) {
		this.activity = activity;
		this.info = info;
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition,
			String mimetype, long contentLength) {
		try {
			// The file name is worked out from the url, Content-Disposition and mime type, and
			// also serves as the notification title.
			String name = URLUtil.guessFileName(url, contentDisposition, mimetype);
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
			request.setMimeType(mimetype);
			request.addRequestHeader("User-Agent", userAgent);
			request.setTitle(name);
			request.setNotificationVisibility(
					DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, name);
			DownloadManager manager = (DownloadManager) activity
					.getSystemService(Context.DOWNLOAD_SERVICE);
			long id = manager.enqueue(request);

			JSONArray list = PrefsStore.getJsonArray(activity, "DOWNLIST");
			// info is copied through its text, so adding id and url leaves the caller's object
			// unchanged. The whole list is read, extended and written back as one string.
			list.put(new JSONObject(info.toString()).put("id", id).put("url", url));
			PrefsStore.prefs(activity).edit().putString("DOWNLIST", list.toString()).apply();
			ErrorLogger.log("download enqueued:", id, url);
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
	}
}
