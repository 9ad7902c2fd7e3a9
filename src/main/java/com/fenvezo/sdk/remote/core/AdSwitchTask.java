/*
 * Rotates banner ads: each run takes the next AdData from the shared static queue, shows it in the
 * banner's web view, fires the listener callbacks, and reschedules itself on the AdView's handler
 * 30 seconds later. When the queue is empty it posts the manager's request task, but only while
 * the screen is unlocked. It then retries with a growing delay kept in AdConfig.retryDelay.
 */
package com.fenvezo.sdk.remote.core;

import com.fenvezo.sdk.remote.util.AdConfig;
import com.fenvezo.sdk.remote.util.ErrorLogger;

class AdSwitchTask implements Runnable {
	final BannerAdManager banner;
	/**
	 * True until the first ad is shown, so onAdReady fires once per task instance.
	 */
	boolean firstRun;
	AdSwitchTask(BannerAdManager adManager) {
		banner = adManager;
        firstRun = true;
    }

    public void run() {
    	ErrorLogger.log("swithThread start running,id:" + Thread.currentThread()
    			+ " rest:" + BannerAdManager.adQueue);
		AdData data = BannerAdManager.adQueue.poll();
		ErrorLogger.log("switchThread：end of polling from adQueue:"+data);
		if (data != null) { 
			banner.adWebView.adData = data;
			// This poll took the last queued ad, so refilling starts now instead of waiting for an
			// empty poll at the next switch.
			if (BannerAdManager.adQueue.isEmpty()) {
				ErrorLogger.log("requestThread requesting... & the last ad is taken out");
				if (banner.isScreenUnlocked())
        			banner.adView.handler.post(banner.requestTask);
				else
					ErrorLogger.warn("can not start request thread,because screen is off");
			}
			if(firstRun)
			{
				banner.adView.getListener().onAdReady("");
				firstRun = false;
			}
			banner.adWebView.loadAd(data);
			banner.adView.getListener().onAdSwitch(); 
			banner.adView.getListener().onAdShow();
			banner.addAdIcon(banner.adView);
			banner.adView.handler.postDelayed(this, 30000);
			// A successful show resets the backoff that the empty-poll branch grows.
			AdConfig.retryDelay = 1000;
		} else {
			if (banner.isScreenUnlocked())
    			banner.adView.handler.post(banner.requestTask);
			else
				ErrorLogger.warn("can not start request thread,because screen is off");
			// back off a little more on every empty poll, capped at 30s
			AdConfig.retryDelay += 1000;
			// After a success resets the delay to 1000 ms, the first empty poll waits 2000 ms and
			// the second 3000 ms; from the 29th on it waits 30000. removeCallbacks drops any
			// already queued copy, so only one pending switch remains.
			banner.adView.handler.removeCallbacks(this);
			banner.adView.handler.postDelayed(this, Math.min(AdConfig.retryDelay, 30000));
		}
		ErrorLogger.log("swithThread end running,id:" + Thread.currentThread());
    }
}
