/*
 * Drives the floating ad through an AdView of type 5 and reaches its FloatAdManager by reflection
 * to inspect the window it adds. Each test waits for the ready event, then checks showing,
 * closing, dragging and tapping. Touches are built from screen points, converted to the float
 * window's own coordinates, and fed straight to the view's onTouchEvent, so no parent dispatch is
 * involved. The listener records every event in order, so whole event lists can be compared.
 */
package com.fenvezo.sdk.remote.core;

import static com.fenvezo.sdk.HostExample.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.fenvezo.sdk.HostExample;
import com.fenvezo.sdk.remote.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatAdTest {
    private Activity activity;
    private final HostExample.Events events = new HostExample.Events(false);
    private AdView ad;
    private FloatAdManager manager;

    @Before
    public void setUp() throws Exception {
        activity = HostExample.openActivity();
        ad = new AdView(activity, 5, "float1");
        ad.setListener(events);
        // The manager sits in a private field, so it is read by reflection after the AdView
        // exists; renaming that field breaks every test here.
        manager = ReflectionHelpers.getField(ad, "floatAd");
    }

    private void ready() throws InterruptedException {
        // The recorded name keeps a trailing space because the payload is appended to it; for a
        // float the payload is empty.
        assertTrue(await(() -> events.has("onAdReady ")));
    }

    private static WindowManager.LayoutParams at(View view) {
        return (WindowManager.LayoutParams) view.getLayoutParams();
    }

    /** A touch at (x, y) on the screen, as the device hands it to the float: in its window's coordinates too. */
    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        // Subtracting the window's x, y and the status-bar height turns a screen point into view
        // coordinates: with the window at (5, 40) and a 25 px bar, a touch at (15, 75) becomes
        // (10, 10).
        event.offsetLocation(-at(view).x, -at(view).y - manager.getStatusBarHeight());
        view.onTouchEvent(event);
    }

    /** Drags the float by its point (10, 10) to (x, 200) in small moves, as a finger does, and lets go; gives where it ends up. */
    private int dragTo(float x) {
        DraggableFloatView view = manager.floatWindow;
        // The view's own point (10, 10) is expressed on screen, so the status-bar height is added
        // back to the window's y.
        float fromX = at(view).x + 10, fromY = at(view).y + manager.getStatusBarHeight() + 10;
        touch(view, MotionEvent.ACTION_DOWN, fromX, fromY);
        // Each step covers a hundredth of the way, so step 100 lands exactly on (x, 200).
        for (int step = 1; step <= 100; step++)
            touch(view, MotionEvent.ACTION_MOVE, fromX + (x - fromX) * step / 100, fromY + (200 - fromY) * step / 100);
        // The finger holds the view at its point 10, so the window's left edge trails the finger
        // by 10 px; dragTo(15) leaves it at 5 before release.
        assertEquals((int) x - 10, at(view).x); // follows the finger
        touch(view, MotionEvent.ACTION_UP, x, 200);
        // Read after ACTION_UP, this is where the float snapped to, not where the finger let go.
        return at(view).x;
    }

    @Test
    public void showsTheBuiltFloatAndTheCloseButtonDismissesIt() throws Exception {
        ready();
        DraggableFloatView view = manager.floatWindow;
        assertTrue(view.isAttachedToWindow());
        // Once built, the float is already attached to a window but stays hidden until a show is
        // asked for.
        assertEquals(View.GONE, view.getVisibility());
        // The view with id 9999998 must hold the downloaded image as its drawable.
        assertTrue(((ImageView) view.findViewById(9999998)).getDrawable() != null);
        ad.showFloatAd();
        assertEquals(View.VISIBLE, view.getVisibility());
        // Child 1 is the close button; its click removes the window and clears floatWindow, so
        // later calls find no float.
        view.getChildAt(1).performClick();
        assertFalse(view.isAttachedToWindow());
        assertNull(manager.floatWindow);
        assertEquals(List.of("onAdReady ", "onAdShow", "onDismiss"), events.list);
    }

    @Test
    public void aShowAskedBeforeTheViewExistsHappensOnceItIsBuiltAndCloseFloatAdDismissesIt() throws Exception {
        // There is no ready wait first: the show is requested while nothing has been built yet.
        ad.showFloatAd();
        assertTrue(await(() -> events.has("onAdShow")));
        assertEquals(View.VISIBLE, manager.floatWindow.getVisibility());
        // closeFloatAd ends the same way as the close button, with one onDismiss.
        ad.closeFloatAd();
        assertNull(manager.floatWindow);
        assertEquals(List.of("onAdReady ", "onAdShow", "onDismiss"), events.list);
    }

    @Test
    public void aDragMovesItAndSnapsToTheNearerSideWithoutAClick() throws Exception {
        ready();
        ad.showFloatAd();
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // The window trails the finger by 10 px, so dragTo(15) releases it at x 5 and it snaps to
        // 0, while dragTo(screenWidth - 20) releases it at screenWidth - 30 and it snaps to
        // screenWidth.
        assertEquals(0, dragTo(15)); // its centre left of the screen's
        assertEquals(screenWidth, dragTo(screenWidth - 20));
        // A drag that moves further than a tap allows is never reported as a click, and the float
        // stays attached.
        assertFalse(events.has("onAdClick"));
        assertTrue(manager.floatWindow.isAttachedToWindow());
    }

    @Test
    public void aTapThatDoesNotMoveItIsAClickAndTheFloatLeaves() throws Exception {
        ready();
        ad.showFloatAd();
        DraggableFloatView view = manager.floatWindow;
        // The finger lands at screen point (10, 410) and moves by only 2 and 3 px before lifting.
        touch(view, MotionEvent.ACTION_DOWN, 10, 410);
        touch(view, MotionEvent.ACTION_MOVE, 12, 413); // within the 5 px that a tap allows
        touch(view, MotionEvent.ACTION_UP, 12, 413);
        // A tap reports a click and takes the float away, just as closing it does.
        assertTrue(events.has("onAdClick"));
        assertFalse(view.isAttachedToWindow());
        assertNull(manager.floatWindow);
    }
}
