/*
 * Retries the connection on one daemon thread after connection errors. onError calls
 * startReconnect unless the error's condition is "conflict", and startReconnect starts
 * attemptRunnable only if no earlier thread is alive. Each round waits computeRetryDelay() ms in
 * tickMs steps, reporting the remaining whole seconds to the connection's listeners, and then
 * calls connection.reconnect(). A thread runs at most MAX_ATTEMPTS rounds. Waiting and retrying
 * stop once the connection is up or its reader is gone, and onOpened resets both counters.
 */
package com.iflytek.pushclient.connection;

import com.iflytek.pushclient.error.ErrorDetail;
import com.iflytek.pushclient.error.PushException;
import com.iflytek.pushclient.util.PushLog;

import java.util.concurrent.atomic.AtomicInteger;

public class ReconnectionManager implements ConnectionListener {
    private final String TAG = "ReconnectionManager";

    private final int MAX_ATTEMPTS = 6;
    private final int FIRST_DELAY_MS = 10 * 1000;
    private final int SECOND_DELAY_MS = 60 * 1000;
    private final int LATER_DELAY_MS = 300 * 1000;

    private final PushConnection connection;

    private Thread reconnectThread; // 重连任务执行线程

    /**
     * Counts rounds for the current thread. It is reset by startReconnect and onOpened and
     * incremented just before each reconnect() call, so the first delay is computed with 0.
     */
    private int attemptCount; // 累计重连次数

    private int tickMs = 1000; // 倒计时检测间隔，默认为1秒

    // 重连基础间隔（秒），小于等于0时使用默认延时
    public static int baseIntervalSeconds = -1;

    // 重连计数，记录重连次数
    private AtomicInteger reconnectCount = new AtomicInteger(0);

    public ReconnectionManager(PushConnection connection) {
        this.connection = connection;
    }

    /**
     * Reads the package-visible reader field directly. PushConnection nulls that field in
     * disconnect and after a failed initConnect, which ends any running retry loop.
     */
    private boolean isReconnectAllowed() {
        // 未连接且读取模块仍然存在时才允许重连
        return (!connection.isConnected() && connection.reader != null);
    }

    /**
     * attemptCount is reset only when a new thread is actually started; a call made while a thread
     * is alive changes nothing.
     */
    protected void startReconnect() {
        if (!isReconnectAllowed()) {
            PushLog.warn(TAG, "reconnect | isReconnectionAllowed() == false");
            return;
        }

        // 如果现在已经开启了重连任务请求，则忽略此次请求，直接返回
        if (reconnectThread != null && reconnectThread.isAlive()) {
            PushLog.warn(TAG, "reconnect | reconnectionThread is running");
            return;
        }

        // 绑定的task任务中会每隔tickMs时间，检测返回值来执行重连
        attemptCount = 0;
        try {
            reconnectThread = new Thread(attemptRunnable);
            reconnectThread.setName("PushConnection_Reconnection_Thread");
            reconnectThread.setDaemon(true);
            reconnectThread.start();
        } catch (IllegalThreadStateException e) {
            PushLog.warnTrace(TAG, "thread already started");
        }
    }

    // 计算下次任务的延时时间
    private int computeRetryDelay() {

        // A positive static baseIntervalSeconds, shared by all instances, replaces the fixed
        // table. With 10 s, attempt 0 waits 10000 ms, 1 waits 15000, 2 waits 25000, 4 waits 45000,
        // and 5 or more wait 55000. Without it the table gives 10000, 60000, then 300000 ms, so
        // six rounds wait 1270 s in total.
        if (baseIntervalSeconds > 0) {
            if (attemptCount > 0 && attemptCount < 5) {
                return (int) (baseIntervalSeconds * (attemptCount + 0.5) * 1000);
            } else if (attemptCount >= 5) {
                return (int) (baseIntervalSeconds * 5.5 * 1000);
            } else {
                return baseIntervalSeconds * 1000;
            }
        }

        // 根据当前重连次数计算重连时间
        if (attemptCount == 0) {
            return FIRST_DELAY_MS;
        } else if (attemptCount == 1) {
            return SECOND_DELAY_MS;
        } else {
            return LATER_DELAY_MS;
        }
    }

    // 核心执行部分
    private Runnable attemptRunnable = new Runnable() {
        @Override
        public void run() {
            PushLog.warn(TAG, "attemptRunnable.run | attemptCount = " + attemptCount);

            while (isReconnectAllowed() && attemptCount < MAX_ATTEMPTS) {
                // Turned into whole seconds only for the notification.
                int remainingMs = computeRetryDelay();
                PushLog.warn(TAG, "attemptRunnable.run | attemptCount = "
                        + attemptCount + ", remainingSeconds = "
                        + remainingMs + "ms");
                // remainingMs drops by tickMs on each tick and is reported as remainingMs / 1000,
                // so a 10000 ms delay reports 9, 8 and so on down to 0. An interrupted sleep
                // leaves remainingMs unchanged, so that tick is repeated.
                while (isReconnectAllowed() && remainingMs > 0) {
                    try {
                        Thread.sleep(tickMs);
                        remainingMs -= tickMs;
                        notifyAttemptScheduled(remainingMs / 1000);
                    } catch (InterruptedException e) {

                        PushLog.errorWithThrowable(TAG, "", e);

                        // 发生中断错误，通知本次重连失败
                        onReconnectError(e);
                    }
                }

                if (isReconnectAllowed()) { // 再次判断
                    try {
                        // 启动重连
                        PushLog.warn(TAG, "attemptRunnable.run | connecting!!!!!");
                        // The count is raised before the call, so a reconnect() that throws still
                        // uses up one of the MAX_ATTEMPTS rounds.
                        attemptCount++;
                        connection.reconnect();
                        // reconnectCount grows only when reconnect() returns without an exception,
                        // and onOpened sets it back to 0.
                        int hasReconnCount = reconnectCount.getAndIncrement();
                        PushLog.warn(TAG, "attemptRunnable.run | connecting!!!!! hasReconnCount = " + hasReconnCount);
                    } catch (PushException e) {

                        // 发生重连中产生的错误 也这么处理
                        onReconnectError(e);
                    }
                }
            }
        }
    };

    /**
     * Failures are forwarded only while retrying is still allowed, so none are reported once the
     * connection is up or torn down.
     */
    protected void onReconnectError(Exception e) {
        PushLog.warn(TAG, "notifyReconnectionFailed");
        if (isReconnectAllowed()) {
            connection.notifyReconnectFailed(e);
        }
    }

    protected void notifyAttemptScheduled(int remainingSeconds) {
        PushLog.warn(TAG, "notifyAttemptToReconnectIn | attemp reconnected in " + remainingSeconds + "s");

        if (isReconnectAllowed()) {
            connection.notifyReconnectScheduled(remainingSeconds);
        }
    }

    @Override
    public void onClosed() {
        PushLog.warn(TAG, "connectionClosed");
    }

    @Override
    public void onError(Exception e) {
        // 连接建立失败或者中断会回调方法
        PushLog.warn(TAG, "connectionClosedOnError");

        // A PushException whose detail condition is "conflict" ends handling here and starts no
        // retry.
        if (e instanceof PushException) {
            ErrorDetail detail = ((PushException) e).getDetail();
            // 设备冲突时不重连
            if (detail != null && "conflict".equals(detail.getCondition())) {
                return;
            }
        }

        if (isReconnectAllowed()) {
            startReconnect();
        }
    }

    @Override
    public void onReconnectScheduled(int remainingSeconds) {
    }

    @Override
    public void onReconnectFailed(Exception e) {
        // 重连失败的回调方法
        PushLog.warn(TAG, "reconnectionFailed");
    }


    @Override
    public void onOpened() {
        // Clears both counters, so getReconnectCount() reads 0 after a connection opens.
        PushLog.warn(TAG, "connectionSuccessful");
        // 通道打开正常会回调此方法
        attemptCount = 0;
        reconnectCount.getAndSet(0);
    }


    public int getReconnectCount() {
        return reconnectCount.get();
    }

}
