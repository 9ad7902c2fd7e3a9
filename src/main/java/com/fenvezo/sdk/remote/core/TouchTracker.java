/*
 * Records where a touch on a native ad view goes down and comes up, storing them in the loader for
 * the click report.
 */
package com.fenvezo.sdk.remote.core;

import android.view.MotionEvent;
import android.view.View;

import com.fenvezo.sdk.remote.util.ErrorLogger;

class TouchTracker implements View.OnTouchListener   {
    final NativeAdLoader loader;
    TouchTracker(NativeAdLoader _loader) {
          loader = _loader;
    }
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            loader.downX = event.getX();
            loader.downY = event.getY();
            ErrorLogger.log("down X= " + loader.downX + "    down Y = " + loader.downY);
            break;

          case MotionEvent.ACTION_UP:
            loader.upX = event.getX();
            loader.upY = event.getY();
            ErrorLogger.log("up X= " + loader.upX + "    up Y = " + loader.upY);
            break;
          default:
            break;
          }
            // Returning false leaves the event unconsumed, so the view's own click handling still
            // runs.
            return false;
        }
    
}
