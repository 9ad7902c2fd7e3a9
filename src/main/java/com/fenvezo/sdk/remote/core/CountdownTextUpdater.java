/*
 * Posted to the UI thread by CountdownTask; writes secondsLeft as "N sec" into the countdown label
 * when one exists, reading the field at run time rather than at post time.
 */
package com.fenvezo.sdk.remote.core;

class CountdownTextUpdater implements Runnable {
    final VideoAd videoAd;

    CountdownTextUpdater(VideoAd videoAd) {
        this.videoAd = videoAd;
    }

    public void run() {
		if(videoAd.timeText != null) {
			videoAd.timeText.setText(videoAd.secondsLeft + " sec");
		}
    }
}
