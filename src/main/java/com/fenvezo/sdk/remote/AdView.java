/*
 * A RelativeLayout that hosts one ad format, picked by the integer type given to the constructor,
 * and builds the matching manager, passing it this view. Layout sizing, window visibility and
 * teardown all switch on the same adSize, so each acts only for the format that was built.
 * Touch-down and touch-up positions are recorded as they pass through and can be exported as JSON,
 * either in pixels or scaled to 0–1000 of the view size. Events reach the host through the
 * Handler.Callback given to setListener. The static methods forward per-slot settings to AdUtil.
 */
package com.fenvezo.sdk.remote;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.fenvezo.sdk.remote.util.AdClickReporter;
import com.fenvezo.sdk.remote.util.AdUtil;
import com.fenvezo.sdk.remote.util.ErrorLogger;
import com.fenvezo.sdk.remote.core.BannerAdManager;
import com.fenvezo.sdk.remote.core.FloatAdManager;
import com.fenvezo.sdk.remote.core.InterstitialAdView;
import com.fenvezo.sdk.remote.core.SplashAdView;
import com.fenvezo.sdk.remote.core.VideoAd;

import org.json.JSONObject;

public final class AdView extends RelativeLayout {

    /**
     * Format code: 1 banner, 2 splash, 3 interstitial, 5 float, 6 video. setLayoutParams,
     * onWindowVisibilityChanged and onDestroyAd all branch on it.
     */
    public int adSize = 0;
    /**
     * Default banner height as a fraction of the shorter screen side, used when the requested
     * height is not positive; on a 1080x1920 screen that gives 162 px.
     */
    private final float heightRatio = 0.15f;
    BannerAdManager bannerAd;
    SplashAdView splashAd;
    FloatAdManager floatAd;
    VideoAd videoAd;
    protected String adslot = "";
    long startTime = System.currentTimeMillis();
    private AdViewListener listener;
    private Handler.Callback callback;
    public InterstitialAdView interstialAds;
    Context context;
    /**
     * Bound to the main looper, so banner rotation tasks posted from onWindowVisibilityChanged run
     * on the UI thread; onDestroyAd clears everything queued on it.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Static, so there is one value for all instances; getProxyPackName returns it.
     */
    private static String packageName = "com.fenvezo.sdk";


    public AdView(final Context context, int type, String pid) {
        super(context);
        this.context = context;
        this.startTime = System.currentTimeMillis();
        this.adSize = type;
        this.adslot = pid;

        // The relay is created before the switch, so getListener already returns it when any
        // manager is built.
        listener = new AdViewEventRelay(this);

        switch (adSize) {
            case 1: // banner
                bannerAd = new BannerAdManager(this, pid);
                break;
            case 2: // splash
                try {
                    // Splash needs an Activity: with any other Context this cast throws
                    // ClassCastException, which is caught and logged, and splashAd stays null.
                    Activity activity = (Activity) context;
                    splashAd = new SplashAdView(activity, this, pid);
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                }
                break;
            case 3: // interstitial
                try {
                    // When a manager constructor throws, the error is logged and its field stays
                    // null; the show, close and destroy methods below check for null first.
                    interstialAds = new InterstitialAdView(context, this, pid);
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                }
                break;
            case 5: // float
                try {
                    floatAd = new FloatAdManager(context, this, pid);
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                }
                break;
            case 6: // video
                try {
                    // The video ad is only created here; setListener is what asks it to request an
                    // ad.
                    videoAd = new VideoAd(context, this, false, "http://video.example/cdn/other/guide_video.mp4");
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                }
                break;
            default:
                adSize = 1; // a banner from here on, for its rotation, size and teardown too
                bannerAd = new BannerAdManager(this, pid);
                break;
        }
    }

    /**
     * Adjusts size only for banners, and the caller's LayoutParams object is changed in place;
     * other formats pass through unchanged.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams layout) {
        int screenWidth = AdUtil.getDisplayMetrics(context).widthPixels;
        int screenHeight = AdUtil.getDisplayMetrics(context).heightPixels;
        float screenDensity = AdUtil.getDisplayMetrics(context).density;

        switch (adSize) {
            case 1: // banner
                int w = layout.width;
                int h = layout.height;
                if (w <= 0)       // MATCH_PARENT / WRAP_CONTENT: use the shorter screen side
                {
                    w = Math.min(screenWidth, screenHeight);
                } else if (w > 0 && w < (200 * screenDensity)) {
                    // Example: at density 3.0 a requested width of 400 px is under 600 px and
                    // becomes 600 px.
                    w = (int) (200 * screenDensity);
                }

                if (h <= 0) {
                    h = (int) (Math.min(screenWidth, screenHeight) * heightRatio);
                } else if (h > 0 && h < (30 * screenDensity)) {
                    h = (int) (30 * screenDensity);
                }

                layout.width = w;
                layout.height = h;

                //重新设置banner类型的宽高信息
                AdUtil.setAdSize(adslot, (int) (layout.width / screenDensity), (int) (layout.height / screenDensity));
                // The final size is converted back to dp and stored for this slot, replacing any
                // value set earlier through the static setAdSize.
                break;
        }
        super.setLayoutParams(layout);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Starts INVISIBLE and holds only the last value passed to onWindowVisibilityChanged, so
     * getVisibility reports window visibility rather than the view's own setVisibility state.
     */
    int visibility = View.INVISIBLE;

    @Override
    public int getVisibility() {
        return this.visibility;
    }

    /**
     * The log prints the previous value, because it runs before the field is updated.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        ErrorLogger.log("onWindowVisibilityChanged :v =" + this.visibility);
        this.visibility = visibility;
        super.onWindowVisibilityChanged(this.visibility);
        switch (adSize) {
            case 1: // banner
                if (this.visibility == View.VISIBLE) {
                    // Removing before posting keeps at most one rotation task queued when the
                    // window becomes visible repeatedly.
                    handler.removeCallbacks(bannerAd.switchTask);
                    handler.postDelayed(bannerAd.switchTask, 200L);
                } else {
                    handler.removeCallbacks(bannerAd.switchTask);
                }
                break;
            case 6: // video
                if (this.visibility == View.VISIBLE) {
                    // Playback resumes only when the video manager exists and its container view
                    // is visible.
                    if (videoAd == null || videoAd.totalView.getVisibility() != View.VISIBLE) {
                        return;
                    }
                    videoAd.playVideoAd();
                }
                break;
        }
    }

    /**
     * Positions of the last down and up events in this view's own coordinates, overwritten on each
     * gesture.
     */
    double downX = 0;
    double downY = 0;
    double upX = 0;
    double upY = 0;

    /**
     * Recording happens here rather than in onTouchEvent, so positions are captured even when a
     * child view consumes the event; the event is always passed on.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.downX = ev.getX();
                this.downY = ev.getY();
                ErrorLogger.log("down X= " + downX + "    down Y = " + downY);
                break;
            case MotionEvent.ACTION_UP:
                this.upX = ev.getX();
                this.upY = ev.getY();
                ErrorLogger.log("up X= " + upX + "    up Y = " + upY);
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Values are truncated to int and stored as strings; an empty string is returned if building
     * the JSON throws.
     */
    public String getAbsoluteCoord() {
        String json = "";
        JSONObject coords = new JSONObject();
        try {
            coords.put("down_x", String.valueOf((int) downX));
            coords.put("down_y", String.valueOf((int) downY));
            coords.put("up_x", String.valueOf((int) upX));
            coords.put("up_y", String.valueOf((int) upY));
            json = coords.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        ErrorLogger.log("Adview绝对点击位置为：" + json);
        return json;
    }

    /**
     * Each coordinate is scaled to 0–1000 of the view's width or height: with width 500 and downX
     * 125, 1000/500*125 gives 250. With zero width or height the double division yields Infinity
     * or NaN, and the int cast turns these into Integer.MAX_VALUE or 0.
     */
    public String getRelativeCoord() {
        String json = "";
        JSONObject coords = new JSONObject();
        try {
            double w = this.getWidth();
            double h = this.getHeight();
            ErrorLogger.log("Adview width= " + w + " height= " + h);
            coords.put("down_x", String.valueOf((int) (1000 / w * downX)));
            coords.put("down_y", String.valueOf((int) (1000 / h * downY)));
            coords.put("up_x", String.valueOf((int) (1000 / w * upX)));
            coords.put("up_y", String.valueOf((int) (1000 / h * upY)));
            json = coords.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ErrorLogger.log("Adview相对点击位置为：" + json);
        return json;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    public static void onPreLoad(Context context) {
        fetchUserAgent(context);
    }

    /**
     * A throwaway WebView is built only to read its default user agent, which AdClickReporter
     * stores; the WebView is then destroyed. WebView must be created on the main thread.
     */
    private static void fetchUserAgent(Context context) {
        WebView webview = new WebView(context);
        webview.layout(0, 0, 0, 0);
        String userAgent = webview.getSettings().getUserAgentString();
        ErrorLogger.log("User Agent:  " + userAgent);
        AdClickReporter.saveUserAgent(context, userAgent);
        webview.setVisibility(View.GONE);
        webview.stopLoading();
        webview.destroy();
    }

    //预缓存一些获取广告所需要的参数
    public static void onPreLoad(Context context, String appid) {
        // Same user-agent caching as the one-argument overload, then AdUtil preloads data for the
        // app id.
        fetchUserAgent(context);
        AdUtil.preLoad(context, appid);
    }

    //设置AD广告位默认的宽高
    public static void setAdSize(String pid, int width, int height) {
        AdUtil.setAdSize(pid, width, height);
    }

    public static void setAdType(String pid, int type) {
        // Keyed by slot id, so the setting applies to every view that uses that slot.
        AdUtil.setAdType(pid, type);
    }

    public static void setAdCapacity(String pid, int capacity) {
        AdUtil.setAdCapacity(pid, capacity);
    }

    public static void setDebug(boolean isdebug) {
        AdUtil.setDebug(isdebug);
    }

    /**
     * Acts only on splash views; for any other format splashAd is null and only a log is written.
     */
    public void removeSplash() {
        if (splashAd != null) {
            ErrorLogger.log("remove Interstial ad now!!!");
            splashAd.dismiss();
        } else {
            ErrorLogger.log("remove Interstial ad error!!!");
        }
    }

    public void showFloatAd() {
        if (floatAd != null) {
            floatAd.showFloat();
        }
    }

    public void closeFloatAd() {
        if (floatAd != null) {
            floatAd.dismissFloat();
        }
    }

    public void showInterstialAd() {
        if (interstialAds != null) {
            ErrorLogger.log("interstialAds.show()");
            // Inline display; showInterstialAdByPopup uses showAd instead.
            interstialAds.showInline(true);
        } else {
            ErrorLogger.log("other type can't show()");
        }
    }

    public void closeInterstialAd() {
        if (interstialAds != null) {
            ErrorLogger.log("interstialAds.close()");
            // Uses closeAd when the manager's visible flag is false and dismiss when it is true.
            if (!interstialAds.visible) {
                interstialAds.closeAd();
            } else {
                interstialAds.dismiss();
            }
        }
    }

    public void showInterstialAdByPopup() {
        if (interstialAds != null) {
            ErrorLogger.log("interstialAds.show()");
            interstialAds.showAd(true);
        } else {
            ErrorLogger.log("other type can't show()");
        }
    }

    /**
     * Static, so it is shared by every AdView. The default is "com.fenvezo.sdk".
     */
    public static void setPackageName(String name) {
        packageName = name;
    }

    public static String getProxyPackName() {
        return packageName;
    }

    public void setListener(Handler.Callback back) {
        this.callback = back;
        // For video, setting the listener triggers the ad request, so a video ad is fetched only
        // once a callback exists; each call requests again.
        if (this.adSize == 6 && videoAd != null) {
            videoAd.requestAd();
        }
    }

    /**
     * Returns the relay made in the constructor.
     */
    public AdViewListener getListener() {
        return listener;
    }

    void dispatchMethod(String method) {
        dispatchMessage(method, new Bundle());
    }

    /**
     * Runs synchronously on the caller's thread and does nothing without a callback. The given
     * Bundle itself gets the "method" key, and any exception from the host callback is caught and
     * logged.
     */
    final void dispatchMessage(String method, Bundle info) {
        if (callback != null) {
            try {
                Message message = new Message();
                info.putString("method", method);
                message.setData(info);
                callback.handleMessage(message);
            } catch (Exception e) {
                ErrorLogger.logError(e);
            }
        }
    }

    public void onDestroyAd() {
        ErrorLogger.log("remote adview ondestroy!!");
        // Clears every pending task first, banner rotation included, before the format's manager
        // is released.
        handler.removeCallbacksAndMessages(null);
        switch (adSize) {
            case 1: // banner
                handler.removeCallbacks(bannerAd.switchTask);
                if (bannerAd != null) {
                    bannerAd.destroyBanner();
                }
                break;
            case 3: // interstitial
                if (interstialAds != null) {
                    interstialAds.recycle();
                    // Nulling the field makes a repeated onDestroyAd call skip this release.
                    interstialAds = null;
                }
                break;
            case 2: // splash
                if (splashAd != null) {
                    splashAd.destroy();
                    splashAd = null;
                }
                break;
            case 6: // video
                if (videoAd != null) {
                    videoAd.destroyAd();
                    videoAd = null;
                }
                break;
            case 5: // float
                if (floatAd != null) {
                    floatAd.dismissFloat();
                    floatAd = null;
                }
                break;
            default:
                break;
        }
    }
}
