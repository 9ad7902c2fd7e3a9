/*
 * Replays a finished video ad when the overlay button is tapped. The sound meter is brought back
 * in its white state before playback restarts.
 */
package com.fenvezo.sdk.remote.core;

import android.graphics.Color;
import android.view.View;

class VideoReplayListener implements View.OnClickListener {

  final VideoCompletionListener completionListener;

  VideoReplayListener(VideoCompletionListener videoCompletionListener) {
    completionListener = videoCompletionListener;
  }

  @Override
  public void onClick(View v) {
    completionListener.videoAd.replayOverlay.setVisibility(View.GONE);
    completionListener.videoAd.progressView.setVisibility(View.VISIBLE);
    // White marks the muted state, matching the muted start in VideoPreparedListener.
    completionListener.videoAd.progressView.setBarColor(Color.WHITE);
    completionListener.videoAd.playVideoAd();

  }
}
