/*
 * Close-button handler for the inline layout; it calls closeAd, which detaches the view and queues
 * the next load.
 */
package com.fenvezo.sdk.remote.core;

import android.view.View;

class CloseButtonListener implements View.OnClickListener{
	final InterstitialAdView owner;
	CloseButtonListener(InterstitialAdView owner){this.owner = owner;}
	public void onClick(View v){
		owner.closeAd();
	}
}
