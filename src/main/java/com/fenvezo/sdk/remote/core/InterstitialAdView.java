/*
 * A view that loads one image ad and shows it either in a focusable PopupWindow (showAd) or
 * attached directly to the Activity's decor view (showInline). Construction posts LoadRunnable to
 * the AdView handler, which starts FetchRunnable on a worker thread. When the bitmap arrives,
 * ShowHandler replays any pending show on the main thread. Both show paths build the same tree: a
 * centered container holding the image and the ad icon, with a close button laid out to its right.
 * Closing through dismiss or closeAd drops the bitmap and queues the next load straight away.
 */
package com.fenvezo.sdk.remote.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.fenvezo.sdk.remote.AdView;
import com.fenvezo.sdk.remote.util.AdClickReporter;
import com.fenvezo.sdk.remote.util.AdUtil;
import com.fenvezo.sdk.remote.util.ErrorLogger;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class InterstitialAdView extends RelativeLayout{
	/**
	 * Bound to the main looper so that a show triggered from the fetch thread runs on the UI
	 * thread.
	 */
	Handler showHandler; 
	Runnable loadRunnable;
	String adSlotId;
	/**
	 * Static, so at most one load runs at a time across all instances; LoadRunnable sets it and
	 * FetchRunnable clears it.
	 */
	static AtomicBoolean loading = new AtomicBoolean(false);
	AdView adView;
	Bitmap bitmap;
	/**
	 * Target size of the scaled bitmap; adjustSize sets it before FetchRunnable scales the image.
	 */
	int adWidth = 0;
	int adHeight = 0;
	long loadStartTime;
	boolean pendingShow=false;//有播放请求等待　
	/**
	 * True while the current bitmap is on screen; a first-time show call returns early while it is
	 * set.
	 */
	boolean shown=false;
	/**
	 * Picks the layout: ShowHandler and onConfigurationChanged use showAd when this is true and
	 * showInline when it is false.
	 */
	public boolean visible=false;
	/**
	 * Time of the latest first-time show request; ShowHandler ignores a ready ad once more than
	 * 2000 ms have passed.
	 */
	long lastShowTime=0;
	ImageView imageView=null;
	PopupWindow popupWindow=null;
	int layoutType=0;
	NativeMaterial tracker = new NativeMaterial();
	int orientation =-1;
	/**
	 * Last window visibility from onWindowVisibilityChanged, which the overridden getVisibility
	 * returns.
	 */
	int visibility=View.INVISIBLE;
	
	public InterstitialAdView(Context context,AdView adView,String adSlotId) {
		super(context);
		this.adSlotId = adSlotId;
		showHandler = new ShowHandler(this,Looper.getMainLooper());
		loadRunnable = new LoadRunnable(this);
		this.adView = adView;
		pendingShow=false;
		// Loading starts at construction so the ad can be ready by the time a show is requested.
		adView.handler.post(loadRunnable);
	}
	/**
	 * Fits the image into 75% of the screen while keeping its aspect ratio, shrinking both sides
	 * in 10% steps until the other side fits as well. Example: on a portrait 1080x1920 screen with
	 * an 800x1600 image, the first size is 810x1620; 1620 is over 1440, so one step gives
	 * 729x1458, and a second step gives 656x1312, which fits.
	 */
	void adjustSize(Context cx,Bitmap bitmap){
		int screenOrientation = cx.getResources().getConfiguration().orientation;
		int adW = this.bitmap.getWidth();
		int adH = this.bitmap.getHeight();
		
		int screenWidth=AdUtil.getDisplayMetrics(cx).widthPixels;
		int screenHeight=AdUtil.getDisplayMetrics(cx).heightPixels;
		if(screenOrientation == Configuration.ORIENTATION_PORTRAIT){
			adWidth = (int)(screenWidth*0.75);
			adHeight = (int)(screenWidth*0.75*adH/adW);
			while(adHeight > (int)(screenHeight*0.75))
			{
				adWidth = (int)(adWidth*0.9);
				adHeight = (int)(adHeight*0.9);
			}
		}else if(screenOrientation == Configuration.ORIENTATION_LANDSCAPE){
			// In landscape, the shorter screen side sets the height and the longer side limits the
			// width, whichever way the metrics report them.
			int screenMaxSide=screenWidth;
			int screenMinSide=screenHeight;
			if(screenWidth<screenHeight){
				screenMaxSide=screenHeight;
				screenMinSide=screenWidth;
			}
			adHeight = (int)(screenMinSide*0.75);
			adWidth = (int)(screenMinSide*0.75*adW/adH);
			while(adWidth > (int)(screenMaxSide*0.75))
			{
				adHeight = (int)(adHeight*0.9);
				adWidth = (int)(adWidth*0.9);
			}
		}
	}
	
	/**
	 * A first-time call records the request time and sets pendingShow, so a bitmap that arrives
	 * later can be shown by ShowHandler. A repeat first-time call while the ad is shown only
	 * refreshes that time.
	 */
	public void showAd(boolean isFirstTime){
		if(isFirstTime){
			if ( shown ){
				lastShowTime = System.currentTimeMillis();
				return;
			}
			pendingShow = true;
			lastShowTime = System.currentTimeMillis();
		}
		visible = true;
		if(bitmap!=null){
			ErrorLogger.info("bitmap != null");
			shown = true;
			final Context context=getContext();
			setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
			setBackgroundColor(Color.TRANSPARENT);
			imageView = new ImageView(context);
			imageView.setImageBitmap(bitmap);
			
			final ImageView closeImageView = new ImageView(context);
			final Bitmap closeBitmap =  AdClickReporter.loadAssetBitmap("lp_close_btn.png");
			
			imageView.setOnClickListener(new ImageClickListener(this));
			if (isFirstTime ) 
				adView.getListener().onAdShow();
			if ( isFirstTime )
				tracker.reportImpression(getContext());
			final RelativeLayout.LayoutParams params;
			// The popup sizes the image to 3/4 of the screen width in portrait and 1/2 of the
			// screen height in landscape, keeping the bitmap's ratio; for example, a 1080 px width
			// and a 729x1458 bitmap give 810x1620.
			if ( AdClickReporter.isPortrait(adView.getContext()) ) {
				params = new RelativeLayout.LayoutParams(
						AdUtil.getDisplayMetrics(context).widthPixels*3/4,
						AdUtil.getDisplayMetrics(context).widthPixels*3/4*bitmap.getHeight()/bitmap.getWidth());
				layoutType = 1;
			}
			else {
				layoutType = 2;
				params = new RelativeLayout.LayoutParams(
						AdUtil.getDisplayMetrics(context).heightPixels*1/2*bitmap.getWidth()/bitmap.getHeight(),
						AdUtil.getDisplayMetrics(context).heightPixels*1/2);
			}
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			params.topMargin = (int)(30* AdUtil.getDisplayMetrics(context).density) ;
			
			
			RelativeLayout relativeLayout = new RelativeLayout(context);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			// The fixed id lets the close button be placed to the right of this container with
			// RIGHT_OF.
			relativeLayout.setId(9999998);
			relativeLayout.addView(imageView, lp);
			
			Bitmap adiconBitmap = AdClickReporter.loadAssetBitmap("adicon.png");
			ImageView adIconView = new ImageView(context);
			adIconView.setImageBitmap(adiconBitmap);
			// The ad icon is drawn at the asset's size divided by 1.5, taken as dp, and anchored
			// to the container's bottom-right corner.
			int iconWidth = AdUtil.dipToPx(context, 
					(float) (adiconBitmap.getWidth()/1.5));
			int iconHeight = AdUtil.dipToPx(context, 
					(float) (adiconBitmap.getHeight()/1.5));
			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(iconWidth, iconHeight);
			params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			adIconView.setLayoutParams(params2);
			
			relativeLayout.addView(adIconView, params2);
			
			addView(relativeLayout, params);
			
			ErrorLogger.info("Interstial.addAdImage");
			
			closeImageView.setImageBitmap(closeBitmap);
			
			final RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
					(int) (30*AdUtil.getDisplayMetrics(context).density),
					(int) (30*AdUtil.getDisplayMetrics(context).density));
			params3.addRule(RelativeLayout.RIGHT_OF,9999998);
			addView(closeImageView, params3);
			
			ErrorLogger.info("Interstial.closeImage");
			closeImageView.setOnClickListener(new CloseClickListener(this));
			
			// The context must be an Activity; its decor view only serves as the anchor for
			// showAtLocation.
			final ViewGroup currentViewGroup = (ViewGroup)((Activity)context).getWindow().getDecorView();
			popupWindow = new PopupWindow(this,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,true);
			popupWindow.setTouchable(true);
			popupWindow.setFocusable(true);
			popupWindow.setBackgroundDrawable(new ColorDrawable());
	    	popupWindow.setOutsideTouchable(true);
	    	popupWindow.setOnDismissListener(new DismissListener(this));
	    	popupWindow.setTouchInterceptor(new TouchInterceptor(this));
	    	// Non-modal touch lets touches outside the popup reach the window behind it, while
	    	// TouchInterceptor swallows the ACTION_OUTSIDE notice.
	    	setTouchModal(popupWindow,false);
	    	popupWindow.showAtLocation(currentViewGroup, Gravity.CENTER, 0, 0);
		}
		else{
			ErrorLogger.info("bitmap == null");
			// With no bitmap yet, a load is queued unless one is already running; pendingShow then
			// lets the ready ad appear later.
			if(!loading.get())
			adView.handler.post(loadRunnable);
		}
		}
	
	// PopupWindow.setTouchModal is hidden, so it is called by reflection
	public static void setTouchModal(PopupWindow pw, boolean touchModal) {
		if (pw != null) {
	        // Any failure, such as the method being absent, is printed and ignored, and the popup
	        // keeps its default touch mode.
	        try {
	            Method method = PopupWindow.class.getDeclaredMethod(
	                    "setTouchModal", boolean.class);
	            method.setAccessible(true);
	            method.invoke(pw, touchModal);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	}
	/**
	 * Follows the same contract as showAd, but attaches the view to the decor view in a centered
	 * FrameLayout slot and returns whether it did so. A repeat first-time call while shown returns
	 * true without rebuilding. It leaves visible untouched, so later rebuilds keep taking the
	 * inline path.
	 */
	public boolean showInline(boolean isFirstTime){
		boolean ret=false;
		if(isFirstTime){
			if ( shown ){
				lastShowTime = System.currentTimeMillis();
				return true;
			}
			pendingShow = true;
			lastShowTime = System.currentTimeMillis();
		}
		if(bitmap!=null){
			ErrorLogger.info("bitmap != null");
			shown = true;
			final Context context=getContext();
			imageView = new ImageView(context);
			imageView.setImageBitmap(bitmap);
			
			imageView.setOnClickListener(new ButtonClickListener(this));
			if ( isFirstTime )
				adView.getListener().onAdShow();
			if ( isFirstTime )
				tracker.reportImpression(getContext());
			final RelativeLayout.LayoutParams params;
			if ( AdClickReporter.isPortrait(adView.getContext()) ) {
				params = new RelativeLayout.LayoutParams(
						AdUtil.getDisplayMetrics(context).widthPixels*3/4,
						AdUtil.getDisplayMetrics(context).widthPixels*3/4*bitmap.getHeight()/bitmap.getWidth());
			}
			else {
				// Landscape inline uses 3/4 of the screen height, larger than the popup's 1/2.
				params = new RelativeLayout.LayoutParams(
						AdUtil.getDisplayMetrics(context).heightPixels*3/4*bitmap.getWidth()/bitmap.getHeight(),
						AdUtil.getDisplayMetrics(context).heightPixels*3/4);
			}
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			params.topMargin = (int)(30* AdUtil.getDisplayMetrics(context).density) ;
			
			
			RelativeLayout relativeLayout = new RelativeLayout(context);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			relativeLayout.setId(9999998);
			relativeLayout.addView(imageView, lp);
			
			Bitmap adiconBitmap = AdClickReporter.loadAssetBitmap("adicon.png");
			ImageView adIconView = new ImageView(context);
			adIconView.setImageBitmap(adiconBitmap);
			int iconWidth = AdUtil.dipToPx(context, 
					(float) (adiconBitmap.getWidth()/1.5));
			int iconHeight = AdUtil.dipToPx(context, 
					(float) (adiconBitmap.getHeight()/1.5));
			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(iconWidth, iconHeight);
			params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			adIconView.setLayoutParams(params2);
			
			relativeLayout.addView(adIconView, params2);
			
			addView(relativeLayout, params);

			ErrorLogger.info("Interstial.addAdImage");
			
			final ImageView closeImageView = new ImageView(context);
			
			final Bitmap closeBitmap = AdClickReporter.loadAssetBitmap("lp_close_btn.png");
			
			closeImageView.setImageBitmap(closeBitmap);
			
			final RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
					(int)(30 * AdUtil.getDisplayMetrics(context).density),
					(int)(30 * AdUtil.getDisplayMetrics(context).density));
			params3.addRule(RelativeLayout.RIGHT_OF,9999998);
			addView(closeImageView, params3);
			
			ErrorLogger.info("Interstial.closeImage");
			closeImageView.setOnClickListener(new CloseButtonListener(this));
			final ViewGroup currentViewGroup = (ViewGroup)((Activity)context).getWindow().getDecorView();

	        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
	        layoutParams.gravity = Gravity.CENTER;
			currentViewGroup.addView(this,layoutParams);
			requestFocus();
			ret = true;
		}
		else{
			ErrorLogger.info("bitmap == null");
			if(!loading.get())
				adView.handler.post(loadRunnable);
		}
		return ret;
	}
	
	/**
	 * Tears down whichever layout is showing, resets the state and queues the next load before
	 * telling the host.
	 */
	public void dismiss() {
		try{
			if ( getParent() != null) { 
				ViewGroup parent = (ViewGroup)(getParent());
				removeAllViews();
				parent.removeView(this);
			}
			if ( popupWindow != null ) {
				popupWindow.setOnDismissListener(null); // else it calls dismiss() again: two onDismiss
				popupWindow.dismiss();
			}
			// Dropping the bitmap makes the next show call wait for the load queued just below.
			bitmap = null;
			pendingShow=false;
			adView.handler.post(loadRunnable);
			adView.getListener().onDismiss();
			shown = false;
			visible = false;
		}catch(Exception ex){
			ErrorLogger.error(ex);
		}
	}
	
	/**
	 * Inline counterpart of dismiss. A null parent throws after removeAllViews and the exception
	 * is only logged. Unlike dismiss, it leaves visible and popupWindow unchanged.
	 */
	public void closeAd(){
		try{
			ViewGroup parent = (ViewGroup)(getParent());
			removeAllViews();
			parent.removeView(this);
			bitmap = null;
			pendingShow=false;
			adView.handler.post(loadRunnable);
			adView.getListener().onDismiss();
			shown=false;
			ErrorLogger.info("Interstial.onClosed");
		}catch(Exception ex){
			ErrorLogger.error(ex);
		}
	}
	
	/**
	 * Last down and up points in this view's local pixels, captured in dispatchTouchEvent before
	 * the children handle the event and read by the click reporters.
	 */
	double downX,downY;
	double upX, upY;
	
	/**
	 * Writes the recorded points as truncated integer strings; for example, a down at (120.6,
	 * 40.2) becomes down_x "120" and down_y "40".
	 */
	public String getAbsoluteTouchPosition(){
		String touchPointStr = "";
		JSONObject mJsonObject = new JSONObject();
		try {
			mJsonObject.put("down_x", String.valueOf((int)downX));
			mJsonObject.put("down_y", String.valueOf((int)downY));
			mJsonObject.put("up_x", String.valueOf((int)upX));
			mJsonObject.put("up_y", String.valueOf((int)upY));
			touchPointStr = mJsonObject.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		ErrorLogger.info("Adview绝对点击位置为："+touchPointStr);
		return touchPointStr;
	}
	
	public String getRelativeTouchPosition(){
		String touchPointStr = "";
		JSONObject mJsonObject = new JSONObject();
		try {
			double width = getWidth();
			double height = getHeight();
			ErrorLogger.info("Interstial ad width= "+width+" height= "+height);
			// Scales each point to thousandths of the view size; for example, a down_x of 405 in
			// an 810 px wide view gives 500.
			mJsonObject.put("down_x", String.valueOf((int)(downX*(1000/width))));
			mJsonObject.put("down_y", String.valueOf((int)(downY*(1000/height))));
			mJsonObject.put("up_x", String.valueOf((int)((1000/width)*upX)));
			mJsonObject.put("up_y", String.valueOf((int)((1000/height)*upY)));
			touchPointStr = mJsonObject.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		ErrorLogger.info("Adview相对点击位置为："+touchPointStr);
		return touchPointStr;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Only DOWN and UP are recorded, and the event is always passed on so that children still
		// receive their clicks.
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			
			downY = event.getY();
			ErrorLogger.info("chapin ad "+"down X= "+downX+"    "+"down Y = "+downY+
					"---------down X = "+event.getX()+" down Y = "+event.getY());
			break;
		case MotionEvent.ACTION_UP:
			upX = event.getX();
			upY = event.getY();
			ErrorLogger.info("chapin ad "+"up X= "+upX+"    "+"up Y = "+upY+
					"---------up X = "+event.getX()+" up Y = "+event.getY());
			break;
		}
		return super.dispatchTouchEvent(event);
	}
	@Override
	public boolean dispatchKeyEvent ( KeyEvent event ){
		boolean ret = false;
		// Back closes the ad through closeAd and is consumed; other keys go through normal
		// dispatch.
		if ( event.getKeyCode ( ) == KeyEvent.KEYCODE_BACK ) {
			closeAd();
			ErrorLogger.info("Interstial.onBack");
			ret = true;
		}
		else{
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}
	/**
	 * On a configuration change, rebuilds the showing ad with the sizes for the new orientation,
	 * passing false so that no new show or impression is reported. The visible flag picks the
	 * path: an inline rebuild when it is false, or popup teardown followed by showAd when it is
	 * true.
	 */
	@Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        orientation = newConfig.orientation;
        if ( imageView != null && imageView.getVisibility()==View.VISIBLE ) {
	        if ( ! visible  ){
	            ViewGroup parent = (ViewGroup)getParent();
				removeAllViews();
				parent.removeView(this);
				showInline(false);
	        }
	        else {//visible  
				removeAllViews();
		        popupWindow.dismiss(); 
		        popupWindow=null;
		        try {
		        	ViewGroup parent = (ViewGroup)getParent();
					removeAllViews();
					parent.removeView(this);
				} catch (Exception e) {
					ErrorLogger.error(e);
				}
		        showAd(false);
	        }
        }
    }
	@Override
	protected void onWindowVisibilityChanged(int visibility){
		super.onWindowVisibilityChanged(visibility);
		this.visibility=visibility;
	}
	// reports the last window visibility instead of the view's own
	@Override
	public int getVisibility(){
		return visibility;
	}
	/**
	 * Detaches the view if it is attached and frees the bitmap; afterwards a show call finds no
	 * bitmap and queues a new load.
	 */
	public void recycle(){
		try {
			ViewGroup parent = (ViewGroup)getParent();
			if ( parent != null ) {
				removeAllViews();
				parent.removeView(this);
			}
		} catch (Exception e) {
			ErrorLogger.error(e);
		}
		if ( bitmap != null && !bitmap.isRecycled() ){
			bitmap.recycle();
			bitmap = null;
		}
	}
}
