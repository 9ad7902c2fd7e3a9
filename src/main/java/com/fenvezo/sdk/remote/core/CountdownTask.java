package com.fenvezo.sdk.remote.core;

class CountdownTask implements Runnable {
    final VideoAd videoAd;

    CountdownTask(VideoAd videoAd) {
        this.videoAd = videoAd;
    }

    public void run() {
    	try {
    	if(videoAd.timeText != null) {
	        for (; videoAd.state >= 0; videoAd.state--) {
	            videoAd.adView.handler.post(this.videoAd.startTask);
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
