/*
 * Runs on a worker thread and fires every impression tracking URL in one ad record built by
 * NativeAdRequest, sending one request per array entry in array order.
 */
package com.fenvezo.sdk.remote.core;

import android.content.Context;

import com.fenvezo.sdk.remote.util.AdClickReporter;
import com.fenvezo.sdk.remote.util.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ImpressionReporter implements Runnable {
  final JSONObject adRecord;
  final NativeAdLoader loader;
  final Context context;

  ImpressionReporter(NativeAdLoader  _loader, JSONObject _adRecord,  Context _context) {
    context = _context;
    loader = _loader;
    adRecord = _adRecord;
  }

  @Override
  public void run() {
    try {
      // A record without an "impression" array throws here, so no request is sent and the
      // exception is only logged.
      JSONArray impressionUrls = adRecord.getJSONArray("impression");
      for (int j = 0; j < impressionUrls.length(); j++) {
        AdClickReporter.sendTrackingRequest(context, impressionUrls.get(j).toString());
      }
    } catch (JSONException e) {

      ErrorLogger.logException(e);
    }
  }
}
