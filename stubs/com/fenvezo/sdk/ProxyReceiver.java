/*
 * Stand-in for the proxy app's BroadcastReceiver; not part of the SDK. It hands every broadcast
 * to DownLoadReceiver.onReceive.
 */
package com.fenvezo.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenvezo.sdk.remote.DownLoadReceiver;

public class ProxyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DownLoadReceiver.onReceive(context, intent);
    }
}
