/*
 * Parses a JSON string, reports an ad click with the ad view's absolute and relative coordinates,
 * then notifies the ad listener; any exception is logged instead of propagating.
 */
package com.fenvezo.sdk.remote.core;

import com.fenvezo.sdk.remote.util.AdClickReporter;
import com.fenvezo.sdk.remote.util.ErrorLogger;
import org.json.JSONObject;

class JsClickTask implements Runnable {
    final JsInterface jsInterface;
    final String jsonData;


    JsClickTask(JsInterface jsInterface,String jsonData) {
        this.jsInterface = jsInterface;
        this.jsonData = jsonData;
    }

    @Override
    public void run() {
        try {
            JSONObject data = new JSONObject(this.jsonData);
            AdClickReporter.report(jsInterface.webView.getContext(), data, this.jsInterface.adView.getAbsoluteCoord(), this.jsInterface.adView.getRelativeCoord());
            // Reached only if parsing and reporting succeed, so a failed report never fires
            // onAdClick.
            jsInterface.webView.adView.getListener().onAdClick();

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
