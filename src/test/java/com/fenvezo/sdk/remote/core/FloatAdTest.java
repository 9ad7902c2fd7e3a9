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
        manager = ReflectionHelpers.getField(ad, "floatAd");
    }

    private void ready() throws InterruptedException {
        assertTrue(await(() -> events.has("onAdReady ")));
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Drags the float from (10, 10) to (x, 200) and lets go; gives where it ends up. */
    private int dragTo(float x) {
        DraggableFloatView view = manager.floatWindow;
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_MOVE, x, 200);
        assertEquals((int) x - 10, ((WindowManager.LayoutParams) view.getLayoutParams()).x); // follows the finger
        touch(view, MotionEvent.ACTION_UP, x, 200);
        return ((WindowManager.LayoutParams) view.getLayoutParams()).x;
    }

    @Test
    public void showsTheBuiltFloatAndTheCloseButtonDismissesIt() throws Exception {
        ready();
        DraggableFloatView view = manager.floatWindow;
        assertTrue(view.isAttachedToWindow());
        assertEquals(View.GONE, view.getVisibility());
        assertTrue(((ImageView) view.findViewById(9999998)).getDrawable() != null);
        ad.showFloatAd();
        assertEquals(View.VISIBLE, view.getVisibility());
        view.getChildAt(1).performClick();
        assertFalse(view.isAttachedToWindow());
        assertNull(manager.floatWindow);
        assertEquals(List.of("onAdReady ", "onAdShow", "onDismiss"), events.list);
    }

    @Test
    public void aShowAskedBeforeTheViewExistsHappensOnceItIsBuiltAndCloseFloatAdDismissesIt() throws Exception {
        ad.showFloatAd();
        assertTrue(await(() -> events.has("onAdShow")));
        assertEquals(View.VISIBLE, manager.floatWindow.getVisibility());
        ad.closeFloatAd();
        assertNull(manager.floatWindow);
        assertEquals(List.of("onAdReady ", "onAdShow", "onDismiss"), events.list);
    }

    @Test
    public void aDragMovesItAndSnapsToTheNearerSideWithoutAClick() throws Exception {
        ready();
        ad.showFloatAd();
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        assertEquals(screenWidth, dragTo(screenWidth - 20));
        assertEquals(0, dragTo(15)); // its centre left of the screen's
        assertFalse(events.has("onAdClick"));
        assertTrue(manager.floatWindow.isAttachedToWindow());
    }

    @Test
    public void aTapThatDoesNotMoveItIsAClickAndTheFloatLeaves() throws Exception {
        ready();
        ad.showFloatAd();
        DraggableFloatView view = manager.floatWindow;
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_MOVE, 12, 13); // within the 5 px that a tap allows
        touch(view, MotionEvent.ACTION_UP, 12, 13);
        assertTrue(events.has("onAdClick"));
        assertFalse(view.isAttachedToWindow());
        assertNull(manager.floatWindow);
    }
}
