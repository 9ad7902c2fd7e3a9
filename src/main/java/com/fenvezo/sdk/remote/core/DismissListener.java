/*
 * Runs InterstitialAdView.dismiss whenever the popup reports it was dismissed; dismiss clears this
 * listener first to avoid running twice.
 */
package com.fenvezo.sdk.remote.core;

import android.widget.PopupWindow;

class DismissListener implements PopupWindow.OnDismissListener{
	final InterstitialAdView owner;
	DismissListener(InterstitialAdView owner){this.owner = owner;}
	@Override
	public void onDismiss() {
		owner.dismiss();
	}
}
