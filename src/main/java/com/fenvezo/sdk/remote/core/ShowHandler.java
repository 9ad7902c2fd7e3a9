/*
 * Main-looper handler that FetchRunnable messages when a pending ad becomes ready. It shows the ad
 * only if the request is under 2000 ms old, choosing popup or inline by the visible flag.
 * Otherwise it drops the pending request.
 */
package com.fenvezo.sdk.remote.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class ShowHandler extends Handler{
	final InterstitialAdView owner;
	ShowHandler(InterstitialAdView owner,Looper l) {
		super(l);
		this.owner = owner;
	}
	@Override
	public void handleMessage(Message m) {
		super.handleMessage(m);
		if(System.currentTimeMillis() - owner.lastShowTime < 2000){
			if ( ! owner.visible )
				owner.showInline(true);
			else
				owner.showAd(true);
		}else{
			owner.pendingShow = false;
		}
	}
}
