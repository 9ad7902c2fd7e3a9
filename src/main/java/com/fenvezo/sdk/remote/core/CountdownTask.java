/*
 * Runs on a background thread, counting VideoAd.secondsLeft down once a second and posting a text
 * update to the UI handler on each tick; starting from 5, it posts six updates for 5 through 0 and
 * leaves the field at -1.
 */
package com.fenvezo.sdk.remote.core;

class CountdownTask implements Runnable {
    final VideoAd videoAd;

    CountdownTask(VideoAd videoAd) {
        this.videoAd = videoAd;
    }

    public void run() {
    	try {
    	if(videoAd.timeText != null) {
	        for (; videoAd.secondsLeft >= 0; videoAd.secondsLeft--) {
	            videoAd.adView.handler.post(this.videoAd.countdownTextTask);
	            // Thread.sleep blocks, so this task must not run on the UI thread.
	            Thread.sleep(1000);
	        }
    	}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
}
