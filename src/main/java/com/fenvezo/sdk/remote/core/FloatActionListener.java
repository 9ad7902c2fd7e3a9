/*
 * Reacts to the floating ad being released: it reports a click to the AdView listener, runs the
 * manager's cleanup hooks, and removes the float window from the WindowManager. Because
 * floatWindow is nulled, a later showFloat only sets pendingShow.
 */
package com.fenvezo.sdk.remote.core;

import android.view.View;

class FloatActionListener implements DraggableFloatView.ReleaseListener {
	final FloatAdManager floatManager;

	FloatActionListener(FloatAdManager floatManager) {
		this.floatManager = floatManager;
	}

	public void onRelease() {
		floatManager.adView.getListener().onAdClick();
		floatManager.onCloseCleanup();
		floatManager.onClickCleanup();
		floatManager.floatWindow.setVisibility(View.GONE);
		floatManager.windowManager.removeViewImmediate(floatManager.floatWindow);
		floatManager.floatWindow = null;
		System.gc();
	}
}
