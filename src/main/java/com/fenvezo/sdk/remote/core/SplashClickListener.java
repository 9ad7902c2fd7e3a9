/*
 * Handles a tap on the splash ad. It always reports the click to the listener, then hands the
 * parsed click data and the AdView's absolute and relative tap coordinates to
 * AdClickReporter.handleClick. Errors are logged and swallowed.
 */
package com.fenvezo.sdk.remote.core;

import android.content.Context;
import android.view.View;

import com.fenvezo.sdk.remote.util.AdClickReporter;
import com.fenvezo.sdk.remote.util.ErrorLogger;

import org.json.JSONObject;

class SplashClickListener implements View.OnClickListener {
    final Context context;
    final SplashAdView splashView;
    SplashClickListener(SplashAdView splashAdView,Context _context){
      context = _context;
      splashView = splashAdView;
    }
    @Override
    public void onClick(View v) {
      try {
        ErrorLogger.log("InitialAd.onClick");
        splashView.adView.getListener().onAdClick();
        JSONObject clickJsonObject = splashView.nativeMaterial.getClickJson();
        // The click is only forwarded when both "url" and "murl" are non-empty; otherwise
        // onAdClick is the only effect.
        if (!splashView.nativeMaterial.getClickJson().optString("url").isEmpty()
            && !splashView.nativeMaterial.getClickJson().optString("murl").isEmpty()) {
          AdClickReporter.handleClick(
              context,
              clickJsonObject,
              splashView.adView.getAbsoluteCoord(),
              splashView.adView.getRelativeCoord());
        }

      } catch (Exception e) {
        ErrorLogger.logException(e);
      }
    }
}
