/*
 * Stand-in for the proxy app's Service, which VideoAd starts by name; not part of the SDK. It
 * creates the SDK's core.VideoService and hands it its Service calls.
 */
package com.fenvezo.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class VideoService extends Service {

    public com.fenvezo.sdk.remote.core.VideoService remote;

    @Override
    public void onCreate() {
        super.onCreate();
        remote = new com.fenvezo.sdk.remote.core.VideoService(this);
        remote.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return remote.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        remote.onDestroy();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
