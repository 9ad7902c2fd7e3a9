/*
 * Downloads a video to local storage with resume support, keeping per-URL state in HttpUtils under
 * the URL's MD5: a downloading flag, the total length, the file path, a breakpoint and a
 * completion mark. A first connection learns the length and picks a file; a second fetches the
 * range from the saved breakpoint and writes it at the matching offset. Byte counts go into
 * service.downloadProgress as data arrives, and on an exception the count reached becomes the new
 * breakpoint.
 */
package com.fenvezo.sdk.remote.core;

import android.content.Context;

import com.fenvezo.sdk.remote.util.ErrorLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

class VideoDownloadTask implements Runnable {
	final String url;
	final Context context;
	final VideoService service;

	VideoDownloadTask(VideoService service,Context context, String url) {
		this.service = service;
		this.context = context;
		this.url = url;
	}

	@Override
	public void run() {
		long fileLen = 0;
		long downloadLen = 0;
		String fileKey = HttpUtils.getMD5(url);

		// A set flag means another task is downloading this file. The finally block clears the
		// flag on every exit after this point, including the early return for an unknown length.
		if (HttpUtils.isFileDowning(context, fileKey))
			return;
		HttpUtils.saveFileIsDowning(context, fileKey, 1);

		RandomAccessFile accessFile = null;
		HttpURLConnection conn = null;
		InputStream is = null;
		
		try {
			URL downloadUrl = new URL(this.url);
			conn = (HttpURLConnection) downloadUrl.openConnection();
			conn.setDoInput(true);
			conn.setConnectTimeout(6 * 1000);
			conn.setRequestMethod("GET");
			File saveVideoFile;
			// A length of 0 means no earlier attempt recorded one. Content-Length is -1 when the
			// server omits it; in that case no file is created and the task gives up.
			if (HttpUtils.getFileLen(context, fileKey) == 0) {
				fileLen = conn.getContentLength();
				if(fileLen > 0) {
					HttpUtils.saveFilelen(context, fileKey, fileLen);
					ErrorLogger.log("save video file len success!! file length== "
							+ fileLen);
					String videoFilePath = HttpUtils.getAvailableFilePath(
							context, fileKey, fileLen);
					HttpUtils.saveVideoFilePath(context, fileKey, videoFilePath);
					saveVideoFile = new File(HttpUtils.getVideoFilePath(
							context, fileKey));
					if (!saveVideoFile.exists()) {
						saveVideoFile.createNewFile();
					}
				}
				else
				{
					ErrorLogger.log("file length== 0000" + fileLen);
					return;
				}
			} else {
				fileLen = HttpUtils.getFileLen(context, fileKey);
				saveVideoFile = new File(HttpUtils.getVideoFilePath(
						context, fileKey));
				// A recorded length with a missing file means the file is gone, so the download
				// restarts from byte 0.
				if (!saveVideoFile.exists()) {
					saveVideoFile.createNewFile();
					HttpUtils.saveFileBreakpoint(context, fileKey, 0);
				}
			}
			
			// The first connection was only used to learn the length; a fresh one carries the
			// Range header.
			conn.disconnect();
			
			conn = (HttpURLConnection) downloadUrl.openConnection();
			conn.setDoInput(true);
			conn.setConnectTimeout(6 * 1000);
			conn.setRequestMethod("GET");
			
			// resume from the saved breakpoint
			long breakPoint = HttpUtils.getFileBreakpoint(context, HttpUtils
					.getMD5(this.url));
			// Breakpoint 4096 with fileLen 10000 sends "bytes=4096-9999".
			conn.setRequestProperty("Range", "bytes=" + breakPoint + "-"
					+ (fileLen - 1));
			int responseCode = conn.getResponseCode();
			ErrorLogger.log(" response code === " + responseCode);
			is = conn.getInputStream();
			
			// a server that ignores the Range sends the whole file: it is written from the start
			long startPoint = responseCode == HttpURLConnection.HTTP_PARTIAL ? breakPoint : 0;

			// "rwd" writes file content synchronously to the device. setLength preallocates the
			// full size when writing starts at 0.
			accessFile = new RandomAccessFile(saveVideoFile, "rwd");
			if (startPoint == 0)
				accessFile.setLength(fileLen);
			accessFile.seek(startPoint);

			byte[] buf = new byte[1024];
			int count = -1;
			// Seeds progress with the resume offset, so readers see the bytes already on disk.
			service.downloadProgress.put(this.url, startPoint);
			downloadLen = startPoint;
			while ((count = is.read(buf)) != -1) {
				accessFile.write(buf, 0, count);
				downloadLen += count;
				service.downloadProgress.put(this.url, downloadLen);
			}
			// The file is marked complete only when the bytes reached equal the recorded length.
			if (downloadLen == fileLen)
				HttpUtils.saveFileComplete(context, fileKey);
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLogger.log("save break point!!! break point= " + downloadLen);
			if (downloadLen > 0) // nothing read: the saved breakpoint still holds
				HttpUtils.saveFileBreakpoint(context, fileKey, downloadLen);
		} finally {
			if (null != is) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (null != accessFile) {
				try {
					accessFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (null != conn) {
				conn.disconnect();
			}
			HttpUtils.saveFileIsDowning(context, fileKey, 0);
		}
	}
}
