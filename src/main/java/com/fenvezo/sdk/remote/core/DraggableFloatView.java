/*
 * A floating view, added to a window through WindowManager, that the user can drag and that snaps
 * to the left or right screen edge on release. onTouchEvent turns raw screen coordinates, minus
 * the status-bar offset, into the window's LayoutParams and reapplies them on each MOVE while a
 * drag is active. A touch that never travels more than 5 pixels counts as a tap and fires the
 * ReleaseListener on UP. The caller must pass the same LayoutParams and WindowManager used to add
 * the view, because updateViewLayout mutates and reapplies them.
 */
package com.fenvezo.sdk.remote.core;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.fenvezo.sdk.remote.util.ErrorLogger;

public class DraggableFloatView extends RelativeLayout {
	/**
	 * Touch offset inside the view at ACTION_DOWN; subtracting it keeps the grab point under the
	 * finger while the window moves.
	 */
	private float startX;
	private float startY;
	private boolean isDragging = false;
	/**
	 * Cleared on DOWN and set once the finger strays more than 5 px from the down point; on UP it
	 * decides between tap and drag.
	 */
	private boolean hasMoved = true;
	private float rawX;
	private float rawY;
	private int lastY;
	private WindowManager.LayoutParams layoutParams;
	private WindowManager windowManager;
	private int lastX;
	private Context context;
	private ReleaseListener listener;
	/**
	 * Subtracted from every raw Y so that window positions are measured below this offset.
	 */
	private int statusBarOffset;
	
	/**
	 * Called on ACTION_UP when the gesture stayed within the 5-pixel tap threshold.
	 */
	public interface ReleaseListener{
		public void onRelease();
	}
	
	public DraggableFloatView(Context context, WindowManager.LayoutParams layoutParams, WindowManager windowManager, int offset) {
		super(context);
		this.layoutParams = layoutParams;
		this.windowManager = windowManager;
		this.context = context;
		this.statusBarOffset = offset;
		
	}

	private boolean isInRangeOfView(View view, MotionEvent ev){
	    int[] location = new int[2];
        view.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        ErrorLogger.info("FloatView-----FloatView inRangeOfView" + ev.getX() + "," + ev.getX() + "," + getY() + "," + x + "," + y + "," + view.getWidth() + "," + view.getHeight());
        if(ev.getRawX() <= x || ev.getRawX() >= (x + view.getWidth())  || (ev.getRawY() <= y && ev.getRawY() >= (y + view.getHeight())) )
        	return false;

        return true;
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        rawX = event.getRawX();
        rawY = event.getRawY() - statusBarOffset;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if(isInRangeOfView(this, event)) {
                    startX = event.getX();
                    startY = event.getY();
                    isDragging = true;
                    ErrorLogger.debug("startP-----startX"+startX+"====startY"+startY);
                }else {
                    isDragging = false;
                }
                // Stores the down point in offset-adjusted screen pixels as the reference for the
                // tap threshold.
                lastX = (int)rawX;
                lastY = (int)rawY;
                hasMoved = false;
                break;
                
            case MotionEvent.ACTION_MOVE:
                if( isDragging ) {
                    updatePosition();
                }
                // on the screen: the view follows the finger, so its own coordinates barely change
                int mEndX = (int) rawX;
                int mEndY = (int) rawY;
                // Example: a finger that drifts 3 px right and 4 px down is still a tap, while 6
                // px on either axis marks the gesture as a move.
                if(Math.abs(mEndX - lastX) > 5 || Math.abs(mEndY - lastY) > 5) {
                	hasMoved = true;
                }
                break;
                
            case MotionEvent.ACTION_UP:
            	if(isDragging) {
        			updatePosition();
                    int mScreenWidth = getScreenWidth();
					// Example on a 1080 px wide screen with a 200 px wide view: the threshold is
					// 540 - 100 = 440, so x = 500 snaps to 1080 and x = 300 snaps to 0.
					layoutParams.x = (int) (rawX - startX);
					layoutParams.y = (int) (rawY - startY);
					// snap to the nearer screen edge
					if(layoutParams.x > (mScreenWidth/2 - getWidth()/2)) {
						layoutParams.x = mScreenWidth;
					}else {
						layoutParams.x = 0;
					}   
					windowManager.updateViewLayout(this, layoutParams);
					// Reset so the next gesture starts from a fresh grab offset.
					startY = 0;
					startX = 0;
					isDragging = false;
        		}
            	// Only a tap, not a drag, notifies the release listener.
            	if(!hasMoved) {
            		if(listener != null) {
            			listener.onRelease();
            			hasMoved = false;
            		}
            	}
                break;
                
            case MotionEvent.ACTION_CANCEL:
            	hasMoved = false;
            	break;
            default:
                break;
        }

        // The event is not consumed here; the return value is whatever RelativeLayout decides.
        return super.onTouchEvent(event);
    }
	
    /**
     * Places the window so the grab point stays under the finger; for example, rawX 400 with
     * startX 50 gives the window an x of 350.
     */
    private void updatePosition() {
        layoutParams.x = (int) (rawX - startX);
        layoutParams.y = (int) (rawY - startY);
        windowManager.updateViewLayout(this, layoutParams);
    }
    
    /**
     * Uses the Activity's display metrics when it can; if the context is not an Activity, the cast
     * throws and the resource metrics are used.
     */
    private int getScreenWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        try {
            Activity activity = (Activity)context;
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        } catch (Exception e) {
            dm = context.getResources().getDisplayMetrics();
        }

        return dm.widthPixels;
    }
    
    public void setReleaseListener(ReleaseListener listener) {
    	this.listener = listener;
    }
}
