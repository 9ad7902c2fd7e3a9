/*
 * Performs one native ad fetch on a background thread. It claims the shared in-flight flag, builds
 * a request for ad type 4, posts it, and turns each returned ad into a tracking record in the
 * loader and a display entry for the listener. On success the listener gets a JSON string holding
 * a nativeAds array. Every failure path calls onAdFailed instead. The flag is cleared at the end
 * of the method, or on the early return for a wrong ad type.
 */
package com.fenvezo.sdk.remote.core;

import com.fenvezo.sdk.remote.util.AdClickReporter;
import com.fenvezo.sdk.remote.util.AdUtil;
import com.fenvezo.sdk.remote.util.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONObject;

class NativeAdRequest implements Runnable {
  final NativeAdLoader loader;
  NativeAdRequest(NativeAdLoader _loader) {
    loader = _loader;
  }
    @Override
    public void run(){
      // getAndSet makes the check and the claim one atomic step, so two threads cannot both see
      // false.
      boolean lastRequestInFlight = NativeAdLoader.requestInFlight.getAndSet(true);
      
      if (lastRequestInFlight) {
        return;
      }
      loader.refreshing = true;
      // Only a reference is kept; the fresh array assigned below leaves this snapshot untouched.
      loader.previousAds = loader.adRecords;
      JSONObject dataObj =
          AdUtil.buildAdRequest(
              loader.nativeObject.getContext(),
              4,
              loader.slotId);
      ErrorLogger.log("NativeRq: " + dataObj);
      // Make the actual request!

      String res =
          AdClickReporter.postRequest(
                  loader.nativeObject.getContext(), "https://ads.sdkhost.example/search.shtml", dataObj)
              .replaceAll("[\\t\\n\\r]", " ");
      try {
        // Any parse or missing-field error jumps to the catch, which calls onAdFailed with an
        // empty string.
        JSONObject json = new JSONObject(res);
        ErrorLogger.log("response>>>:" + json);
        if (json.optBoolean("success")) {
          JSONArray nativeAdsJsonArray = json.getJSONArray("ads");
          if (nativeAdsJsonArray != null && nativeAdsJsonArray.length() > 0) {

            JSONArray adsArray = new JSONArray();
            // A fresh array, so previousAds keeps the old records while this one fills.
            loader.adRecords = new JSONArray();
            for (int i = 0; i < nativeAdsJsonArray.length(); i++) {
              // Refuse any ad that isn't a native ad
              if (nativeAdsJsonArray.getJSONObject(i).optInt("type") != 4) {
                // One non-native entry aborts the whole batch and drops the ads parsed before it.
                // The flag is released here because this return skips the reset at the end, and
                // refreshing is left true.
                loader.nativeObject
                    .getListener()
                    .onAdFailed("please check you adslot,it's not native type!!");
                loader.adRecords = loader.previousAds; // the host keeps the ads that it has
                NativeAdLoader.requestInFlight.set(false);
                return;
              }
              JSONObject nativeJo =
                  new JSONObject(nativeAdsJsonArray.get(i).toString())
                      .getJSONObject("native_material");

              NativeMaterial nativeMaterial = new NativeMaterial();
              nativeMaterial.parse(nativeJo);

              // The id falls back to the array index, so the third ad without an id gets "2". The
              // display entry below uses the same fallback, so both carry the same id.
              JSONObject jo =
                new JSONObject()
                    .put("id", nativeJo.optString("id", i + ""))
                    .put("impression", nativeMaterial.getImpressionUrls())
                    .put("click", nativeMaterial.getClickJson());                
              loader.adRecords.put(jo);
                        
              ErrorLogger.log("impressionAndClickArray =" + loader.adRecords.toString());
              JSONObject imageSize = nativeJo.optJSONObject("image_size");
              // A missing image_size makes both w and h default to 1.
              if (imageSize == null) {
                imageSize = new JSONObject();
              }
              JSONObject oneAd =
                  new JSONObject()
                      .put("title", nativeJo.optString("title", ""))
                      .put("id", nativeJo.optString("id", i + ""))
                      .put("desc1", nativeJo.optString("description", ""))
                      .put("imgurl", nativeJo.optString("image_url", ""))
                      .put("logourl", nativeJo.optString("logo_url", ""))
                      .put("appname", nativeJo.optString("app_name", ""))
                      .put("w", imageSize.optInt("width", 1))
                      .put("h", imageSize.optInt("height", 1));
              adsArray.put(oneAd);
            }

            loader.nativeObject
                .getListener()
                .onAdReady(new JSONObject().put("nativeAds", adsArray).toString());
            // Only this success path clears refreshing; empty or unsuccessful responses leave it
            // true.
            loader.refreshing = false;
          } else {
            // response holds no ads
            loader.nativeObject
            .getListener()
            .onAdFailed(
                new JSONObject().put("eid", 1).put("info", "no ads return.").toString());
          }

        } else {
          loader.nativeObject
              .getListener()
              .onAdFailed(
                  new JSONObject().put("eid", 1).put("info", "no ads return.").toString());
        }

      } catch (Exception e) {
        // Control continues past the catch, so an exception still releases the in-flight flag.
        loader.nativeObject.getListener().onAdFailed("");
        ErrorLogger.logException(e);
      }
      
      //执行完成
      NativeAdLoader.requestInFlight.set(false);
    }
}
