/*
 * Close-button handler for the floating ad; it delegates to dismissFloat and so has no effect
 * unless the window is visible.
 */
package com.fenvezo.sdk.remote.core;

import android.view.View;

class FloatCloseListener implements View.OnClickListener {
	final FloatAdManager floatManager;

	FloatCloseListener(FloatAdManager floatManager) {
		this.floatManager = floatManager;
	}

	public void onClick(View v) {
		floatManager.dismissFloat();
	}
}
