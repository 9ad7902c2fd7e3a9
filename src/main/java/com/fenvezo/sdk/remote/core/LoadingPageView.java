/*
 * A vertical in-app browser for an ad's landing page: a 40 dp toolbar with back and forward
 * buttons, a 5 dp progress bar, then an AdWebView filling the rest. The view registers itself as
 * the web view's navigation listener, so AdWebViewClient enables or disables the buttons as
 * history changes. ProgressWebChromeClient drives the bar and hides it. destroyView stops and
 * destroys the web view and detaches this layout from its parent.
 */
package com.fenvezo.sdk.remote.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.fenvezo.sdk.remote.util.AdClickReporter;
import com.fenvezo.sdk.remote.util.AdUtil;
import com.fenvezo.sdk.remote.util.ErrorLogger;

import org.json.JSONObject;

public class LoadingPageView extends LinearLayout implements
		View.OnClickListener, AdWebView.NavigationListener {
	AdWebView webView;
	RelativeLayout toolbar;
	ImageView backButton;
	ImageView forwardButton;
	Activity activity;

	/**
	 * The extra argument is not read here. Sizes are dp scaled by display density; at density 2.0,
	 * for example, the toolbar is 80 px tall, each button is 50 px square with a 20 px side
	 * margin, and the progress bar is 10 px tall.
	 */
	public LoadingPageView(final Activity context,final Handler handler,String landingPage,JSONObject extra) {
		super(context);
		this.activity = context;
		setOrientation(LinearLayout.VERTICAL); // set orientation as vertical
		toolbar = new RelativeLayout(context);
		toolbar.setId(898989);
		LayoutParams adparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, (int) (40 * AdUtil.getDisplayMetrics(
						context).density));
		addView(toolbar, adparams);
		backButton = new ImageView(context);
		backButton.setOnClickListener(this);
		RelativeLayout.LayoutParams backButtonParams = new RelativeLayout.LayoutParams(
				(int) (25 * AdUtil.getDisplayMetrics(context).density),
				(int) (25 * AdUtil.getDisplayMetrics(context).density));
		backButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		backButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
		backButtonParams.leftMargin = (int) (10 * AdUtil.getDisplayMetrics(context).density);
		toolbar.addView(backButton, backButtonParams);

		forwardButton = new ImageView(context);
		forwardButton.setOnClickListener(this);
		RelativeLayout.LayoutParams forwardButtonParams = new RelativeLayout.LayoutParams(
				(int) (25 * AdUtil.getDisplayMetrics(context).density),
				(int) (25 * AdUtil.getDisplayMetrics(context).density));
		forwardButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		forwardButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
		forwardButtonParams.rightMargin = (int) (10 * AdUtil.getDisplayMetrics(context).density);
		toolbar.addView(forwardButton, forwardButtonParams);
		// This runs after both buttons exist, since it sets their backgrounds.
		setButtonDrawables();

		ProgressBar pb = new ProgressBar(context, null,
				android.R.attr.progressBarStyleHorizontal);
		pb.setMax(100);
		LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				(int) (5 * AdUtil.getDisplayMetrics(context).density));

		addView(pb, params);
		Drawable seekBg = new ColorDrawable(0xffe0e0e0);
		Drawable seekPro = new ColorDrawable(0xff00ffff);
		Drawable seekSecondPro = new ColorDrawable(0xffff850a);

		// Each foreground color is wrapped in a ScaleDrawable with scale 1, so how much of it is
		// drawn follows the drawable level that the progress value sets, anchored to the left
		// edge.
		Drawable[] layerDrawables = new Drawable[] { seekBg,
				new ScaleDrawable(seekPro, Gravity.LEFT, 1, 1),
				new ScaleDrawable(seekSecondPro, Gravity.FILL_VERTICAL | Gravity.LEFT, 1, 1) };

		Drawable progressDrawable = new LayerDrawable(layerDrawables);
		pb.setProgressDrawable(progressDrawable);

		LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		// The navigation listener is registered before loadUrl, so page-start callbacks for the
		// landing page reach this view's buttons.
		webView = new AdWebView(context, handler);
		webView.setNavListener(this);
		webView.loadUrl(landingPage);
		addView(webView, layoutParams);
		webView.setWebChromeClient(new ProgressWebChromeClient(this, pb));
		requestFocus();

	}

	 /**
	  * If the view has no parent, getParent returns null and the cast call throws; the exception
	  * is only logged.
	  */
	 private void removeFromParent() {
		    try {
		      ViewGroup parent = (ViewGroup)getParent();
		      parent.removeView(this);
		    } catch (Exception e) {
		      ErrorLogger.logException(e);
		    }
		  }

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Loads six asset bitmaps, one each for pressed, enabled and disabled on both arrows, and
	 * combines them into state lists. StateListDrawable uses the first entry whose states all
	 * match, so the pressed sets are placed ahead of the plain enabled set.
	 */
	private void setButtonDrawables() {
		Bitmap leftPress = AdClickReporter.loadAssetBitmap("left_down.png");
		BitmapDrawable leftPressDrawable = new BitmapDrawable(getResources(),
				leftPress);
		Bitmap leftEnable = AdClickReporter.loadAssetBitmap("enable_left.png");
		BitmapDrawable leftEnableDrawable = new BitmapDrawable(getResources(),
				leftEnable);
		Bitmap leftDisable = AdClickReporter.loadAssetBitmap("disable_left.png");
		BitmapDrawable leftDisableDrawable = new BitmapDrawable(getResources(),
				leftDisable);
		Bitmap rightPress = AdClickReporter.loadAssetBitmap("right_down.png");
		BitmapDrawable rightPressDrawable = new BitmapDrawable(getResources(),
				rightPress);
		Bitmap rightEnable = AdClickReporter.loadAssetBitmap("enable_right.png");
		BitmapDrawable rightEnableDrawable = new BitmapDrawable(getResources(),
				rightEnable);
		Bitmap rightDisable = AdClickReporter.loadAssetBitmap("disable_right.png");
		BitmapDrawable rightDisableDrawable = new BitmapDrawable(getResources(),
				rightDisable);

		StateListDrawable backbg = new StateListDrawable();
		StateListDrawable forwardbg = new StateListDrawable();

		backbg.addState(new int[] { android.R.attr.state_enabled,
				android.R.attr.state_pressed, android.R.attr.state_selected,
				android.R.attr.state_focused }, leftPressDrawable);
		backbg.addState(new int[] { android.R.attr.state_enabled,
				android.R.attr.state_pressed }, leftPressDrawable);
		backbg.addState(new int[] { android.R.attr.state_enabled },
				leftEnableDrawable);
		backbg.addState(new int[] {}, leftDisableDrawable);// this has to be
															// placed after,
															// otherwise will go
															// to Disable all
															// time.

		forwardbg.addState(new int[] { android.R.attr.state_enabled,
				android.R.attr.state_pressed, android.R.attr.state_selected,
				android.R.attr.state_focused }, rightPressDrawable);
		// Unlike the back list, this one has no entry for enabled plus pressed alone, so a pressed
		// forward button that is not also selected and focused shows its enabled image.
		forwardbg.addState(new int[] { android.R.attr.state_enabled },
				rightEnableDrawable);
		forwardbg.addState(new int[] {}, rightDisableDrawable);

		backButton.setBackgroundDrawable(backbg);
		forwardButton.setBackgroundDrawable(forwardbg);
	}

	@Override
	public void onBackEnableChanged(final boolean isEnable) {
		ErrorLogger.log("is back enable = " + isEnable);
		backButton.setEnabled(isEnable);
	}

	@Override
	public void onForwardEnableChanged(final boolean isEnable) {
		ErrorLogger.log("is forward enable = " + isEnable);
		forwardButton.setEnabled(isEnable);

	}

	@Override
	public void onClick(View v) {
		// canGoBack and canGoForward are checked again at click time, because the button states
		// are refreshed only on navigation callbacks.
		if (v == backButton) {
			if (webView.canGoBack())
				webView.goBack();
		} else if (v == forwardButton) {
			if (webView.canGoForward())
				webView.goForward();
		}
	}

	/**
	 * The steps run in order: hide, stop, destroy, detach. An exception at any step is logged and
	 * the remaining steps are skipped, and the web view must not be used after destroy.
	 */
	public void destroyView() {
	    try {
	      this.webView.setVisibility(View.GONE);
	      ErrorLogger.log("Loadingpageview onDestroy");
	      this.webView.stopLoading();
	      this.webView.destroy();
	      removeFromParent();
	    } catch (Exception e) {
	      ErrorLogger.logException(e);
	    }
	  }
}
