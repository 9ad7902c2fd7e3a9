/*
 * Runs the splash ad, an AdView of type 2 added full-screen to the activity's content, with a
 * local AdServer answering searches and collecting tracking requests. The SplashAdView stays
 * hidden as the AdView's first child until its image is ready. Time moves on by idling the main
 * looper, which fires the delayed show, retry and dismiss steps. When the splash ends, the AdView
 * removes itself from its parent and reports onDismiss; onDestroyAd then recycles the image.
 */
package com.fenvezo.sdk.remote.core;

import static com.fenvezo.sdk.HostExample.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenvezo.sdk.HostExample;
import com.fenvezo.sdk.remote.AdView;

import adserver.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {
    private AdServer server;
    private Activity activity;
    private final HostExample.Events events = new HostExample.Events(false);

    @Before
    public void setUp() throws Exception {
        server = AdServer.start();
        activity = HostExample.openActivity();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private AdView splash(String slot) {
        AdView ad = new AdView(activity, 2, slot);
        ad.setListener(events);
        // The AdView is laid out over the whole content area of the activity.
        activity.addContentView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return ad;
    }

    private static void idleMillis(long millis) {
        // Advances the main looper's clock and runs every task that comes due, which is what
        // triggers the splash's delayed steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void showsTheImageAfterTheAnswerOpensTheLandingPageOnATapAndDismissesItself() throws Exception {
        AdView ad = splash("splash1");
        SplashAdView splash = (SplashAdView) ad.getChildAt(0);
        assertTrue(await(() -> events.has("onAdReady ")));
        // Ready arrives before the image is shown, and the splash stays hidden until the looper
        // has run for 1.5 s.
        assertEquals(View.GONE, splash.getVisibility());
        idleMillis(1500);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(ImageView.ScaleType.FIT_XY, splash.imageView.getScaleType());
        // The image is kept as a bitmap 360 px wide and stretched over the view by FIT_XY.
        assertEquals(360, splash.splashBitmap.getWidth());
        assertEquals(2, ad.getChildCount()); // the splash and its AD badge
        assertEquals(List.of("onAdReady ", "onAdShow"), events.list);
        assertTrue(await(() -> !server.requests("http://track.example/imp?ad=s1").isEmpty()));

        long now = SystemClock.uptimeMillis();
        // The touch points are dispatched first so that the click report carries them; the down x
        // of 10 shows up in the abs parameter.
        ad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
        ad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 20, 0));
        splash.performClick();
        assertTrue(events.has("onAdClick"));
        Intent landing = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://land.example/s1", landing.getStringExtra("url"));
        assertTrue(await(() -> !server.requests("http://track.example/click?ad=s1").isEmpty()));
        assertTrue(server.requests("http://track.example/click?ad=s1").get(0).query.contains("abs=%7B%22down_x%22%3A%2210%22"));

        // After 3 s more the splash ends on its own, detaching the AdView and making onDismiss the
        // last event.
        idleMillis(3000);
        assertNull(ad.getParent());
        assertEquals("onDismiss", events.list.get(events.list.size() - 1));
    }

    @Test
    public void anImageThatNeverArrivesFailsAndDismisses() throws Exception {
        AdView ad = splash("splash_noimage");
        assertTrue(await(() -> events.has("onAdReady ")));
        idleMillis(1500);
        assertEquals(List.of("onAdReady "), events.list); // tried again 2 s later
        idleMillis(2000);
        // When the retry still finds no image, a failure and then a dismiss follow, and the AdView
        // leaves the layout.
        assertEquals(List.of("onAdReady ", "onAdFailed {\"reason\":1}", "onDismiss"), events.list);
        assertNull(ad.getParent());
    }

    @Test
    public void removeSplashDismissesAtOnceAndOnDestroyAdFreesTheImage() throws Exception {
        AdView ad = splash("splash1");
        SplashAdView splash = (SplashAdView) ad.getChildAt(0);
        assertTrue(await(() -> events.has("onAdReady ")));
        idleMillis(1500);
        ad.removeSplash();
        // removeSplash posts its work, so the looper is run once with no time passing.
        idleMillis(0);
        assertNull(ad.getParent());
        assertTrue(events.has("onDismiss"));

        Bitmap image = splash.splashBitmap;
        ad.onDestroyAd();
        // onDestroyAd removes every child and recycles the bitmap kept from the shown splash.
        assertEquals(0, ad.getChildCount());
        assertTrue(image.isRecycled());
    }

    @Test
    public void failures() throws Exception {
        // Built on the application context instead of an activity, the AdView adds no splash and
        // sends no event, so the failure count below stays at three.
        AdView noActivity = new AdView(RuntimeEnvironment.getApplication(), 2, "splash1");
        assertEquals(0, noActivity.getChildCount()); // logged, no splash
        splash("native1");
        splash("empty");
        splash("garbled");
        // The three failures may arrive in any order, so each message is checked by presence
        // rather than by position.
        assertTrue(await(() -> events.list.size() == 3));
        assertTrue(events.has("onAdFailed please check you adslot,it's not splash type!!"));
        assertTrue(events.has("onAdFailed {\"eid\":1,\"info\":\"no ads return.\"}"));
        assertTrue(events.has("onAdFailed "));
    }
}
