package com.fenvezo.sdk.remote.core;

import static com.fenvezo.sdk.HostExample.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenvezo.sdk.HostExample;
import com.fenvezo.sdk.remote.AdView;
import com.fenvezo.sdk.remote.util.AdConfig;

import adserver.AdServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class BannerAdTest {
    private AdServer server;
    private Activity activity;
    private final HostExample.Events events = new HostExample.Events(false);

    @Before
    public void setUp() throws Exception {
        BannerAdManager.adQueue.clear();
        AdConfig.retryDelay = 1000;
        server = AdServer.start();
        activity = HostExample.openActivity();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private AdView banner(String slot, int width, int height) {
        AdView ad = new AdView(activity, 1, slot);
        ad.setListener(events);
        activity.addContentView(ad, new ViewGroup.LayoutParams(width, height));
        return ad;
    }

    private static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Waits for n searches, the last one answered and done with. */
    private boolean searched(int n) throws InterruptedException {
        return await(() -> searches().size() >= n && !AdRequestTask.loading.get());
    }

    private List<AdServer.Request> searches() {
        return server.requests("https://ads.sdkhost.example/search.shtml");
    }

    @Test
    public void rotatesTheSlotsAdsAndOpensTheLandingPageOnAClick() throws Exception {
        AdView ad = banner("banner1", ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        assertTrue(await(() -> events.has("onAdShow")));
        assertEquals(List.of("onAdReady ", "onAdSwitch", "onAdShow"), events.list);
        BannerWebView page = (BannerWebView) ad.getChildAt(0);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:refreshIframe(\"\\u003ca href=\\u0027http://land.example/b1"));
        ImageView badge = (ImageView) ad.getChildAt(1);
        int[] rules = ((RelativeLayout.LayoutParams) badge.getLayoutParams()).getRules();
        assertTrue(rules[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0 && rules[RelativeLayout.ALIGN_PARENT_RIGHT] != 0);
        JSONObject request = searches().get(0).json();
        assertEquals(1, request.getInt("type"));
        assertEquals(360, request.getInt("width")); // MATCH_PARENT: the shorter side, in dp
        assertEquals(54, request.getInt("height")); // no height: 15% of it

        idle(30); // the second ad; the queue is empty now, so a new request goes
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("land.example/b2"));
        assertTrue(await(() -> searches().size() == 2 && BannerAdManager.adQueue.size() == 2));
        assertEquals(2, events.count("onAdSwitch"));

        long now = SystemClock.uptimeMillis();
        ad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 540, 81, 0));
        ad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 540, 81, 0));
        JsInterface js = (JsInterface) shadowOf(page).getJavascriptInterface("FENVEZO");
        js.doAction("{\"url\":\"http://land.example/b2\",\"extra\":\"{\\\"murl\\\":[\\\"http://track.example/click?ad=b2\\\"]}\"}");
        idle(0);
        assertTrue(events.has("onAdClick"));
        Intent landing = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.fenvezo.sdk.ProxyActivity", landing.getComponent().getClassName());
        assertEquals("http://land.example/b2", landing.getStringExtra("url"));
        assertTrue(await(() -> !server.requests("http://track.example/click?ad=b2").isEmpty()));
        String query = server.requests("http://track.example/click?ad=b2").get(0).query;
        assertTrue(query, query.contains("abs=%7B%22down_x%22%3A%22540%22") && query.contains("rel=%7B%22down_x%22%3A%22500%22"));

        ad.onDestroyAd();
        assertTrue(shadowOf(page).wasDestroyCalled());
        idle(60);
        assertEquals(2, events.count("onAdSwitch"));
    }

    @Test
    public void smallSizesAreRaisedToTheMinimumAndRecordedWidthFirst() throws Exception {
        banner("banner1", 100, 10);
        assertTrue(searched(1));
        JSONObject request = searches().get(0).json();
        assertEquals(200, request.getInt("width"));
        assertEquals(30, request.getInt("height"));
    }

    @Test
    public void noAdsOrARefusalFailsAndTheRotationRetriesWithAGrowingDelay() throws Exception {
        banner("empty", ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        assertTrue(await(() -> events.has("onAdFailed {\"eid\":1,\"info\":\"no ads return.\"}")));
        assertTrue(searched(2)); // the empty poll asked again
        assertEquals(2000, AdConfig.retryDelay);
        idle(2);
        assertTrue(searched(3));
        assertEquals(3000, AdConfig.retryDelay);
        AdConfig.retryDelay = 40000;
        idle(3);
        assertTrue(searched(4));
        idle(30); // the delay stops growing at 30 s
        assertTrue(searched(5));
        assertFalse(events.has("onAdShow"));

        banner("nosuch", ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        assertTrue(await(() -> events.list.stream().filter(e -> e.startsWith("onAdFailed")).count() >= 3));
    }

    @Test
    public void anAnswerThatIsNotJsonFails() throws Exception {
        banner("garbled", ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        assertTrue(await(() -> events.has("onAdFailed ")));
    }

    @Test
    public void aHiddenWindowStopsTheRotation() throws Exception {
        banner("banner1", ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        assertTrue(await(() -> events.has("onAdShow")));
        HostExample.setWindowVisible(activity, false);
        idle(90);
        assertEquals(1, events.count("onAdSwitch"));
    }

    @Test
    public void aClickThatIsNotJsonReportsNothing() throws Exception {
        AdView ad = banner("banner1", ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        assertTrue(await(() -> events.has("onAdShow")));
        ((JsInterface) shadowOf((BannerWebView) ad.getChildAt(0)).getJavascriptInterface("FENVEZO")).doAction("not json");
        idle(0);
        assertFalse(events.has("onAdClick"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
