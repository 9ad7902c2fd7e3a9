/*
 * Drives a video ad (AdView type 6) through downloading, playing, replaying and destroying, under
 * Robolectric and against a local AdServer. Setting a listener before the video is on the device
 * fails with NOT_READY and queues a start of VideoService, which the test then starts by hand
 * through HostExample.startRequestedService. The download state (breakpoint, downloading flag,
 * completeness, file path) is read back through HttpUtils under the key taken from VIDEO_URL. Each
 * test gets a new server and activity in setUp, and the server is stopped in tearDown, so cutAfter
 * and ignoreRange never carry over from one test to the next.
 */
package com.fenvezo.sdk.remote.core;

import static com.fenvezo.sdk.HostExample.VIDEO_URL;
import static com.fenvezo.sdk.HostExample.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.fenvezo.sdk.HostExample;
import com.fenvezo.sdk.VideoService;
import com.fenvezo.sdk.remote.AdView;

import adserver.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoAdTest {
    /**
     * The whole string that Events records for this failure: the method name, a space, then the
     * bundle's info, so the assertions compare full strings.
     */
    private static final String NOT_READY = "onAdFailed Ad resources are not ready,it will be downloaded in the WiFi state";
    private AdServer server;
    private Activity activity;
    private String key;
    /**
     * Not printing; one instance serves every setListener call in a test, so its list keeps
     * growing across calls and later checks use count or the last entry.
     */
    private final HostExample.Events events = new HostExample.Events(false);

    @Before
    public void setUp() throws Exception {
        server = AdServer.start();
        activity = HostExample.openActivity();
        HostExample.tellDevice(activity);
        // The same key that HostExample.videoComplete uses, so both sides look up the same file's
        // records.
        key = HttpUtils.getMD5(VIDEO_URL);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void downloadsTheVideoResumingABrokenDownloadThenPlaysItWithTheSoundOffAndAReplay() throws Exception {
        AdView ad = new AdView(activity, 6, "video1");
        ad.setListener(events);
        // Setting the listener is what asks for the ad, and the failure is already recorded when
        // the call returns.
        assertEquals(List.of(NOT_READY), events.list);

        // The server uses cutAfter only on a ranged answer and then resets it to -1, so only the
        // first download's ranged request is cut.
        server.cutAfter = 10000; // the connection drops after 10000 bytes
        assertNotNull(HostExample.startRequestedService(activity));
        // Both parts must hold: the breakpoint equals the bytes sent before the cut, and the
        // downloading flag is cleared, because a download still marked as under way is not started
        // again (see aDownloadUnderWayIsNotStartedTwice).
        assertTrue(await(() -> HttpUtils.getFileBreakpoint(activity, key) == 10000 && !HttpUtils.isFileDowning(activity, key)));
        assertFalse(HostExample.videoComplete(activity));
        ad.setListener(events); // not ready yet: asks the service again, which resumes
        // A count is checked and not the whole list, because the second failure adds a second,
        // identical string.
        assertEquals(2, events.count(NOT_READY));
        assertNotNull(HostExample.startRequestedService(activity));
        assertTrue(await(() -> HostExample.videoComplete(activity)));
        List<AdServer.Request> gets = server.requests(VIDEO_URL);
        // The file is 40000 bytes, so resuming from the 10000-byte breakpoint must ask for
        // bytes=10000-39999. Only the last request is checked, because the earlier one is the
        // download that was cut.
        assertEquals("bytes=10000-39999", gets.get(gets.size() - 1).headers.get("Range"));
        assertTheWholeVideoIsOnTheDevice();

        ad.setListener(events);
        // The space at the end shows that the ready event carries an empty info string and not a
        // null one, which Events would record with no space.
        assertEquals("onAdReady ", events.list.get(events.list.size() - 1));
        // Reads AdView's private videoAd field by name, so renaming that field breaks this test.
        VideoAd video = ReflectionHelpers.getField(ad, "videoAd");
        assertSame(video.totalView, ad.getChildAt(0));
        assertEquals(4, video.totalView.getChildCount()); // surface, countdown, sound bars, sound icon: no close button

        // Showing needs the ad attached to a window that openActivity made visible, and await
        // pumps the looper until onAdShow arrives.
        activity.addContentView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));
        assertTrue(await(() -> events.has("onAdShow")));
        ShadowMediaPlayer player = shadowOf(video.mediaPlayer);
        assertTrue(player.isReallyPlaying());
        // A volume of 0 means playback starts with the sound off.
        assertEquals(0f, player.getLeftVolume(), 0);
        assertTrue(video.soundAnimation.hasStarted()); // the sound icon pulses, then leaves
        assertTrue(await(() -> video.soundIcon.getParent() == null));
        video.surfaceView.performClick(); // sound on
        assertEquals(1f, player.getLeftVolume(), 0);
        // The bar colour follows the sound state: green while the sound is on, white while it is
        // off, and a new layout must not reset it.
        assertEquals(Color.GREEN, video.progressView.getBarColor());
        video.progressView.layout(0, 0, 60, 24); // resized: the bars keep their colour
        assertEquals(Color.GREEN, video.progressView.getBarColor());
        assertEquals(View.GONE, video.soundIcon.getVisibility());
        video.surfaceView.performClick(); // and off again
        assertEquals(0f, player.getLeftVolume(), 0);
        assertEquals(Color.WHITE, video.progressView.getBarColor());

        // tellDevice makes the player report 3000 ms, so as pump moves the clock the countdown is
        // expected to read 2 sec and later 0 sec.
        assertTrue(await(() -> "2 sec".equals(String.valueOf(video.timeText.getText()))));
        assertTrue(await(() -> "0 sec".equals(String.valueOf(video.timeText.getText()))));
        assertTrue(await(() -> video.replayOverlay != null)); // the end: "watch again" over the video
        assertSame(video.totalView, video.replayOverlay.getParent());
        // The overlay's first child is the replay control. Clicking it hides the overlay and shows
        // the ad again, which is why onAdShow is then counted twice.
        video.replayOverlay.getChildAt(0).performClick();
        assertEquals(View.GONE, video.replayOverlay.getVisibility());
        assertTrue(await(() -> events.count("onAdShow") == 2));
        // The player is read again after the replay, because the replay may use a new MediaPlayer,
        // and the released state is checked on that one.
        ShadowMediaPlayer again = shadowOf(video.mediaPlayer);

        ad.onDestroyAd();
        // END is the state a MediaPlayer enters after release().
        assertEquals(ShadowMediaPlayer.State.END, again.getState());
        int sent = events.list.size();
        // The ad sends no event at all here, so the number of recorded events stays the same.
        ad.setListener(events); // the video is gone: nothing to ask
        assertEquals(sent, events.list.size());
    }

    private void assertTheWholeVideoIsOnTheDevice() throws Exception {
        // The file is found under the same key. It must hold all 40000 bytes with byte i equal to
        // i % 251, so data written at the wrong offset, or kept from an earlier attempt, fails the
        // loop.
        byte[] file = Files.readAllBytes(Paths.get(HttpUtils.getVideoFilePath(activity, key)));
        assertEquals(40000, file.length);
        for (int i = 0; i < file.length; i++) {
            assertEquals((byte) (i % 251), file[i]);
        }
    }

    @Test
    public void aResumeThatTheServerAnswersWithTheWholeFileWritesItFromTheStart() throws Exception {
        AdView ad = new AdView(activity, 6, "video1");
        ad.setListener(events);
        server.cutAfter = 10000;
        HostExample.startRequestedService(activity);
        assertTrue(await(() -> HttpUtils.getFileBreakpoint(activity, key) == 10000 && !HttpUtils.isFileDowning(activity, key)));
        // From here the resumed Range request is answered with 200 and the whole file. The later
        // check expects exactly 40000 bytes in pattern, so the download must write from the start
        // and not append after the 10000 bytes it already has.
        server.ignoreRange = true;
        ad.setListener(events);
        HostExample.startRequestedService(activity);
        assertTrue(await(() -> HostExample.videoComplete(activity)));
        assertTheWholeVideoIsOnTheDevice();
    }

    @Test
    public void aDownloadUnderWayIsNotStartedTwice() throws Exception {
        // Marks the download as under way before any ad asks for it, as if another download were
        // running.
        HttpUtils.saveFileIsDowning(activity, key, 1);
        new AdView(activity, 6, "video1").setListener(events);
        HostExample.startRequestedService(activity);
        // Gives any download thread 300 ms of pumped time to reach the server. No request for the
        // video url may appear in that time.
        HostExample.pump(300);
        assertTrue(server.requests(VIDEO_URL).isEmpty());
    }

    @Test
    public void theServiceSavesTheBreakpointsOfDownloadsUnderWayWhenItStops() {
        // create() runs only onCreate, so the SDK's service object exists but starts no download
        // of its own.
        ServiceController<VideoService> controller = Robolectric.buildService(VideoService.class, new Intent()).create();
        controller.get().remote.downloadProgress.put(VIDEO_URL, 1234L); // as a download under way records it
        HttpUtils.saveFileIsDowning(activity, key, 1);
        // destroy runs onDestroy, which must move the recorded progress into the stored breakpoint
        // and clear the downloading flag.
        controller.destroy();
        assertEquals(1234L, HttpUtils.getFileBreakpoint(activity, key));
        assertFalse(HttpUtils.isFileDowning(activity, key));
    }
}
