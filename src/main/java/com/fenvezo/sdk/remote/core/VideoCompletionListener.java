/*
 * Handles the end of video ad playback. It releases the MediaPlayer, then either shows a dimmed
 * replay overlay over the video or, when a close button is configured, removes the video from the
 * screen. The overlay is built once and reused, and holds a centred button made of a refresh icon
 * and a label. Tapping the button runs VideoReplayListener. All errors are logged and swallowed.
 */
package com.fenvezo.sdk.remote.core;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvezo.sdk.remote.AdView;
import com.fenvezo.sdk.remote.util.AdClickReporter;
import com.fenvezo.sdk.remote.util.AdUtil;
import com.fenvezo.sdk.remote.util.ErrorLogger;

class VideoCompletionListener implements MediaPlayer.OnCompletionListener{
    final VideoAd videoAd;
    VideoCompletionListener(VideoAd _videoAd){
      videoAd = _videoAd;
    }
        @Override
        public void onCompletion(MediaPlayer mp) {
          try {
            if (videoAd.mediaPlayer != null) {
              ErrorLogger.log("video play complete,mplayer release!!!!!");
              videoAd.mediaPlayer.release();
            }
            if (!videoAd.showCloseButton) {
              // show a "watch again" overlay over the finished video
              videoAd.progressView.setVisibility(View.GONE);
              // Later completions reuse the existing overlay and only make it visible.
              if (videoAd.replayOverlay == null) {
                videoAd.replayOverlay = new RelativeLayout(videoAd.context);
                RelativeLayout replayButton = new RelativeLayout(videoAd.context);

                ImageView refreshIcon = new ImageView(videoAd.context);
                refreshIcon.setImageBitmap(AdClickReporter.loadAssetBitmap("refresh_video.png"));
                // A 50 dp square, e.g. 150 px at density 3.
                RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
                        (int) (50 * AdUtil.getDisplayMetrics(videoAd.context).density),
                        (int) (50 * AdUtil.getDisplayMetrics(videoAd.context).density));
                iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
                iconParams.rightMargin = AdUtil.dipToPx(videoAd.context, 5);
                refreshIcon.setLayoutParams(iconParams);
                // View.generateViewId exists only from API 17, so older devices take an id from
                // the helper instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                  // A unique id is needed so the label can be placed RIGHT_OF the icon below.
                  refreshIcon.setId(AdClickReporter.generateViewId());
                } else {
                  refreshIcon.setId(View.generateViewId());
                }

                replayButton.addView(refreshIcon);
                TextView replayText = new TextView(videoAd.context);
                replayText.setText("再看一次");
                replayText.setSingleLine();
                // The size is in scaled pixels, so it follows the user's font scale.
                replayText.setTextSize(20);
                replayText.setTextColor(Color.WHITE);
                RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                textParams.addRule(RelativeLayout.CENTER_VERTICAL);
                textParams.addRule(RelativeLayout.RIGHT_OF, refreshIcon.getId());
                replayText.setLayoutParams(textParams);
                replayButton.addView(replayText);
                RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                buttonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                replayButton.setOnClickListener(new VideoReplayListener(this));
                videoAd.replayOverlay.addView(replayButton,buttonParams);          
                // Black with alpha 0x96, about 59 percent opaque, so the last video frame stays
                // faintly visible.
                videoAd.replayOverlay.setBackgroundColor(
                    Color.parseColor("#96000000"));
                // Added after the video's children, so the overlay sits on top of them inside
                // totalView.
                videoAd.totalView.addView(
                    videoAd.replayOverlay,
                    overlayParams);
                ErrorLogger.log("create video refresh button success!!");
              } else {
                videoAd.replayOverlay.setVisibility(View.VISIBLE);
              }
            } else {
              // With a close button the video leaves the screen. If its parent is an AdView, that
              // AdView is detached as well, and totalView is then emptied.
              ViewGroup adViewParent =(ViewGroup) videoAd.totalView.getParent();
              if (adViewParent instanceof AdView ) {
                ViewGroup parent2 = (ViewGroup) adViewParent.getParent();
                parent2.removeView(adViewParent);
              }
              adViewParent.removeView(videoAd.totalView);
              videoAd.totalView.removeAllViews();
            }

          } catch (Exception e) {
            ErrorLogger.logException(e);
          }
        }
  
}
