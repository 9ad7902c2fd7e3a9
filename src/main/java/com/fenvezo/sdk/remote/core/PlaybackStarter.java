/*
 * Lazily creates the VideoAd's progress task, then starts it on a fresh thread on every run.
 */
package com.fenvezo.sdk.remote.core;

class PlaybackStarter implements Runnable {
    final VideoAd videoAd;

    PlaybackStarter(VideoAd videoAd) {
        this.videoAd = videoAd;
    }

    public void run() {
        if (videoAd.progressTask == null)
            videoAd.initProgressTask();
        new Thread(videoAd.progressTask).start();
    }
}
