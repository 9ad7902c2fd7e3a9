/*
 * Exercises NativeObject against the local AdServer: creating one with a slot and a listener sends
 * a search of type 4, and the listener gets the ad list as JSON after "onAdReady ". Impressions
 * and clicks are reported by ad id for a given view. A click also opens the landing activity and
 * sends the touch points recorded on that view, both absolute and scaled to the view's size.
 * NativeAdLoader keeps a static in-flight flag shared by every loader; setUp clears it, and the
 * failure test waits on it.
 */
package com.fenvezo.sdk.remote.core;

import static com.fenvezo.sdk.HostExample.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.fenvezo.sdk.HostExample;
import com.fenvezo.sdk.remote.NativeObject;

import adserver.AdServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {
    private AdServer server;
    private Activity activity;
    private final HostExample.Events events = new HostExample.Events(false);
    private View view;

    @Before
    public void setUp() throws Exception {
        NativeAdLoader.requestInFlight.set(false);
        server = AdServer.start();
        activity = HostExample.openActivity();
        view = new View(activity);
        // The view is laid out at 200 x 100 px, the size that the relative click points are scaled
        // against.
        view.layout(0, 0, 200, 100);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private NativeObject nativeAds(String slot) throws InterruptedException {
        NativeObject ads = new NativeObject(activity, slot);
        ads.setListener(events);
        // Returns once the first event, ready or failed, has arrived.
        assertTrue(await(() -> !events.list.isEmpty()));
        return ads;
    }

    private int searches() {
        return server.requests("https://ads.sdkhost.example/search.shtml").size();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void listsTheAdsReportsImpressionsAndClicksAndRefreshes() throws Exception {
        NativeObject ads = nativeAds("native1");
        assertEquals(4, server.requests("https://ads.sdkhost.example/search.shtml").get(0).json().getInt("type"));
        assertTrue(events.list.get(0).startsWith("onAdReady "));
        // "onAdReady " is 10 characters long, so substring(10) leaves just the JSON payload.
        JSONArray list = new JSONObject(events.list.get(0).substring(10)).getJSONArray("nativeAds");
        assertEquals(2, list.length());
        // The ad is compared as exact text, so field order and the escaped slashes must match.
        assertEquals("{\"title\":\"First\",\"id\":\"n1\",\"desc1\":\"The first native ad\",\"imgurl\":\"http:\\/\\/img.example\\/n1.png\","
                + "\"logourl\":\"http:\\/\\/img.example\\/logo.png\",\"appname\":\"App One\",\"w\":320,\"h\":200}", list.getString(0));
        assertEquals("n2", list.getJSONObject(1).getString("id"));

        ads.setAdImpression(activity, "n1", view);
        // One impression call sends two tracking requests, and exactly one of them is the second
        // impression tracker for n1.
        assertTrue(await(() -> server.requests("http://track.example/imp").size() == 2));
        assertEquals(1, server.requests("http://track.example/imp2?ad=n1").size());

        // The touches are dispatched before the click call, which reads the points they left on
        // the view.
        touch(view, MotionEvent.ACTION_DOWN, 50, 25);
        touch(view, MotionEvent.ACTION_UP, 100, 50);
        ads.setNativeAdClick(activity, "n1", view);
        Intent landing = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://land.example/n1", landing.getStringExtra("url"));
        assertTrue(await(() -> !server.requests("http://track.example/click?ad=n1").isEmpty()));
        String query = server.requests("http://track.example/click?ad=n1").get(0).query;
        // abs holds the raw points, down (50, 25) and up (100, 50), as URL-encoded JSON with
        // string values.
        assertTrue(query, query.contains("abs=%7B%22down_x%22%3A%2250%22%2C%22down_y%22%3A%2225%22%2C%22up_x%22%3A%22100%22"));
        // rel scales each point to thousandths of the 200 x 100 view: 50/200 and 25/100 give 250,
        // and 100/200 gives 500.
        assertTrue(query, query.contains("rel=%7B%22down_x%22%3A%22250%22%2C%22down_y%22%3A%22250%22%2C%22up_x%22%3A%22500%22"));

        ads.reFresh();
        // reFresh sends a second search and delivers the list again in a second ready event.
        assertTrue(await(() -> events.list.size() == 2 && searches() == 2));
        assertTrue(events.list.get(1).startsWith("onAdReady {\"nativeAds\":[{\"title\":\"First\""));
    }

    /** An impression and a click for id reach no server and open no page: the search is all there was. */
    private void assertNothingReported(NativeObject ads, String id) throws Exception {
        ads.setAdImpression(activity, id, view);
        ads.setNativeAdClick(activity, id, view);
        // Background reports get 200 ms to reach the server before the count is read.
        HostExample.pump(200);
        // One request in total means only the initial search reached the server.
        assertEquals(1, server.requests.size());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void afterOnDestroyNothingIsAskedOrReported() throws Exception {
        NativeObject ads = nativeAds("native1");
        // After onDestroy even reFresh sends no new search, which the total of one in
        // assertNothingReported checks.
        ads.onDestroy();
        ads.reFresh();
        assertNothingReported(ads, "n1");
    }

    @Test
    public void anIdThatNoAdHasReportsNothing() throws Exception {
        assertNothingReported(nativeAds("native1"), "nosuch");
    }

    @Test
    public void aClickOffTheUiThreadIsRefusedAndTheHostLivesOn() throws Exception {
        NativeObject ads = nativeAds("native1");
        // The click is made on a worker thread and must be refused without throwing into the host;
        // join makes sure it has run before the checks.
        Thread worker = new Thread(() -> ads.setNativeAdClick(activity, "n1", view));
        worker.start();
        worker.join();
        HostExample.pump(200);
        assertTrue(server.requests("http://track.example/click").isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void failures() throws Exception {
        nativeAds("banner1");
        assertEquals("onAdFailed please check you adslot,it's not native type!!", events.list.get(0));
        // Once the in-flight flag clears the request is finished, so any late ready event would
        // already show up in the count that follows.
        assertTrue(await(() -> !NativeAdLoader.requestInFlight.get()));
        assertEquals(1, events.list.size()); // and no onAdReady after it
        // Clearing the list lets the next failure be read at index 0.
        events.list.clear();
        nativeAds("empty");
        assertEquals("onAdFailed {\"eid\":1,\"info\":\"no ads return.\"}", events.list.get(0));
    }
}
