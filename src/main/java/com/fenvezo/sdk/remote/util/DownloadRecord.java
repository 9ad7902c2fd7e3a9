/*
 * Reads back a DOWNLIST entry written by AdDownloadListener. Only the id is kept, and a record
 * without a numeric id makes the constructor throw.
 */
package com.fenvezo.sdk.remote.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of "DOWNLIST": a download that the landing page handed to DownloadManager.
 */
public class DownloadRecord {

	private final long downloadId;

	public DownloadRecord(JSONObject record) throws JSONException {
		downloadId = record.getLong("id");
	}

	public long getDownloadId() {
		return downloadId;
	}
}
