/*
 * When an animation ends, removes the VideoAd's sound icon from its root view by posting this same
 * object as a Runnable, rather than removing the icon inside the animation callback.
 */
package com.fenvezo.sdk.remote.core;

import android.view.animation.Animation;

class RemoveViewAnimationListener implements Animation.AnimationListener, Runnable {
    final VideoAd videoAd;

    RemoveViewAnimationListener(VideoAd videoAd) {
        this.videoAd = videoAd;
    }

    public void onAnimationStart(Animation animation) {
    }

    public void onAnimationEnd(Animation animation) {
        // the end comes while the parent draws: remove the icon once that frame is done
        videoAd.totalView.post(this);
    }

    public void run() {
        videoAd.totalView.removeView(videoAd.soundIcon);
    }

    public void onAnimationRepeat(Animation animation) {
    }
}
