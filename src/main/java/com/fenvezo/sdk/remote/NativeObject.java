/*
 * A host-facing handle for one native ad slot. It builds a NativeAdLoader that receives this
 * object, forwards refresh, impression and click reports to it, and delivers events to the host
 * callback as Messages whose Bundle carries a "method" key.
 */
package com.fenvezo.sdk.remote;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.fenvezo.sdk.remote.util.AdUtil;
import com.fenvezo.sdk.remote.util.ErrorLogger;
import com.fenvezo.sdk.remote.core.NativeAdLoader;

public class NativeObject {

    Context context;
    NativeAdLoader nativeAd;
    private Handler.Callback callback;
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Created at field initialisation, so it exists before the loader is built in the constructor.
     */
    private AdViewListener adListener = new NativeEventRelay(this);

    public NativeObject(Context c, String slot) {
        context = c;
        nativeAd = new NativeAdLoader(this, slot);
    }

    public Context getContext() {
        return context;
    }


    public void setListener(Handler.Callback back) {
        this.callback = back;
    }


    public AdViewListener getListener() {
        return adListener;
    }


    /**
     * Synchronous and a no-op without a callback; the given Bundle gets the "method" key, and
     * callback exceptions are caught and logged.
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

    /**
     * Stored per slot id, so it applies to every object using that slot.
     */
    public static void setAdSize(String pid, int w, int h) {
        AdUtil.setAdSize(pid, w, h);
    }

    public void reFresh() {
        if (nativeAd != null) {
            nativeAd.refresh();
        }
    }

    public void setAdImpression(Context context, String bidding_url, View view) {
        if (nativeAd != null) {
            nativeAd.reportImpression( context, bidding_url, view);
        }
    }

    public void setNativeAdClick(Context context, String clickurl, View view) {
        if (nativeAd != null) {
            nativeAd.reportClick( context, clickurl, view);
        }
    }

    /**
     * Only drops the loader; afterwards reFresh, setAdImpression and setNativeAdClick do nothing.
     */
    public void onDestroy() {
        nativeAd = null;
    }

}
