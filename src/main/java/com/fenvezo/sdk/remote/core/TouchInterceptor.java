package com.fenvezo.sdk.remote.core;

import android.view.MotionEvent;
import android.view.View;

class TouchInterceptor implements View.OnTouchListener{
	final InterstitialAdView owner;
	TouchInterceptor(InterstitialAdView owner){this.owner = owner;}
	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		if (arg1.getAction() == MotionEvent.ACTION_OUTSIDE ) {
			return true;
		}
		return false;
	}	
}
