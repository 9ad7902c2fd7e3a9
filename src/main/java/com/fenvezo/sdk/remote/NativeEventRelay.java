/*
 * Reroutes every AdViewListener event to a NativeObject instead of an AdView.
 */
package com.fenvezo.sdk.remote;

import android.os.Bundle;

/**
 * The same events as AdViewEventRelay, handed on through NativeObject.dispatchMessage.
 */
class NativeEventRelay extends AdViewEventRelay {

    private final NativeObject nativeObject;

    NativeEventRelay(NativeObject nativeObject) {
        super(null);
        this.nativeObject = nativeObject;
    }

    @Override
    void send(String method, String info) {
        // Unlike the parent, a null info still sends an empty Bundle rather than a name-only call,
        // so every event arrives as a message.
        Bundle bundle = new Bundle();
        if (info != null) {
            bundle.putString(INFO_KEY, info);
        }
        nativeObject.dispatchMessage(method, bundle);
    }
}
