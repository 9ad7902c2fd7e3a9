/*
 * Removes the splash from the screen on the handler's thread and then tells the listener it was
 * dismissed.
 */
package com.fenvezo.sdk.remote.core;

import android.view.ViewGroup;

import com.fenvezo.sdk.remote.AdView;
import com.fenvezo.sdk.remote.util.ErrorLogger;

class SplashDismissTask implements Runnable {
    final SplashAdView splashView;
    SplashDismissTask(SplashAdView splashAdView){
      splashView = splashAdView;
    }
    @Override
    public void run() {
      try {
        ViewGroup adViewParent =(ViewGroup) splashView.getParent();
      // When the parent is an AdView, that AdView is also detached from its own parent. The splash
      // is then removed from it in either case.
      if (adViewParent instanceof AdView ) {
        ViewGroup parent2 = (ViewGroup) adViewParent.getParent();
        parent2.removeView(adViewParent);
      }
      adViewParent.removeView(splashView);
        splashView.adView.getListener().onDismiss();
      } catch (Exception e) {
        ErrorLogger.logException(e);
      }

    }
}
