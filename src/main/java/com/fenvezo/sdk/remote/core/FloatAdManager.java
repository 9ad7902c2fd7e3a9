/*
 * Shows an ad as a draggable floating window added through the WindowManager, not inside the app's
 * layout. The constructor starts FloatViewInitTask on a new thread, and createFloatView later
 * builds the window hidden and fires onAdReady. showFloat and dismissFloat switch visibility; a
 * showFloat that arrives before the window exists is remembered in pendingShow and replayed at the
 * end of createFloatView. Dismissal, through the close button or a drag release, removes the
 * window and nulls floatWindow.
 */
package com.fenvezo.sdk.remote.core;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenvezo.sdk.remote.AdView;
import com.fenvezo.sdk.remote.util.ErrorLogger;
import com.fenvezo.sdk.remote.util.AdUtil;
import com.fenvezo.sdk.remote.util.AdClickReporter;

public class FloatAdManager {
	private Context context;
	WindowManager windowManager;
	private boolean pendingShow = false;
	AdView adView;
	DraggableFloatView floatWindow;

	public FloatAdManager(Context context, AdView adView, String slotId) {
		this.context = context;
		this.adView = adView;
		Thread initFloat = new Thread(new FloatViewInitTask(this));
		initFloat.start();
	}

	/**
	 * Looks up the platform dimen status_bar_height by name and returns 0 when no id is found; the
	 * result is handed to DraggableFloatView.
	 */
	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = context.getResources().getIdentifier(
				"status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	final void createFloatView() {
		WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
		if (windowManager == null) {
			// Fetched once and reused by later calls and by the listeners that remove the window.
			windowManager = (WindowManager) context.getApplicationContext()
					.getSystemService(Context.WINDOW_SERVICE);
		}
		wmParams.format = PixelFormat.RGBA_8888;
		wmParams.gravity = Gravity.LEFT | Gravity.TOP;
		wmParams.type = WindowManager.LayoutParams.TYPE_TOAST;
		// Not focusable, so key input stays with the app underneath, while touches outside the
		// window are reported to it.
		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

		wmParams.x = 0;
		// With LEFT|TOP gravity, the window starts at the left edge, 400 px from the top.
		wmParams.y = 400;
		wmParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		wmParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

		int statusBarHeight = getStatusBarHeight();
		floatWindow = new DraggableFloatView(context, wmParams, windowManager,
				statusBarHeight);

		ImageView adImage = new ImageView(context);
		adImage.setImageBitmap(AdClickReporter.loadAssetBitmap(
				"ad_image.png"));

		RelativeLayout.LayoutParams paramsV = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		paramsV.addRule(RelativeLayout.CENTER_IN_PARENT);
		// 30 dp converted to pixels, e.g. 60 px at density 2.0; the same value sizes the close
		// button.
		paramsV.topMargin = (int) (30 * AdUtil.getDisplayMetrics(context).density);
		// The fixed id lets the close button be placed RIGHT_OF the image.
		adImage.setId(9999998);
		floatWindow.addView(adImage, paramsV);

		ImageView closeButton = new ImageView(context);
		closeButton.setImageBitmap(AdClickReporter.loadAssetBitmap(
				"lp_close_btn.png"));

		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
				(int) (30 * AdUtil.getDisplayMetrics(context).density),
				(int) (30 * AdUtil.getDisplayMetrics(context).density));
		params2.addRule(RelativeLayout.RIGHT_OF, 9999998);
		closeButton.setOnClickListener(new FloatCloseListener(this));
		floatWindow.addView(closeButton, params2);
		floatWindow.setReleaseListener(new FloatActionListener(this));
		windowManager.addView(floatWindow, wmParams);
		// Added hidden; showFloat is the only path that makes it visible.
		floatWindow.setVisibility(View.GONE);
		adView.getListener().onAdReady("");
		// Replays a showFloat that arrived before the window existed.
		if (pendingShow)
			showFloat();
		ErrorLogger.log("createFloatView!!!");
		ErrorLogger.log("createFloatView  completed!!!");
	}

	final void onClickCleanup() {
	}

	final void onCloseCleanup() {
	}

	private void onFloatShown() {
	}

	public void showFloat() {
		// Defers when there is no window yet or the window isn't hidden; the deferred request is
		// only read back in createFloatView.
		if (floatWindow == null || floatWindow.getVisibility() != View.GONE) {
			pendingShow = true;
			return;
		}
		floatWindow.setVisibility(View.VISIBLE);
		onFloatShown();
		adView.getListener().onAdShow();
	}

	public void dismissFloat() {
		// Only a visible window is dismissed; a hidden or missing one is left alone and onDismiss
		// doesn't fire.
		if (floatWindow == null || floatWindow.getVisibility() != View.VISIBLE)
			return;
		floatWindow.setVisibility(View.GONE);
		// removeViewImmediate detaches synchronously, and the null that follows sends later show
		// and dismiss calls down their early-return paths.
		windowManager.removeViewImmediate(floatWindow);
		floatWindow = null;
		System.gc();
		adView.getListener().onDismiss();
	}
}
