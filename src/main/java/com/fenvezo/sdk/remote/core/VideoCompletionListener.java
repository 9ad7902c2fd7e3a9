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
              if (videoAd.layout == null) {
                videoAd.layout = new RelativeLayout(videoAd.context);
                RelativeLayout r = new RelativeLayout(videoAd.context);

                ImageView refreshicon = new ImageView(videoAd.context);
                refreshicon.setImageBitmap(AdClickReporter.loadAssetBitmap("refresh_video.png"));
                RelativeLayout.LayoutParams re = new RelativeLayout.LayoutParams(
                        (int) (50 * AdUtil.getDisplayMetrics(videoAd.context).density),
                        (int) (50 * AdUtil.getDisplayMetrics(videoAd.context).density));
                re.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                re.addRule(RelativeLayout.CENTER_VERTICAL);
                re.rightMargin = AdUtil.dipToPx(videoAd.context, 5);
                refreshicon.setLayoutParams(re);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                  refreshicon.setId(AdClickReporter.generateViewId());
                } else {
                  refreshicon.setId(View.generateViewId());
                }

                r.addView(refreshicon);
                TextView wordString = new TextView(videoAd.context);
                wordString.setText("再看一次");
                wordString.setSingleLine();
                wordString.setTextSize(20);
                wordString.setTextColor(Color.WHITE);
                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params2.addRule(RelativeLayout.CENTER_VERTICAL);
                params2.addRule(RelativeLayout.RIGHT_OF, refreshicon.getId());
                wordString.setLayoutParams(params2);
                r.addView(wordString);
                RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                p2.addRule(RelativeLayout.CENTER_IN_PARENT);
                r.setOnClickListener(new VideoReplayListener(this));
                videoAd.layout.addView(r,p2);          
                videoAd.layout.setBackgroundColor(
                    Color.parseColor("#96000000"));
                videoAd.totalView.addView(
                    videoAd.layout,
                    p1);
                ErrorLogger.log("create video refresh button success!!");
              } else {
                videoAd.layout.setVisibility(View.VISIBLE);
              }
            } else {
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
