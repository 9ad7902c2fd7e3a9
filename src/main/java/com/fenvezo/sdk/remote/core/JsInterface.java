/*
 * Receives doAction calls from a banner page's JavaScript and hands each action string, wrapped in
 * a JsClickTask, to the Handler.
 */
package com.fenvezo.sdk.remote.core;

import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.fenvezo.sdk.remote.AdView;
import com.fenvezo.sdk.remote.util.ErrorLogger;

public class JsInterface {
	
	Handler handler;
	BannerWebView webView=null;
	AdView adView;
	
	public JsInterface(BannerWebView webView,Handler handler, AdView adView) {
		this.webView = webView;
		this.handler = handler;
		this.adView = adView;
	}
	
	@JavascriptInterface
	public void doAction(String action) {
		ErrorLogger.log("JsInterface.doAction," + action+" thread:"+Thread.currentThread());
		handler.post(new JsClickTask(this, action));
	}
}
