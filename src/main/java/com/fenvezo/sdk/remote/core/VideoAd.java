/*
 * A full-size video ad that plays a cached file in a SurfaceView inside the given AdView.
 * requestAd checks the cache record keyed by the MD5 of the video URL. If the file is not
 * complete, it starts a download and reports failure; otherwise it builds the overlay layout and
 * reports ready. playVideoAd then sets up a MediaPlayer on the cached path, with prepared,
 * completion, click and close handling in helper classes that receive this object. destroyAd stops
 * and releases the player.
 */
package com.fenvezo.sdk.remote.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.fenvezo.sdk.remote.AdView;
import com.fenvezo.sdk.remote.util.AdClickReporter;
import com.fenvezo.sdk.remote.util.AdUtil;
import com.fenvezo.sdk.remote.util.ErrorLogger;

public class VideoAd {
	public RelativeLayout totalView;
	SurfaceView surfaceView;
	RandomBarView progressView;
	SurfaceHolder surfaceHolder;
	MediaPlayer mediaPlayer;
	Context context;
	/**
	 * Initialized to -1 in the constructor; nothing in this class changes it afterwards.
	 */
	int secondsLeft;
	TextView timeText;
	private Thread worker;
	long breakpoint;
	/**
	 * Both tasks are created once in the constructor and hold a reference back to this ad.
	 */
	Runnable countdownTextTask;
	Runnable countdownStartTask;
	ImageView soundIcon;
	RelativeLayout replayOverlay;
	Animation soundAnimation;
	AdView adView;
	String videoUrl;
	boolean showCloseButton;
	public VideoAd(Context context, AdView adView, boolean showCloseButton,String videoUrl) {
		countdownTextTask = new CountdownTextUpdater(this);
		countdownStartTask = new PlaybackStarter(this);
		secondsLeft = -1;
		surfaceReady=false;
		this.showCloseButton=showCloseButton;
		this.videoUrl = videoUrl;
		this.context = context;
		this.adView = adView;
	}
	/**
	 * Becomes true once SurfaceCallback sees the surface created or changed.
	 */
	boolean surfaceReady = false;
	/**
	 * This must run before playVideoAd, which uses the surfaceView built here. When the file is
	 * not cached yet, no layout is built and the listener receives onAdFailed instead of
	 * onAdReady.
	 */
	public void requestAd() {
			String md5FileName = HttpUtils.getMD5(videoUrl);
			boolean isFileReady = HttpUtils.isFileComplete(context, md5FileName);
			if (!isFileReady) {
				Intent intent=new Intent();
				// An explicit intent to a component named by string, carrying only the URL as
				// video_url; this method returns at once without waiting for the download.
				intent.setClassName(context, "com.fenvezo.sdk.VideoService");
				intent.putExtra("video_url", videoUrl);
				
				context.startService(intent);
				ErrorLogger.log("download video file ");
				adView.getListener().onAdFailed("Ad resources are not ready,it will be downloaded in the WiFi state");
				return;
			}
			buildLayout(context);
			// Taps on the video area go to VideoSoundToggleListener.
			surfaceView.setOnClickListener(new VideoSoundToggleListener( this));
			adView.getListener().onAdReady("");
	}

	/**
	 * The path comes from the record saved under the URL's MD5; if none was saved, the
	 * empty-string default is passed on as is.
	 */
	public void playVideoAd() {
		String md5FileName = HttpUtils.getMD5(videoUrl);
		playFile(HttpUtils.getVideoFilePath(context, md5FileName));
	}

	/**
	 * Errors from setDataSource and prepare are printed and not rethrown, so the listeners are
	 * attached even after a failure.
	 */
	private void playFile(String videoPath) {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.reset();
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.setKeepScreenOn(true);
		// This method does not attach the holder to the player; the callback only sets
		// surfaceReady.
		surfaceHolder.addCallback(new SurfaceCallback());
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			mediaPlayer.setDataSource(videoPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			mediaPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mediaPlayer.setOnPreparedListener(new VideoPreparedListener(this));
		mediaPlayer
				.setOnCompletionListener(new VideoCompletionListener(this));
	
		
	}
	
	/**
	 * Each call replaces progressTask with a new CountdownTask.
	 */
	final void initProgressTask() {
		progressTask = new CountdownTask(this);
	}

	private class SurfaceCallback implements SurfaceHolder.Callback{

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			ErrorLogger.log("surface view surfaceChanged!!!");
			surfaceReady=true;
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			ErrorLogger.log("surface view surfaceCreated!!!");
			surfaceReady=true;
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			
		}
		
	}

	Runnable progressTask;

	/**
	 * Builds the layers back to front, since children added later draw above earlier ones. In
	 * order: the full-size surface, an optional 30 dp close button top right, a countdown text
	 * bottom right, a 30 by 12 dp RandomBarView top left, and a centered 50 dp sound icon. The
	 * whole layer is then added to adView.
	 */
	private void buildLayout(final Context context) {

		totalView = new RelativeLayout(context);

		surfaceView = new SurfaceView(context);
		LayoutParams svParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		totalView.addView(surfaceView, svParams);

		ImageView closeBtn = new ImageView(context);
		Bitmap closeBmp = AdClickReporter.loadAssetBitmap("lp_close_btn.png");
		closeBtn.setImageBitmap(closeBmp);
		closeBtn.setOnClickListener(new CloseVideoListener(this));
		LayoutParams ivParams = new LayoutParams(
				(int) (30 * AdUtil.getDisplayMetrics(context).density),
				(int) (30 * AdUtil.getDisplayMetrics(context).density));
		ivParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		ivParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		if(showCloseButton)
		totalView.addView(closeBtn, ivParams);

		timeText = new TextView(context);
		timeText.setTextColor(Color.WHITE);
		LayoutParams tvParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		tvParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		tvParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		totalView.addView(timeText, tvParams);
        //progressView
		progressView =  new RandomBarView(context);
		progressView.setBarColor(Color.WHITE);
		LayoutParams pvParams = new LayoutParams(
				(int) (30 * AdUtil.getDisplayMetrics(context).density),
				(int) (12 * AdUtil.getDisplayMetrics(context).density));
		pvParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		pvParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		pvParams.topMargin=AdUtil.dipToPx(context, 5.0F);
		pvParams.leftMargin=AdUtil.dipToPx(context, 5.0F);
		totalView.addView(progressView, pvParams);
		
		
		soundIcon = new ImageView(context);
		Bitmap bm=AdClickReporter.loadAssetBitmap("video_sound.png");
		soundIcon.setImageBitmap(bm);
		
		LayoutParams volumeParams = new LayoutParams(
				(int) (50 * AdUtil.getDisplayMetrics(context).density),
				(int) (50 * AdUtil.getDisplayMetrics(context).density));
		volumeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		totalView.addView(soundIcon, volumeParams);
		// Grows the icon to 1.5 times its size about its center over 1200 ms, three runs in all
		// (about 3.6 s) with repeat count 2, and does not keep the scale at the end. It is only
		// configured here, not started, and its listener receives this ad.
		soundAnimation = new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		soundAnimation.setRepeatCount(2);
		soundAnimation.setDuration(1200);
		soundAnimation.setFillAfter(false);
		soundAnimation
				.setAnimationListener(new RemoveViewAnimationListener(this));

		LayoutParams rlParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		// totalView fills adView and is what getVideoView returns.
		adView.addView(totalView, rlParams);
	}

	public View getVideoView() {
		return totalView;
	}

	  /**
	   * The player is stopped only if it is playing, then released; any exception is logged, not
	   * thrown.
	   */
	  public void destroyAd()
	  {
	    try
	    {
	      if (this.mediaPlayer != null) {
	        if (this.mediaPlayer.isPlaying()) {
	          this.mediaPlayer.stop();
	        }
	        ErrorLogger.log("destroy ad,mplayer release!!!!!");
	        this.mediaPlayer.release();
	      }
	      if (this.worker != null) {
	        this.worker.interrupt();
	        this.worker = null;
	        HttpUtils.saveFileBreakpoint(this.context, HttpUtils.getMD5(this.videoUrl), this.breakpoint);
	      }
	    }
	    catch (Exception e)
	    {
	      ErrorLogger.logException(e);
	    }
	  }

}
