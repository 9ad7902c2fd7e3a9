/*
 * Holds the per-slot state for native ads. It starts a background fetch on construction and on
 * refresh, keeps the id, impression and click data of the latest ads, and reports impressions and
 * clicks by matching the caller's id against those records. NativeAdRequest snapshots adRecords
 * into previousAds and sets refreshing while a fetch runs, so clicks during a refresh resolve
 * against the ads already on screen. TouchTracker writes the down and up coordinates that the
 * click report reads.
 */
package com.fenvezo.sdk.remote.core;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.fenvezo.sdk.remote.NativeObject;
import com.fenvezo.sdk.remote.util.AdClickReporter;
import com.fenvezo.sdk.remote.util.ErrorLogger;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class NativeAdLoader {
  View adView, clickView;
  JSONObject responseJson = new JSONObject();
  /**
   * Snapshot of adRecords taken when a fetch starts; clicks use it while refreshing is true.
   */
  JSONArray previousAds = new JSONArray();
  /**
   * One object per ad with id, impression and click, rebuilt by each successful fetch.
   */
  JSONArray adRecords = new JSONArray();
  NativeObject nativeObject;
  String slotId;

  boolean refreshing = false;
  /**
   * Last ACTION_DOWN and ACTION_UP positions in view pixels, written by TouchTracker; all zero
   * until the first touch.
   */
  double downX, downY, upX, upY;
  /**
   * Static, so at most one fetch runs at a time across all loaders; a fetch started meanwhile
   * returns at once.
   */
  static AtomicBoolean requestInFlight = new AtomicBoolean(false);
  /**
   * One runnable is reused for every fetch; each call starts it on a new thread.
   */
  Runnable fetchTask = new NativeAdRequest(this);

  public NativeAdLoader(NativeObject nativeObject, String slotId) {
    this.nativeObject = nativeObject;
    this.slotId = slotId;
    // Listener callbacks for this fetch arrive on this worker thread, not the UI thread.
    new Thread(fetchTask).start();
  }

  public void refresh() {
    if (nativeObject != null || slotId != null) {
      ErrorLogger.log("nativead beging refresh ad");
      new Thread(fetchTask).start();
    }
  }

  public void reportImpression(Context context, String idString, View view) {
    try {
      ErrorLogger.log("NativeAds.setAdImpression id:" + idString);
      for (int i = 0; i < adRecords.length(); i++) {
        JSONObject jo = adRecords.getJSONObject(i);
        // Every record whose id matches gets its own reporter thread, so duplicate ids report more
        // than once.
        if (jo.getString("id").equals(idString)) {
          new Thread(new ImpressionReporter(this, jo, context)).start();
        }
      }
      // Click coordinates are only captured on a view passed here, because this is where the touch
      // listener is installed.
      if (view != null) {
        adView = view;
        adView.setOnTouchListener(new TouchTracker(this));
      }

    } catch (Exception e) {
      ErrorLogger.log("NativeAds.setAdImpression error:" + e);
    }
  }

  public String getAbsoluteClickPosition() {
    String absoluteCll = "";
    JSONObject clickPositionJo = new JSONObject();
    try {
      // The casts truncate, so a coordinate of 123.7 is sent as the string "123".
      clickPositionJo.put("down_x", String.valueOf((int) downX));
      clickPositionJo.put("down_y", String.valueOf((int) downY));
      clickPositionJo.put("up_x", String.valueOf((int) upX));
      clickPositionJo.put("up_y", String.valueOf((int) upY));
      absoluteCll = clickPositionJo.toString();
    } catch (Exception e) {
      e.printStackTrace();
    }
    ErrorLogger.log("native ad 绝对点击位置为：" + absoluteCll);
    return absoluteCll;
  }

  // Touch coordinates scaled to a 1000 x 1000 grid over the ad view
  public String getRelativeClickPosition() {
    String relativeCll = "";
    JSONObject jo = new JSONObject();
    try {
      double width = adView.getWidth();
      double height = adView.getHeight();
      ErrorLogger.log("Adview width= " + width + " height= " + height);
      // Example: width 500 and downX 125 give 1000 / 500 * 125 = 250.
      jo.put("down_x", String.valueOf((int) (1000 / width * downX)));
      jo.put("down_y", String.valueOf((int) (1000 / height * downY)));
      jo.put("up_x", String.valueOf((int) (1000 / width * upX)));
      jo.put("up_y", String.valueOf((int) (1000 / height * upY)));
      relativeCll = jo.toString();
    } catch (Exception e) {
      e.printStackTrace();
    }
    ErrorLogger.log("native ad 相对点击位置为：" + relativeCll);
    return relativeCll;
  }

  public void reportClick(Context context, String id, View view) {
    // Off the UI thread the click is dropped after printing an error.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      System.err.println("需在UI线程中调用该方法！");
      return;
    }
    if (view != null) {
      this.clickView = view;
    }
    ErrorLogger.log("NativeAds.setNativeAdClick id:" + id);

    JSONArray ads = null;
    // A running fetch fills adRecords one ad at a time, so clicks use the snapshot taken when the
    // fetch began.
    if (refreshing) {
      ads = previousAds;
    } else {
      ads = adRecords;
    }

    try {
      for (int i = 0; i < ads.length(); i++) {
        JSONObject jo = ads.getJSONObject(i);
        if (jo.getString("id").equals(id)) {
          AdClickReporter.handleClick(
              context,
              jo.getJSONObject("click"),
              getAbsoluteClickPosition(),
              getRelativeClickPosition());
        }
      }
    } catch (Exception e) {
      ErrorLogger.log("NativeAds.setNativeAdClick error:" + e);
    }
  }
}
