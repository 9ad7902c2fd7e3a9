/*
 * A WebView set up for ad landing pages, with JavaScript and script-opened windows on, zoom on, no
 * HTTP cache, and remote debugging matched to the host app's debuggable flag. The constructor
 * wires in a JsBridge exposed to page scripts, a download listener and an AdWebViewClient. That
 * client reads navListener back from this view to report back and forward availability.
 */
package com.fenvezo.sdk.remote.core;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.fenvezo.sdk.remote.util.AdDownloadListener;
import com.fenvezo.sdk.remote.util.ErrorLogger;

import org.json.JSONObject;

import java.lang.reflect.Method;

public class AdWebView extends WebView {
	NavigationListener navListener;

	public AdWebView(Activity activity, Handler handler) {
		super(activity);
		WebSettings webSettings = getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setNeedInitialFocus(false);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// The method is looked up by reflection, so where it does not exist the catch only logs
		// and construction continues; calling it on this still reaches the static method.
		try {
			Method m = WebView.class.getMethod(
					"setWebContentsDebuggingEnabled", Boolean.TYPE);
			boolean debuggable = (activity.getApplicationInfo().flags
					& ApplicationInfo.FLAG_DEBUGGABLE) != 0;
			m.invoke(this, debuggable);
			ErrorLogger.log("setWebContentsDebuggingEnabled(" + debuggable + ")");
		} catch (Exception e) {
			ErrorLogger.log("no setWebContentsDebuggingEnabled");
		}
		// Page scripts see the bridge as the global FENVEZO object.
		addJavascriptInterface(new JsBridge(this, handler),"FENVEZO");
		setDownloadListener(new AdDownloadListener(activity, new JSONObject()));
		setWebViewClient(new AdWebViewClient(this,activity));
	}

	/**
	 * A null listener is ignored, so an earlier listener stays in place; AdWebViewClient reads
	 * this field on each navigation callback.
	 */
	public void setNavListener(NavigationListener listener) {
		if (listener != null) {
			navListener = listener;
		}
	}
	
	interface NavigationListener {
		public void onBackEnableChanged(boolean enable);

		public void onForwardEnableChanged(boolean enable);
	}
}
