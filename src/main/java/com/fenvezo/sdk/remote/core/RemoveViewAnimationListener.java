package com.fenvezo.sdk.remote.core;

import android.view.animation.Animation;

class RemoveViewAnimationListener implements Animation.AnimationListener {
    final VideoAd videoAd;

    RemoveViewAnimationListener(VideoAd videoAd) {
        this.videoAd = videoAd;
    }

    public void onAnimationStart(Animation animation) {
    }

    public void onAnimationEnd(Animation animation) {
        videoAd.totalView.removeView(videoAd.soundIcon);
    }

    public void onAnimationRepeat(Animation animation) {
    }
}
