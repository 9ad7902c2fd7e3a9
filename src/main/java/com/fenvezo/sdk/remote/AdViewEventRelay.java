/*
 * Turns each AdViewListener event into a call on the AdView. Events without text go out by name
 * alone through dispatchMethod; events with text go through dispatchMessage with a Bundle. A
 * subclass can reroute every event by overriding send.
 */
package com.fenvezo.sdk.remote;

import android.os.Bundle;

/**
 * Hands each event to the host's callback: the bundle's "method" is the event's name, and the
 * String of onAdReady and onAdFailed travels under INFO_KEY.
 */
class AdViewEventRelay implements AdViewListener {

    static final String INFO_KEY = "info";
    private final AdView adView;

    AdViewEventRelay(AdView adView) {
        this.adView = adView;
    }

    public void onAdReady(String info) {
        send("onAdReady", info);
    }

    public void onAdShow() {
        send("onAdShow", null);
    }

    public void onAdClick() {
        send("onAdClick", null);
    }

    public void onAdFailed(String info) {
        send("onAdFailed", info);
    }

    public void onDismiss() {
        send("onDismiss", null);
    }

    public void onAdSwitch() {
        send("onAdSwitch", null);
    }

    /**
     * A null info takes the name-only path. An empty string still builds a Bundle, so
     * onAdFailed("") arrives with an empty info.
     */
    void send(String method, String info) {
        if (info == null) {
            adView.dispatchMethod(method);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString(INFO_KEY, info);
            adView.dispatchMessage(method, bundle);
        }
    }
}
