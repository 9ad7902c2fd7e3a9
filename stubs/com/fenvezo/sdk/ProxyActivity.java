/*
 * Stand-in for the proxy app's Activity, which loads the SDK; not part of the SDK. The SDK's
 * landing intents name it. It creates App2Activity and hands it its lifecycle and key calls.
 */
package com.fenvezo.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.fenvezo.sdk.remote.App2Activity;

public class ProxyActivity extends Activity {

    App2Activity remote;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        remote = new App2Activity(this);
        remote.onCreate(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return remote.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        remote.onDestroy();
        super.onDestroy();
    }
}
