/*
 * Touch interceptor for the ad popup: it consumes ACTION_OUTSIDE so that a touch outside the popup
 * does not close it, and leaves every other event to the popup's normal handling.
 */
package com.fenvezo.sdk.remote.core;

import android.view.MotionEvent;
import android.view.View;

class TouchInterceptor implements View.OnTouchListener{
	final InterstitialAdView owner;
	TouchInterceptor(InterstitialAdView owner){this.owner = owner;}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_OUTSIDE ) {
			return true;
		}
		return false;
	}	
}
