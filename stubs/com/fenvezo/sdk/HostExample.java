/*
 * The start: a host app's part, under Robolectric, which stands in for the Android device; not
 * part of the SDK. It starts the ad-server stand-in, opens an Activity, builds the ad that
 * -Dtype and -Dslot name, prints each event that the SDK sends with its bundle, shows the ad as
 * its format needs, and prints the requests that reached the ad server:
 *   mvn -q test -Dtest=HostExample -Dtype=1 -Dslot=banner1
 * The tests use its helpers to do the same host's part.
 */
package com.fenvezo.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;

import com.fenvezo.sdk.remote.AdView;
import com.fenvezo.sdk.remote.NativeObject;
import com.fenvezo.sdk.remote.core.HttpUtils;

import adserver.AdServer;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HostExample {

    public static final String VIDEO_URL = "http://video.example/cdn/other/guide_video.mp4";
    /** The video's length as the device's player reports it. */
    public static final int VIDEO_MS = 3000;

    /** A host's Handler.Callback: keeps each event as "method" or "method info", and may print it. */
    public static class Events implements Handler.Callback {
        public final List<String> list = new CopyOnWriteArrayList<>();
        private final boolean print;

        public Events(boolean print) {
            this.print = print;
        }

        @Override
        public boolean handleMessage(Message message) {
            Bundle data = message.getData();
            String info = data.getString("info");
            list.add(data.getString("method") + (info == null ? "" : " " + info));
            if (print) {
                System.out.println("event " + data.getString("method") + " " + data);
            }
            return true;
        }

        public boolean has(String event) {
            return list.contains(event);
        }

        public long count(String event) {
            return list.stream().filter(event::equals).count();
        }
    }

    /** Opens a host Activity whose window is visible, as a device shows it. */
    public static Activity openActivity() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        setWindowVisible(activity, true);
        return activity;
    }

    /** What the system tells a window when it is shown or hidden; Robolectric leaves it hidden. */
    public static void setWindowVisible(Activity activity, boolean visible) {
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(),
                "handleAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, visible));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Tells Robolectric's StatFs and MediaPlayer what a device would know: free space and the video's length. */
    public static void tellDevice(Context context) {
        String videoDir = context.getFilesDir().getAbsolutePath() + "/adroisdkvideo";
        ShadowStatFs.registerStats(videoDir, 100000, 50000, 50000);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(VIDEO_MS, 0));
    }

    /** Lets the main looper run for millis of real time, the clock moving along, so that other threads' work lands. */
    public static void pump(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Pumps until the condition holds, for ten seconds at most; says whether it held. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            pump(20);
        }
        return condition.getAsBoolean();
    }

    /** Starts the proxy app's VideoService for each start that the SDK asked for, as Android would. */
    public static VideoService startRequestedService(Context context) {
        Intent intent = shadowOf((android.app.Application) context.getApplicationContext()).getNextStartedService();
        if (intent == null || !VideoService.class.getName().equals(intent.getComponent().getClassName())) {
            return null;
        }
        // Unlike Android, which keeps one running instance of a started service and calls
        // onStartCommand on it again, each call here builds and creates a new VideoService.
        return Robolectric.buildService(VideoService.class, intent).create().startCommand(0, 1).get();
    }

    public static boolean videoComplete(Context context) {
        return HttpUtils.isFileComplete(context, HttpUtils.getMD5(VIDEO_URL));
    }

    @Test
    public void run() throws Exception {
        int type = Integer.getInteger("type", 1);
        String slot = System.getProperty("slot", "banner1");
        if (Boolean.getBoolean("debug")) {
            AdView.setDebug(true); // the SDK's log, with -Ddebug=true
            ShadowLog.stream = System.out;
        }
        AdServer server = AdServer.start();
        Activity activity = openActivity();
        tellDevice(activity);
        Events events = new Events(true);
        System.out.println("type " + type + ", slot " + slot);
        if (type == 4) {
            NativeObject ad = new NativeObject(activity, slot);
            ad.setListener(events);
            if (await(() -> !events.list.isEmpty()) && events.list.get(0).startsWith("onAdReady ")) {
                String ready = events.list.get(0).substring("onAdReady ".length());
                String id = new JSONObject(ready).getJSONArray("nativeAds").getJSONObject(0).getString("id");
                ad.setAdImpression(activity, id, null); // the host shows its first ad
            }
        } else {
            AdView ad = new AdView(activity, type, slot);
            ad.setListener(events);
            if (type == 6 && startRequestedService(activity) != null && await(() -> videoComplete(activity))) {
                ad.setListener(events); // the video is on the device now: ask again
            }
            activity.addContentView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    type == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT));
            if (type == 3) {
                ad.showInterstialAd();
            } else if (type == 5) {
                ad.showFloatAd();
            }
        }
        pump(6000);
        System.out.println("requests that reached the ad server:");
        for (AdServer.Request request : server.requests) {
            System.out.println("  " + request);
        }
        server.stop();
    }
}
