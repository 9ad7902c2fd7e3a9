/*
 * Close-button handler for the popup layout; it calls dismiss, which removes both the view and the
 * popup.
 */
package com.fenvezo.sdk.remote.core;

import android.view.View;

class CloseClickListener implements View.OnClickListener{
	final InterstitialAdView owner;
	CloseClickListener(InterstitialAdView owner){this.owner = owner;}
	public void onClick(View v){
		owner.dismiss();
	}
}
