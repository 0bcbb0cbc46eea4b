package com.iflytek.pushclient.core.daemon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.iflytek.pushclient.util.PushLog;
import com.iflytek.pushclient.core.jni.Watcher;

public class DaemonService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        PushLog.warn("DaemonService", "onCreate");
        // A fresh Watcher per onCreate; startMonitoring skips native setup when the daemon file
        // already exists.
        new Watcher(getApplicationContext()).startMonitoring(getPackageName());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
