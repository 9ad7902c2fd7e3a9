/*
 * Handles a click on the popup ad image. It tells the host listener about the click, then reports
 * it with the absolute and per-mille relative touch points the view recorded. Exceptions are only
 * logged.
 */
package com.fenvezo.sdk.remote.core;

import android.view.View;

import com.fenvezo.sdk.remote.util.AdClickReporter;
import com.fenvezo.sdk.remote.util.ErrorLogger;

class ImageClickListener implements View.OnClickListener{
	final InterstitialAdView owner;
	ImageClickListener(InterstitialAdView owner){this.owner = owner;}
	public void onClick(View v){
		try{
			owner.adView.getListener().onAdClick();
			//上报点击的绝对位置和相对位置
			AdClickReporter.reportClick(owner.getContext(), owner.tracker.getAdDetail(), owner.getAbsoluteTouchPosition(), owner.getRelativeTouchPosition());
		}catch(Exception ex){
			ErrorLogger.error(ex);
		}
	}
}
