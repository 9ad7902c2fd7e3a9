/*
 * Starts a prepared video ad. It attaches the player to the surface, begins playback muted,
 * notifies the listener, starts the sound hint animation and starts the countdown.
 */
package com.fenvezo.sdk.remote.core;

import android.media.MediaPlayer;

import com.fenvezo.sdk.remote.util.ErrorLogger;

class VideoPreparedListener implements MediaPlayer.OnPreparedListener{
    final VideoAd videoAd;
    VideoPreparedListener(VideoAd _videoAd){
      videoAd = _videoAd;
      
    }
    @Override
    public void onPrepared(MediaPlayer mp) {
      videoAd.mediaPlayer.setDisplay(videoAd.surfaceHolder);
      // Playback always starts muted; VideoSoundToggleListener turns the sound on.
      videoAd.mediaPlayer.setVolume(0.0f, 0.0f);
      videoAd.mediaPlayer.start();
      videoAd.adView.getListener().onAdShow();
      if (videoAd.soundAnimation != null) {
        videoAd.soundIcon.startAnimation(videoAd.soundAnimation);
      }
      // Integer division truncates, so a 15,900 ms video gives 15 seconds.
      videoAd.secondsLeft = videoAd.mediaPlayer.getDuration() / 1000;
      ErrorLogger.log(
          "video ad width= "
              + videoAd.mediaPlayer.getVideoWidth()
              + "  height= "
              + videoAd.mediaPlayer.getVideoHeight());
      // Posted to the AdView's handler so the countdown runs on that handler's thread.
      videoAd.adView.handler.post(videoAd.countdownStartTask);
      ErrorLogger.log("video ad total time= " + videoAd.secondsLeft);

    }
}
