/*
 * Checks the interstitial ad, an AdView of type 3, against a local AdServer that answers the
 * search and records every tracking request. Tests wait for the ready event, then show the ad in
 * the activity's decor view or as a popup, click it, close it and destroy it. They check the view
 * tree, the recorded events and the requests that reach the server. A static loading flag on
 * InterstitialAdView is shared by all instances, so setUp clears it before each test, and the
 * server is stopped after each one.
 */
package com.fenvezo.sdk.remote.core;

import static com.fenvezo.sdk.HostExample.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.fenvezo.sdk.HostExample;
import com.fenvezo.sdk.remote.AdView;

import adserver.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {
    private AdServer server;
    private Activity activity;
    private final HostExample.Events events = new HostExample.Events(false);

    @Before
    public void setUp() throws Exception {
        // The flag is static and survives between tests, so each test starts with it cleared.
        InterstitialAdView.loading.set(false);
        server = AdServer.start();
        activity = HostExample.openActivity();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private AdView interstitial(String slot) {
        AdView ad = new AdView(activity, 3, slot);
        ad.setListener(events);
        return ad;
    }

    private int impressions() {
        // Reports are sent in the background, so callers poll this count through await rather than
        // reading it once.
        return server.requests("http://track.example/imp?ad=i1").size();
    }

    @Test
    public void showsInTheWindowAndAsAPopupAndLoadsTheNextAdOnClose() throws Exception {
        AdView ad = interstitial("inter1");
        assertTrue(await(() -> events.has("onAdReady ")));
        // The search body sent to the server carries the same type number the AdView was built
        // with.
        assertEquals(3, server.requests("https://ads.example/search.shtml").get(0).json().getInt("type"));
        // The same view instance is reused across a close and the next load, so this reference
        // stays usable until onDestroyAd.
        InterstitialAdView view = ad.interstialAds;

        ad.showInterstialAd();
        ad.showInterstialAd(); // shown already: no second show or impression
        // A plain show adds the view straight to the decor view, above all of the activity's
        // content.
        assertSame(activity.getWindow().getDecorView(), view.getParent());
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // The image frame is three quarters of the screen width, rounded down by integer division:
        // a 1080 px screen gives 810.
        assertEquals(screenWidth * 3 / 4, ((View) view.imageView.getParent()).getLayoutParams().width);
        assertEquals(2, view.getChildCount()); // the image with its AD badge, and the close button
        assertEquals(1, events.count("onAdShow"));
        // Two show calls still yield a single impression report.
        assertTrue(await(() -> impressions() == 1));

        view.imageView.performClick();
        assertTrue(events.has("onAdClick"));
        // The click starts an activity that carries the landing address in its "url" extra.
        assertEquals("http://land.example/i1", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
        assertTrue(await(() -> !server.requests("http://track.example/click?ad=i1").isEmpty()));

        view.getChildAt(1).performClick(); // close
        assertNull(view.getParent());
        assertEquals(1, events.count("onDismiss"));
        assertTrue(await(() -> events.count("onAdReady ") == 2)); // the next ad, ready for the next show

        // The popup show uses the same view's PopupWindow; it counts as a second show, and
        // closeInterstialAd counts as a second dismiss, with a second impression sent.
        ad.showInterstialAdByPopup();
        assertTrue(view.popupWindow.isShowing());
        assertEquals(2, events.count("onAdShow"));
        ad.closeInterstialAd();
        assertFalse(view.popupWindow.isShowing());
        assertEquals(2, events.count("onDismiss"));
        assertTrue(await(() -> impressions() == 2));
    }

    @Test
    public void aShowAskedBeforeTheImageHappensWhenItArrives() throws Exception {
        AdView ad = interstitial("inter1");
        ad.showInterstialAd();
        assertTrue(await(() -> events.has("onAdShow")));
        assertSame(activity.getWindow().getDecorView(), ad.interstialAds.getParent());
    }

    @Test
    public void theBackKeyClosesItAndOnDestroyAdFreesTheImage() throws Exception {
        AdView ad = interstitial("inter1");
        assertTrue(await(() -> events.has("onAdReady ")));
        InterstitialAdView view = ad.interstialAds;
        ad.showInterstialAd();
        // The view consumes the back key itself, returning true, and closes as the close button
        // does.
        assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertNull(view.getParent());
        assertTrue(events.has("onDismiss"));

        assertTrue(await(() -> events.count("onAdReady ") == 2));
        ad.showInterstialAd();
        // The bitmap is kept here because onDestroyAd clears the AdView's reference to the view.
        Bitmap image = view.bitmap;
        ad.onDestroyAd();
        assertNull(view.getParent());
        // onDestroyAd takes the shown view off the screen and recycles its image.
        assertTrue(image.isRecycled());
        assertNull(ad.interstialAds);
    }

    @Test
    public void failures() throws Exception {
        // Each failing slot yields exactly one event, and awaiting the count after each creation
        // fixes the order of the three failures for the final comparison: wrong ad type, no ads,
        // then an empty message.
        interstitial("native1");
        assertTrue(await(() -> events.list.size() == 1));
        interstitial("empty");
        assertTrue(await(() -> events.list.size() == 2));
        interstitial("garbled"); // an answer that is not JSON
        assertTrue(await(() -> events.list.size() == 3));
        assertEquals(List.of("onAdFailed please check you adslot,it's not Interstial type!!",
                "onAdFailed {\"eid\":1,\"info\":\"no ads return.\"}", "onAdFailed "), events.list);
    }
}
