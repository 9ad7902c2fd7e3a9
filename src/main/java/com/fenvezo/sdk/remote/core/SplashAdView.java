/*
 * Builds a full-screen splash ad inside a host AdView and drives its life cycle through tasks
 * posted to one Handler. The constructor starts SplashLoadTask on a worker thread and attaches
 * itself hidden. The load task parses the material and downloads the bitmap, and SplashRetryTask
 * then schedules SplashShowTask. That task makes the view visible, adds the ad badge, reports the
 * impression and schedules SplashDismissTask three seconds later. destroy cancels whatever is
 * still queued.
 */
package com.fenvezo.sdk.remote.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenvezo.sdk.remote.AdView;
import com.fenvezo.sdk.remote.util.AdClickReporter;
import com.fenvezo.sdk.remote.util.AdUtil;
import com.fenvezo.sdk.remote.util.ErrorLogger;

public class SplashAdView extends RelativeLayout {
  /**
   * Bound to the Looper of the thread that constructs this view; show, retry and dismiss tasks all
   * run there.
   */
  Handler handler = new Handler();


  AdView adView;
  String slotId;
  Bitmap splashBitmap;
  ImageView imageView;
  /**
   * Filled by SplashLoadTask on the worker thread and read later by the show task and the click
   * listener.
   */
  NativeMaterial nativeMaterial = new NativeMaterial();

  public SplashAdView(Context context, AdView _adView, String _slotId) {
    super(context);
    slotId = _slotId;
    adView = _adView;
    setBackgroundColor(Color.WHITE);
    imageView = new ImageView(context);
    new Thread(loadTask).start();
    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    addView(imageView, params);
    // Stays hidden until SplashShowTask has a bitmap to display.
    setVisibility(View.GONE);
    adView.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    setOnClickListener(new SplashClickListener(this,context));
  }


  private ImageView adIconView;

  public void addAdIcon(AdView parentView) {
    // The null check keeps a repeated show from adding a second badge.
    if (adIconView == null) {
      Bitmap adIconBitmap = AdClickReporter.loadAssetBitmap("adicon.png");
      adIconView = new ImageView(parentView.getContext());
      adIconView.setClickable(false);
      adIconView.setFocusable(false);
      adIconView.setImageBitmap(adIconBitmap);
      // The asset's pixel size divided by 1.5 is passed as dp, so a 60 px wide asset becomes 40
      // dp.
      RelativeLayout.LayoutParams adIconLayout =
          new RelativeLayout.LayoutParams(
              AdUtil.dipToPx(
                  parentView.getContext(), (float) (adIconBitmap.getWidth() / 1.5)),
              AdUtil.dipToPx(
                  parentView.getContext(), (float) (adIconBitmap.getHeight() / 1.5)));
      adIconLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      adIconLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      parentView.addView(adIconView, adIconLayout);
      ErrorLogger.log("splash adicon initialized");
    }
  }

  public void destroy(){

    // Passing null removes every pending show, retry and dismiss task, so none of them runs after
    // teardown.
    handler.removeCallbacksAndMessages(null);
    if(adView != null){
    adView.removeAllViews();
    ErrorLogger.log("splashad ondestroy parentview  remove all view");
    }
    if(splashBitmap != null && !splashBitmap.isRecycled()){ 
    splashBitmap.recycle();
    splashBitmap = null;
    ErrorLogger.log("splashad ondestroy recycle bitmap!");
    }
    System.gc();
  }
  final Runnable dismissTask=new SplashDismissTask(this);
    Runnable showTask=new SplashShowTask(this);
    Runnable loadTask=new SplashLoadTask(this);
   /**
    * Posting rather than running directly keeps the removal on the handler's thread.
    */
   public void dismiss(){
      handler.post(dismissTask);
        
    }
}
