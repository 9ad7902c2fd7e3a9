/*
 * Holds the WebView and Handler passed in; AdWebView registers an instance with page scripts as
 * the FENVEZO object.
 */
package com.fenvezo.sdk.remote.core;

import android.os.Handler;
import android.webkit.WebView;

public class JsBridge {
	WebView webView;
	Handler handler;
	
	public JsBridge(WebView webView,Handler handler) {
		this.webView=webView;
		this.handler=handler;
	}

}
