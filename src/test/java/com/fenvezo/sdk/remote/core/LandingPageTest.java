/*
 * Covers what follows an ad click: AdClickReporter starts ProxyActivity with the landing address,
 * and the activity shows a LoadingPageView holding a WebView, back and forward buttons and a
 * progress bar. The tests drive the WebView through its Robolectric shadow, calling its chrome and
 * view clients directly to simulate progress, history changes and links. A download started from
 * the page is queued with DownloadManager and recorded in PrefsStore. ProxyReceiver later turns a
 * matching successful completion into an install prompt. ProxyReceiver also maps several system
 * and custom broadcasts onto commands for a notification service.
 */
package com.fenvezo.sdk.remote.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.fenvezo.sdk.ProxyActivity;
import com.fenvezo.sdk.ProxyReceiver;
import com.fenvezo.sdk.remote.util.AdClickReporter;
import com.fenvezo.sdk.remote.util.PrefsStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LandingPageTest {
    /**
     * This is the application context, not an activity, so the activities and services started by
     * the click and the receiver are read from the application's shadow.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** The landing intent that a click sends, opened as Android opens the proxy app's Activity. */
    private ActivityController<ProxyActivity> landingFromAClick() throws Exception {
        // Only the url field of the ad JSON is needed to build the landing intent.
        AdClickReporter.handleClick(context, new JSONObject().put("url", "http://land.example/n1"), "{}", "{}");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.fenvezo.sdk.ProxyActivity", intent.getComponent().getClassName());
        // setup runs the activity through create, start and resume, so the page is built and has
        // begun loading before the tests look at it.
        return Robolectric.buildActivity(ProxyActivity.class, intent).setup();
    }

    private static LoadingPageView page(Activity activity) {
        // The activity places the page as the first child of its content frame.
        return (LoadingPageView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void aClickOpensTheLandingPageWhoseButtonsFollowItsHistory() throws Exception {
        ActivityController<ProxyActivity> controller = landingFromAClick();
        ProxyActivity activity = controller.get();
        // The landing page runs full screen with no title bar.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        LoadingPageView page = page(activity);
        ShadowWebView web = shadowOf(page.webView);
        assertEquals("http://land.example/n1", web.getLastLoadedUrl());
        // Both buttons get state-list backgrounds, so their look follows their enabled and pressed
        // states.
        assertTrue(page.backButton.getBackground() instanceof StateListDrawable);
        assertTrue(page.forwardButton.getBackground() instanceof StateListDrawable);

        // Child 1 of the page is the progress bar.
        ProgressBar progress = (ProgressBar) page.getChildAt(1);
        // Progress below 100 shows the bar with that value, and reaching 100 hides it.
        web.getWebChromeClient().onProgressChanged(page.webView, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        web.getWebChromeClient().onProgressChanged(page.webView, 100);
        assertEquals(View.GONE, progress.getVisibility());

        // With two entries and the second one current, there is a page to go back to and none to
        // go forward to; the buttons only update when doUpdateVisitedHistory is called.
        web.pushEntryToHistory("http://land.example/n1");
        web.pushEntryToHistory("http://land.example/n1/more");
        web.getWebViewClient().doUpdateVisitedHistory(page.webView, "http://land.example/n1/more", false);
        assertTrue(page.backButton.isEnabled());
        assertFalse(page.forwardButton.isEnabled());
        // Clicking a disabled button does nothing, so goForward is never called, while the back
        // click calls goBack once.
        page.forwardButton.performClick();
        assertEquals(0, web.getGoForwardInvocations());
        page.backButton.performClick();
        assertEquals(1, web.getGoBackInvocations());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // links that no app on the device opens
        // Links the WebView cannot show, such as phone and store links, are taken over by the
        // client, which returns true even when no app can open them, so the page neither loads
        // them nor crashes.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(page.webView, "tel:123"));
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(page.webView, "market://details?id=app"));

        // Only the back key is handled: other keys return false and leave the activity open, while
        // back returns true and finishes it.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertFalse(activity.isFinishing());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());
        // Destroying the activity destroys the WebView and empties the decor view, so the page
        // holds nothing afterwards.
        controller.destroy();
        assertTrue(web.wasDestroyCalled());
        assertEquals(0, ((ViewGroup) activity.getWindow().getDecorView()).getChildCount());
    }

    @Test
    public void anExtraThatIsNotJsonStillOpensThePage() {
        // The "extra" value is normally JSON; a malformed one must not stop the page from loading
        // the url.
        Intent intent = new Intent(context, ProxyActivity.class).putExtra("url", "http://land.example/x").putExtra("extra", "not json");
        Activity activity = Robolectric.buildActivity(ProxyActivity.class, intent).setup().get();
        assertEquals("http://land.example/x", shadowOf(page(activity).webView).getLastLoadedUrl());
    }

    @Test
    public void aDownloadFromThePageLeadsToTheInstallPromptForThatFileOnly() throws Exception {
        Activity activity = landingFromAClick().get();
        // The shadow's download listener stands in for the WebView reporting a file link, giving
        // the url, user agent, content disposition, MIME type and length.
        shadowOf(page(activity).webView).getDownloadListener().onDownloadStart("http://dl.example/app.apk", "UA",
                "attachment; filename=app.apk", "application/vnd.android.package-archive", 1000);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        // The queued download's id is stored in the first object of the DOWNLIST array, and this
        // stored id is what the receiver later matches completions against.
        long id = PrefsStore.getJsonArray(context, "DOWNLIST").getJSONObject(0).getLong("id");
        DownloadManager.Request request = shadowOf(manager).getRequest(id);
        assertEquals("http://dl.example/app.apk", shadowOf(request).getUri().toString());
        ProxyReceiver receiver = new ProxyReceiver();
        // A completion for an id the page never queued (id + 1) starts nothing.
        receiver.onReceive(context, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        shadowOf(request).setStatus(DownloadManager.STATUS_FAILED); // a failed download has no file to install
        receiver.onReceive(context, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL); // as the device's DownloadManager does
        receiver.onReceive(context, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent's data is the downloads provider address ending in the queued id, so
        // it opens that one file and no other.
        assertEquals("content://downloads/all_downloads/" + id, String.valueOf(install.getData()));
        // NEW_TASK is needed because the receiver starts the installer from an application
        // context, not from an activity.
        assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void theNotificationBroadcastsStartTheNotificationServiceWithTheirCommand() {
        // Each row pairs a broadcast action with the command the receiver must put in the service
        // intent's "action" extra; three unrelated system events all map to the same restart
        // command.
        String[][] commands = {
            {Intent.ACTION_USER_PRESENT, "AROI_NOTIFICATION_USER_PRESENT"},
            {"com.fenvezo.notification.CREATE", "AROI_NOTIFICATION_CREATE"},
            {"com.fenvezo.notificationservice.refreshconfig", "CMD_REFRESH_OTACONFIG"},
            {ConnectivityManager.CONNECTIVITY_ACTION, "AROI_NOTIFICATION_SERVICE_RESTART"},
            {TelephonyManager.ACTION_PHONE_STATE_CHANGED, "AROI_NOTIFICATION_SERVICE_RESTART"},
            {Intent.ACTION_BOOT_COMPLETED, "AROI_NOTIFICATION_SERVICE_RESTART"},
        };
        for (String[] command : commands) {
            new ProxyReceiver().onReceive(context, new Intent(command[0]));
            // The started service is read after every broadcast, so each row is checked against
            // its own intent.
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals("com.fenvezo.poly.NotificationService", service.getComponent().getClassName());
            assertEquals("com.fenvezo.poly.notificationservice", service.getAction());
            assertEquals(command[1], service.getStringExtra("action"));
        }
    }
}
