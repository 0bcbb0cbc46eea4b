package com.iflytek.pushclient.core.jni;

import android.content.Context;

import com.iflytek.pushclient.util.PushLog;

import java.io.File;

public class Watcher {
    private static final String TAG = "Watcher";
    private Context context;
    private volatile boolean running = false;
    private boolean enabled = true;
    private String daemonClassName = "com.iflytek.pushclient.core.daemon.DaemonService";
    private final String daemonFileName = "gdaemon";

    static {
        // The native createWatcher needs this library; a load failure makes the class unusable.
        System.loadLibrary("pushclient");
    }

    public Watcher(Context context) {
        this.context = context;
    }

    private native boolean createWatcher(String path);

    public void startMonitoring(String packageName) {
        // The native watcher is only started when its daemon file is not present yet
        if (daemonFileExists()) {
            PushLog.error(TAG, "createAppMonitor | isDaemonFileExisted = true");
            return;
        }
        // A false result is only logged, never retried.
        if (!createWatcher(new File(context.getFilesDir(), this.daemonFileName).getAbsolutePath())) {
            PushLog.error(TAG, "createAppMonitor | call createWatcher");
        }

    }

    /**
     * Must match the path passed to createWatcher, or the skip check never fires.
     */
    private boolean daemonFileExists() {
        return new File(context.getFilesDir(), this.daemonFileName).exists();
    }
}
