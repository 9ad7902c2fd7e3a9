/*
 * Mirrors a WebView's load progress onto a ProgressBar, hiding the bar once loading completes.
 */
package com.fenvezo.sdk.remote.core;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

	 class ProgressWebChromeClient extends WebChromeClient {
		final ProgressBar progressBar;
	final	 LoadingPageView container;

		ProgressWebChromeClient(LoadingPageView container,ProgressBar pb) {
			this.container = container;
			progressBar = pb;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			progressBar.setProgress(newProgress);
			// At 100 the bar is hidden; any lower value, such as 40, makes it visible again, so a
			// new load shows it.
			if (newProgress >= 100) {
				progressBar.setVisibility(View.GONE);
			} else {
				progressBar.setVisibility(View.VISIBLE);
			}
		}

	}
