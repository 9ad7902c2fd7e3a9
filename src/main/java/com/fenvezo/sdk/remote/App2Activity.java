/*
 * Runs a full-screen page for an Activity that forwards its lifecycle calls here. onCreate builds
 * a LoadingPageView from the intent's "url" and "extra" extras, the back key finishes the
 * Activity, and onDestroy clears the window and destroys the page view.
 */
package com.fenvezo.sdk.remote;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.fenvezo.sdk.remote.util.ErrorLogger;
import com.fenvezo.sdk.remote.core.LoadingPageView;

import org.json.JSONException;
import org.json.JSONObject;

public class App2Activity {

    private String tag = App2Activity.class.getSimpleName();
    public final Activity proxyActivity;
    LoadingPageView contentView;
    /**
     * Private and set nowhere else in this class, so the window is always made full screen.
     */
    private boolean fullScreen = true;
    /**
     * Bound to the thread that creates this object; the page view is given it.
     */
    Handler handler = new Handler();
    JSONObject extra;

    public App2Activity(Activity activity) {
        proxyActivity = activity;
    }


    public void onCreate(Bundle savedInstanceState) {
        ErrorLogger.log(tag, "onCreate:" + proxyActivity);

        if (fullScreen) {
            proxyActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // requestWindowFeature has to come before setContentView, which is called at the end of
        // onCreate.
        proxyActivity.requestWindowFeature(Window.FEATURE_NO_TITLE);

        String url = proxyActivity.getIntent().getStringExtra("url");
        try {
            extra = new JSONObject(proxyActivity.getIntent().getStringExtra("extra"));
        } catch (JSONException e) {
            // If the extra is not valid JSON, the error is printed, extra stays null, and the page
            // view receives null.
            e.printStackTrace();
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        contentView = new LoadingPageView(proxyActivity, handler, url, extra);

        ErrorLogger.log("url:", url, "extra:", extra);
        proxyActivity.setContentView(contentView, params);
    }


    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        ErrorLogger.log("app2activity onKeyDown!");
        // Back is consumed and closes the Activity; other keys return false, so default key
        // handling continues.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                proxyActivity.finish();
                return true;
            } catch (Exception e) {
                ErrorLogger.log(tag, e);
            }
        }
        return false;
    }

    public void onDestroy() {
        // The decor view's children are removed before the page view is destroyed.
        if (proxyActivity != null) {
            ((ViewGroup) proxyActivity.getWindow().getDecorView()).removeAllViews();
        }
        contentView.destroyView();
        ErrorLogger.log("app2activity ondestroy!");
    }
}
