/*
 * Toggles video sound on a tap, using the meter's bar colour as the muted flag: white means muted
 * and green means sound on.
 */
package com.fenvezo.sdk.remote.core;

import android.graphics.Color;
import android.view.View;

class VideoSoundToggleListener implements View.OnClickListener {
    final VideoAd videoAd;
    VideoSoundToggleListener(VideoAd _videoAd){
      videoAd = _videoAd;
    }
    @Override
    public void onClick(View v) {
      // Nothing happens while the meter is hidden, as when the replay overlay is up, or when no
      // player exists.
      if (videoAd.progressView.getVisibility() != View.GONE && videoAd.mediaPlayer != null && videoAd.progressView!=null) {
        if (videoAd.progressView.getBarColor() == Color.WHITE) {
          videoAd.mediaPlayer.setVolume(1.0f, 1.0f);
          videoAd.progressView.setBarColor(Color.GREEN);
          // The first unmute hides the sound hint icon for good; muting again does not bring it
          // back.
          if (videoAd.soundIcon != null && videoAd.soundIcon.getVisibility() == View.VISIBLE) {
            videoAd.soundIcon.clearAnimation();
            videoAd.soundIcon.setVisibility(View.GONE);
          }
        } else {
          if (videoAd.progressView.getBarColor() == Color.GREEN) {
            videoAd.mediaPlayer.setVolume(0f, 0f);
            videoAd.progressView.setBarColor(Color.WHITE);
          }
        }
      }
    }

}
