/*
 * Owns one banner slot: it builds a full-size BannerWebView inside the AdView and holds the
 * request and switch tasks that are posted on the AdView's handler. The ad queue is static, so
 * every banner instance draws from one pool of fetched ads, bounded by AdConfig.queueSize.
 * Construction starts a request when the pool is empty; later requests come from AdSwitchTask.
 * destroyBanner tears down only the web view.
 */
package com.fenvezo.sdk.remote.core;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenvezo.sdk.remote.AdView;
import com.fenvezo.sdk.remote.util.AdConfig;
import com.fenvezo.sdk.remote.util.ErrorLogger;
import com.fenvezo.sdk.remote.util.AdUtil;
import com.fenvezo.sdk.remote.util.AdClickReporter;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class BannerAdManager {

	/**
	 * Shared by all instances; ArrayBlockingQueue is thread-safe, and poll returns null on empty
	 * instead of blocking.
	 */
	static BlockingQueue<AdData> adQueue = new ArrayBlockingQueue<AdData>(
            AdConfig.queueSize);
	AdView adView;
	String slotId;
	BannerWebView adWebView;
	private ImageView adIconView;
	/**
	 * Field initializers run before the constructor body, so both requestTask and the switchTask
	 * declared further down exist when the constructor posts requestTask.
	 */
	Runnable requestTask = new AdRequestTask(this);
	public BannerAdManager(AdView adContainer, String slotId) {
		this.adView = adContainer;
		this.slotId = slotId;
		adWebView = new BannerWebView(adView);
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		adWebView.setLayoutParams(params1);
		adContainer.addView(adWebView);

		// Skips the request when other banners have already filled the shared queue.
		if (adQueue.isEmpty()) {
            ErrorLogger.log("requestThread requesting... & cause of AdView initialized");
            adContainer.handler.post(requestTask);
        }
		ErrorLogger.log("AdView initialized");
	}
	
	/**
	 * Returns false while the keyguard restricts input; callers use this to avoid fetching ads
	 * while the lock screen is up.
	 */
	final boolean isScreenUnlocked() {
		Context context = adView.getContext();
		KeyguardManager mKeyguardManager = (KeyguardManager) context
				.getSystemService(Context.KEYGUARD_SERVICE);
		return !mKeyguardManager.inKeyguardRestrictedInputMode();
	}

	/**
	 * Adds the ad marker once; later calls find adIconView set and return, so this can run after
	 * every switch. The bitmap's pixel size divided by 1.5 is used as dips: a 60x30 bitmap becomes
	 * 40x20 dp, anchored bottom-right.
	 */
	public void addAdIcon(AdView adView) {
		if (adIconView == null) {
			Bitmap adIconBitmap = AdClickReporter.loadAssetBitmap("adicon.png");
			adIconView = new ImageView(adView.getContext());
			// Not clickable or focusable, so touches fall through to the ad web view underneath.
			adIconView.setClickable(false);
			adIconView.setFocusable(false);
			adIconView.setImageBitmap(adIconBitmap);
			final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					AdUtil.dipToPx(adView.getContext(),
							(float) (adIconBitmap.getWidth()/1.5)), AdUtil.dipToPx(
							adView.getContext(),
							(float) (adIconBitmap.getHeight()/1.5)));
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			adView.addView(adIconView, params);
			ErrorLogger.log("banner adicon initialized");
		}
	}
	public Runnable switchTask = new AdSwitchTask(this);

	/**
	 * Hides, stops and destroys the web view; adWebView must not be used afterwards.
	 */
	public void destroyBanner() {
		ErrorLogger.log("banner view ondestroy");
		adWebView.setVisibility(View.GONE);
		adWebView.stopLoading();
		adWebView.destroy();
	}
}
