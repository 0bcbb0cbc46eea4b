/*
 * Starts a native executable from the app's lib directory as a separate process and checks through
 * the ps listing whether it is still running. Launching is refused on API 21 and above. The
 * executable receives the package name, the PushService component, the socket name given to the
 * constructor and the user serial. restartDaemonIfNeeded ties the two together, launching only
 * when the library path is not found in ps output.
 */
package com.iflytek.pushclient.watchdog;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.iflytek.pushclient.manager.PushService;
import com.iflytek.pushclient.util.IoUtils;
import com.iflytek.pushclient.util.PushLog;
import com.iflytek.pushclient.util.PushUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 看门狗
 */
public class Watchdog {

    private final String tag = "Watchdog";
    private Context context;
    private String socketName;
    private String prefix = "";
    /**
     * so库名
     */
    private final String libName = "libcwatchdog.so";

    public Watchdog(Context context, String socketName) {
        this.context = context;
        this.socketName = socketName;
    }

    private String getSocketName() {
        return socketName;
    }

    /**
     * 获取so库文件路径
     */
    private String getLibraryPath() {
        // The same path is used both to launch the process and to recognise it in ps output.
        return "/data/data/" + context.getPackageName() + "/lib/" + libName;
    }

    /**
     * 开启守护进程
     */
    public void startDaemon() {
        PushLog.warn(tag, "startDaemonService");
        // Nothing is launched on API 21 and above.
        if (Build.VERSION.SDK_INT >= 21) {
            PushLog.warn(tag, "startDaemonService | it doesnot support 5.0 or above");
            return;
        }
        String daemonFilePath = getLibraryPath();
        File filesDir = context.getFilesDir();
        if (!filesDir.exists()) {
            filesDir.mkdirs();
        }

        //创建进程
        try {
            // Arguments to the native executable, in this order: its own path, the package name,
            // the PushService component as package/class, the socket name, and the user serial (empty
            // below API 17).
            String shell[] = {
                    daemonFilePath,
                    context.getPackageName(),
                    context.getPackageName() + "/" + PushService.class.getName(),
                    getSocketName(),
                    Build.VERSION.SDK_INT >= 17 ? PushUtility.getUserSerial(context) : ""
            };
            // The array form passes each argument directly without a shell; the started process is
            // neither waited on nor kept.
            Runtime.getRuntime().exec(shell);
        } catch (Exception e) {
            PushLog.errorWithThrowable(tag, "createDaemon | error", e);
        }
    }

    /**
     * 如果守护进程没有运行，就启动它
     */
    public void restartDaemonIfNeeded() {
        if (!isDaemonRunning()) {
            PushLog.warn(tag, "handleStartDaemon | daemon progress is not exists");
            startDaemon();
        }
    }

    /**
     * 判断守护进程是否在运行
     */
    public boolean isDaemonRunning() {
        boolean isRunning = false;
        InputStream in = null;
        BufferedReader rd = null;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("ps");
            in = process.getInputStream();
            if (in == null) {
                return isRunning;
            }
            rd = new BufferedReader(new InputStreamReader(in));
            String nextLine = null;
            while ((nextLine = rd.readLine()) != null) {
                if (TextUtils.isEmpty(nextLine)) {
                    continue;
                }
                // A line counts as the daemon when it contains the full library path.
                if (nextLine.contains(getLibraryPath())) {
                    isRunning = true;
                    break;
                }
            }
            if (rd != null) {
                rd.close();
            }
            in.close();
        } catch (Exception e) {
            PushLog.warnWithThrowable(tag, "isDaemonRunning error", e);
        } finally {
            IoUtils.close(rd);
            IoUtils.close(in);
            if (process != null) {
                // The ps process is destroyed whether or not reading succeeded.
                process.destroy();
            }
        }
        // Any error leaves this false, so restartDaemonIfNeeded then launches another copy.
        return isRunning;
    }

}
