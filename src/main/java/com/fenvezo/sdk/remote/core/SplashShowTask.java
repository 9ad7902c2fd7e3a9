/*
 * Shows the downloaded splash image stretched to fill the view. It notifies the listener, adds the
 * ad badge, reports the impression and schedules the dismissal three seconds later.
 */
package com.fenvezo.sdk.remote.core;

import android.view.View;
import android.widget.ImageView;

import com.fenvezo.sdk.remote.util.ErrorLogger;

import org.json.JSONObject;

class SplashShowTask implements Runnable{
    final SplashAdView splashView;
    SplashShowTask(SplashAdView splashAdView){
      splashView = splashAdView;
    }
    @Override
    public void run() {
      // A missing bitmap leads to failure and immediate dismissal, for instance when the download
      // is still running 3.5 s after the retry check was scheduled.
      if (splashView.splashBitmap != null && splashView.adView != null) {
        splashView.imageView.setImageBitmap(splashView.splashBitmap);
        splashView.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        splashView.setVisibility(View.VISIBLE);
        splashView.adView.getListener().onAdShow();
        if (splashView.adView != null) {
          splashView.addAdIcon(splashView.adView);
        }
        splashView.nativeMaterial.reportImpression(splashView.getContext());
        splashView.handler.postDelayed(splashView.dismissTask, 3000);
        ErrorLogger.log("initialAd showed");
      } else {
        // show got err,drop and call onAdFailed
        try {
          // Failure is reported as a JSON object with reason 1 before the dismiss task removes the
          // view.
          splashView.adView
              .getListener()
              .onAdFailed(new JSONObject().put("reason", 1).toString());
        splashView.handler.post(splashView.dismissTask);
          ErrorLogger.logError("initialAd failed");
        } catch (Exception e) {
          ErrorLogger.logException(e);
        }
      }
    }
}
