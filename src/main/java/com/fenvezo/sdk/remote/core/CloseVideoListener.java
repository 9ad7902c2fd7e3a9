/*
 * Handles the close button of a VideoAd. When closing is allowed, it detaches the ad's root view
 * from the hierarchy, along with an AdView that directly wraps it. It then clears the root view's
 * children and stops and releases the media player. Any exception is printed and swallowed,
 * leaving the ad in whatever state it had reached.
 */
package com.fenvezo.sdk.remote.core;

import android.view.View;
import android.view.ViewGroup;

import com.fenvezo.sdk.remote.AdView;
import com.fenvezo.sdk.remote.util.ErrorLogger;

class CloseVideoListener implements View.OnClickListener {
    final VideoAd videoAd;

    CloseVideoListener(VideoAd videoAd) {
        this.videoAd = videoAd;
    }

    public void onClick(View v) {
    	// Clicks before showCloseButton is set do nothing.
    	if(videoAd.showCloseButton) {
	    	try {
		        ViewGroup parent = (ViewGroup) videoAd.totalView.getParent();
		        // When the video sits directly in an AdView, that AdView is also removed from its
		        // own parent, so no empty container is left behind.
		        if (parent instanceof AdView)
		        {
		        	((ViewGroup)parent.getParent()).removeView(parent);
		        }
		        parent.removeView(videoAd.totalView);
		        videoAd.totalView.removeAllViews();
		        if (videoAd.mediaPlayer != null) {
		            if (videoAd.mediaPlayer.isPlaying())
		                videoAd.mediaPlayer.stop();
		            ErrorLogger.log("video close has done,mplayer release!!!!!");
		            videoAd.mediaPlayer.release();
		            // Nulling the player marks it as released, so code that checks mediaPlayer !=
		            // null won't touch it again.
		            videoAd.mediaPlayer = null;
		        }
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
    	}
    }
}
