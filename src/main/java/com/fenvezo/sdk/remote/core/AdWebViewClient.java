/*
 * Routes every link opened inside an ad page. Mail, map, phone and SMS schemes go to system apps,
 * http(s) stays in the same WebView, and anything else goes out as an implicit view intent. When
 * built with an AdWebView, it also pushes back and forward availability to that view's navigation
 * listener whenever history changes or a page starts.
 */
package com.fenvezo.sdk.remote.core;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenvezo.sdk.remote.util.ErrorLogger;

 class AdWebViewClient extends WebViewClient {

	 final  AdWebView webView;
	 final Context context;
	AdWebViewClient(AdWebView webView,Context context) {
		super();
		this.webView = webView;
		this.context = context;
	}

	// the banner's page: its Context need not be an Activity, and it has no navigation listener
	AdWebViewClient(WebView view) {
		this(null, view.getContext());
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		ErrorLogger.log("AdContainer shouldOverrideUrlLoading", url);

		try {
			// These four schemes open through ACTION_VIEW; if no app handles one, the catch below
			// only logs the URL.
			if ((url.startsWith("mailto:")) || (url.startsWith("geo:")) || (url.startsWith("tel:"))
					|| (url.startsWith("sms:"))) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				context.startActivity(intent);
			} else if ((url.startsWith("http:")) || (url.startsWith("https:"))) {
				view.loadUrl(url);
			} else {
				// Any other scheme gets the default category and FLAG_ACTIVITY_NEW_TASK, so it can
				// start from a Context that is not an Activity, such as the one the banner
				// constructor passes.
				Intent intent = new Intent();
				intent.setData(Uri.parse(url));
				intent.setAction(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		} catch (ActivityNotFoundException e) {
			ErrorLogger.log("AdContainer no app opens", url);
		}
		// Returning true tells the WebView the URL was handled here in every branch, including the
		// http(s) reload through loadUrl and the case where no app was found.
		return true;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		ErrorLogger.log("AdContainer onReceivedError", errorCode, description, failingUrl);
		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		// Any certificate error cancels the load instead of proceeding, and the error is only
		// logged.
		handler.cancel();
		ErrorLogger.log("AdContainer error & cancel!");
	}

	@Override
	public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
		// webView is null when built through the banner constructor, and navListener stays null
		// until setNavListener is called, so both are checked.
		if (webView != null && webView.navListener != null) {
			webView.navListener.onBackEnableChanged(webView.canGoBack());
			webView.navListener.onForwardEnableChanged(webView.canGoForward());
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// The same update runs at page start, so the toolbar buttons reflect history before the
		// page finishes loading.
		if (webView != null && webView.navListener != null) {
			webView.navListener.onBackEnableChanged(webView.canGoBack());
			webView.navListener.onForwardEnableChanged(webView.canGoForward());
		}
	}

	

}
