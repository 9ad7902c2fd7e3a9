/*
 * Fetches and prepares the splash ad on a worker thread. It builds a request for ad type 2, posts
 * it, checks that the first returned ad is a splash, parses its material into the SplashAdView and
 * downloads its image. Only the first element of the ads array is used. Failures reach the
 * listener through onAdFailed; success calls onAdReady with an empty string.
 */
package com.fenvezo.sdk.remote.core;

import com.fenvezo.sdk.remote.util.AdClickReporter;
import com.fenvezo.sdk.remote.util.AdUtil;
import com.fenvezo.sdk.remote.util.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONObject;

class SplashLoadTask implements Runnable{
    final SplashAdView splashView;
    SplashLoadTask(SplashAdView splashAdView){
      splashView = splashAdView;
    }
    @Override
    public void run() {
      try {
        JSONObject request =
            AdUtil.buildAdRequest(
                splashView.adView.getContext(),
                2,
                splashView.slotId);
        ErrorLogger.log("splashRq: " + request);
        // Make the actual request!
        String res =
            AdClickReporter.postRequest(
                    splashView.adView.getContext().getApplicationContext(),
                    "https://ads.sdkhost.example/search.shtml",
                    request)
                .replaceAll("[\\t\\n\\r]", " ");
        JSONObject json = new JSONObject(res);
        ErrorLogger.log("response>>>" + json);
        if (json.optBoolean("success")) {
          JSONArray ads = json.getJSONArray("ads");
          if (ads != null && ads.length() > 0) {
            // On a wrong type, failure is reported and nothing is scheduled, so the view stays
            // hidden.
            if (ads.getJSONObject(0).optInt("type") != 2) {
              splashView.adView
                  .getListener()
                  .onAdFailed("please check you adslot,it's not splash type!!");
            } else {
              JSONObject splashJsonObject = ads.getJSONObject(0).getJSONObject("native_material");
              ErrorLogger.log("initialAd:" + splashJsonObject);
              splashView.nativeMaterial.parse(splashJsonObject);
              String splashUrl = splashJsonObject.getString("image_url");
              
              // Scheduled before the download, so the check runs 1.5 s later whether or not the
              // bitmap has arrived.
              splashView.handler.postDelayed(new SplashRetryTask(this),
                  1500);
              // The download blocks this worker thread, and splashBitmap stays null until it
              // returns.
              splashView.splashBitmap = AdClickReporter.downloadBitmap(splashUrl);
              splashView.adView.getListener().onAdReady("");
            }
          } else {
            splashView.adView
                .getListener()
                .onAdFailed(
                    new JSONObject().put("eid", 1).put("info", "no ads return.").toString());
          }
        } else {
          splashView.adView
              .getListener()
              .onAdFailed(
                  new JSONObject().put("eid", 1).put("info", "no ads return.").toString());
        }
      } catch (Exception e) {
        // Any network, parse or missing-field exception is reported with an empty string as the
        // reason.
        splashView.adView.getListener().onAdFailed("");
        ErrorLogger.logException(e);
      }
    }
}
