/*
 * The logic of a download service, kept in a delegate: the owning Service forwards onCreate,
 * onStartCommand and onDestroy here. Each start with a non-blank video_url records the URL with
 * progress 0 and starts a VideoDownloadTask thread. On destroy, every tracked URL's progress is
 * saved as its resume breakpoint and its downloading flag is cleared, keyed by the URL's MD5.
 */
package com.fenvezo.sdk.remote.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.fenvezo.sdk.remote.util.ErrorLogger;

import java.util.concurrent.ConcurrentHashMap;

public class VideoService {
	ConcurrentHashMap<String, Long> downloadProgress;
	private Service service;
	public VideoService(Service s) {
		service=s;
	}

	public void onCreate() {
		// onCreate must be forwarded before onStartCommand, which writes to this map.
		downloadProgress = new ConcurrentHashMap<String, Long>();
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		
		String url = "";
		// A null intent, which a sticky restart can deliver, makes getStringExtra throw; the catch
		// logs it, url stays empty, and no download starts.
		try {
			url = intent.getStringExtra("video_url");
		} catch (Exception e) {
			ErrorLogger.log("video_url is null...");
		}
		if (url != null && !"".equals(url.trim())) {
			downloadProgress.put(url, 0L);
			startDownload(service.getApplicationContext(), url);
		}
		// START_STICKY asks the system to recreate the service if it is killed.
		return Service.START_STICKY;
	}

	private void startDownload(Context context, String url) {
		Thread thread = new Thread(new VideoDownloadTask(this, context, url));
		thread.start();
	}

	public void onDestroy() {
		// The keys are copied into an array, and each key's current map value is written as its
		// breakpoint.
		Object[] keys = downloadProgress.keySet().toArray();
		for (int k = 0; k < downloadProgress.size(); k++) {
			String key = keys[k].toString();
			HttpUtils.saveFileBreakpoint(service.getApplicationContext(),
					HttpUtils.getMD5(key), downloadProgress.get(key));
			HttpUtils.saveFileIsDowning(service.getApplicationContext(),
					HttpUtils.getMD5(key), 0);
		}

	}

}
