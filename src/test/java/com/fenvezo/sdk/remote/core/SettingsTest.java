/*
 * Sets the static options on AdView and NativeObject, then checks that each one reaches its
 * target: the search body, the User-Agent header, the debug log and the landing intent's package.
 * These options are static and outlive the test, so the @After method writes back fixed values for
 * the ones changed here.
 */
package com.fenvezo.sdk.remote.core;

import static com.fenvezo.sdk.HostExample.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.fenvezo.sdk.HostExample;
import com.fenvezo.sdk.remote.AdView;
import com.fenvezo.sdk.remote.NativeObject;

import adserver.AdServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final HostExample.Events events = new HostExample.Events(false);

    @After
    public void restoreDefaults() {
        AdView.setPackageName("com.fenvezo.sdk");
        AdView.setDebug(false);
        AdView.setAdCapacity("native1", 10);
    }

    @Test
    public void preloadAndSlotSettingsReachTheRequestsAndTheLandingIntent() throws Exception {
        AdServer server = AdServer.start();
        Activity activity = HostExample.openActivity();
        NativeAdLoader.requestInFlight.set(false);
        // The app id given to onPreLoad is sent in each later search body as appid.
        AdView.onPreLoad(activity, "app-42");
        AdView.setAdSize("native1", 300, 250);
        AdView.setAdType("native1", 7);
        // A capacity of 1 leaves a single ad in the answer, so the ready event lists only the
        // first ad.
        AdView.setAdCapacity("native1", 1);
        NativeObject.setAdSize("native_only", 100, 50);
        AdView.setDebug(true);
        AdView.setPackageName("com.host.app");

        NativeObject ads = new NativeObject(activity, "native1");
        ads.setListener(events);
        assertTrue(await(() -> events.has("onAdReady {\"nativeAds\":[{\"title\":\"First\",\"id\":\"n1\",\"desc1\":\"The first native ad\","
                + "\"imgurl\":\"http:\\/\\/img.example\\/n1.png\",\"logourl\":\"http:\\/\\/img.example\\/logo.png\",\"appname\":\"App One\",\"w\":320,\"h\":200}]}")));
        AdServer.Request request = server.requests.get(0);
        // The body is compared as exact text, so field order matters: size, ad type, capacity,
        // then object type 4, slot and app id.
        assertEquals("{\"width\":300,\"height\":250,\"adtype\":7,\"capacity\":1,\"type\":4,\"slot\":\"native1\",\"appid\":\"app-42\"}", request.body);
        // The request carries the same User-Agent string that a WebView reports on this device.
        assertEquals(new WebView(activity).getSettings().getUserAgentString(), request.headers.get("User-Agent"));
        // With debug on, the code writes at least one log line under the SDK's tag.
        assertTrue(ShadowLog.getLogsForTag("FenvezoSdk").size() > 0);

        // A slot sized only through NativeObject.setAdSize still sends that width and height.
        new NativeObject(activity, "native_only").setListener(events);
        assertTrue(await(() -> server.requests.size() == 2));
        JSONObject other = server.requests.get(1).json();
        assertEquals(100, other.getInt("width"));
        assertEquals(50, other.getInt("height"));

        View view = new View(activity);
        ads.setAdImpression(activity, "n1", view);
        ads.setNativeAdClick(activity, "n1", view);
        Intent landing = shadowOf(activity).getNextStartedActivity();
        // The landing intent targets the package given to setPackageName.
        assertEquals("com.host.app", landing.getComponent().getPackageName());

        AdView.setDebug(false);
        ShadowLog.clear();
        ads.reFresh();
        // With debug off, a refresh writes nothing under the tag.
        assertTrue(ShadowLog.getLogsForTag("FenvezoSdk").isEmpty());
        server.stop();
    }
}
