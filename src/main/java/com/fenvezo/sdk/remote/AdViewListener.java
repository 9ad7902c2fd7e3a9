/*
 * The callback contract that the ad formats share. onAdReady and onAdFailed carry a text detail,
 * and the other events carry none.
 */
package com.fenvezo.sdk.remote;

/**
 * The events that every ad format sends. The relays hand them to the host's Handler.Callback.
 */
public interface AdViewListener {
    void onAdReady(String info);

    void onAdShow();

    void onAdClick();

    void onAdFailed(String info);

    void onDismiss();

    void onAdSwitch();
}
