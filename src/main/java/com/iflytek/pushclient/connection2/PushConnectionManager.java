/*
 * Keeps one push connection per device alive and routes app requests over it. A process-wide
 * singleton, built from the loaded PushConfig, wires together a did source, a client/bind
 * registry, the long connection, an ack handler, a message dispatcher and a tag requester.
 * Requests that need a did (bind, tags) run at once when a did is held. Otherwise a did request is
 * started and the work waits in pendingTasks, which onGetDidSuccess drains after starting the
 * connection. A one-shot RTC_WAKEUP alarm is re-armed on every heartbeat. A named local socket
 * lets one process act as the main service, while the others connect to it as clients and
 * broadcast a check when that link breaks.
 */
package com.iflytek.pushclient.connection2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Handler;
import android.text.TextUtils;

import com.iflytek.pushclient.config.ConfigManager;
import com.iflytek.pushclient.config.PushConfig;
import com.iflytek.pushclient.data.PushConstants;
import com.iflytek.pushclient.device.DeviceInfo;
import com.iflytek.pushclient.device.DidCallback;
import com.iflytek.pushclient.device.StatusListener;
import com.iflytek.pushclient.log.LogCollector;
import com.iflytek.pushclient.manager.PushService;
import com.iflytek.pushclient.core.packet.proto.PushCommand;
import com.iflytek.pushclient.util.CacheManager;
import com.iflytek.pushclient.util.PreferenceStore;
import com.iflytek.pushclient.util.PushLog;
import com.iflytek.pushclient.util.PushUtility;
import com.iflytek.pushclient.util.StringUtils;
import com.iflytek.pushclient.util.TaskPool;
import com.iflytek.pushclient.util.TimeUtil;
import com.iflytek.pushclient.watchdog.Watchdog;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 管理推送通道的连接和重连
 * 1. 启动去连接长链接
 * 2. 用户退出调用回收和释放资源
 * 3. 网络连接变化时，进行重连
 */
public final class PushConnectionManager implements StatusListener, DidCallback, DidManager.Callback {

    private final String TAG = "PushSDK";
    private Context context;
    /**
     * Work waiting for a did, filled by handleBind, onBindFailed and handleTags and drained in
     * insertion order by runPendingTasks; CopyOnWriteArrayList keeps each single add or contains
     * check consistent across threads without an outer lock.
     */
    private List<Runnable> pendingTasks;

    private DidManager didManager;
    private ClientManager bindManager;
    private AckManager ackManager;
    private PushMessageDispatcher messageManager;
    private TagsUtil tagManager;
    private ConnectManager connectionManager;
    /**
     * Receives bind and unbind results; setBindListener also registers the same object as a
     * connection listener.
     */
    private PushCallback bindCallback;

    private Handler handler;
    private PushConfig pushConfig;
    /**
     * loadHeartRate overwrites this with the raw stored value, which can be -1, while its return
     * value carries the fallback.
     */
    private int heartRate;

    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile PushConnectionManager instance;

    private PushConnectionManager(Context context) {
        // Only the application context is kept, since this singleton lives for the whole process.
        this.context = context.getApplicationContext();

        //1,加载PushConfig
        //统一使用ApplicationContext
        ConfigManager configManager = ConfigManager.peekInstance();
        // Reuses an already created ConfigManager and only builds one when none exists yet.
        if (configManager == null) {
            configManager = ConfigManager.getInstance(this.context);
        }
        this.pushConfig = configManager.getConfig();

        // A no-argument Handler binds to the Looper of the constructing thread, so connectTask
        // runs on that thread, and construction throws if that thread has no Looper.
        handler = new Handler();

        //2,初始化did管理模块
        this.didManager = new DidManager(this.context, pushConfig.getServerConfig().getTokenServer());

        //检查应用绑定情况的管理模块
        bindManager = ClientManager.getInstance(this.context);
        bindManager.setUrl(this.pushConfig.getServerConfig().getClientServer());

        //3,按照PushConfig中的服务器地址初始化长链接
        this.connectionManager = new ConnectManager(this.context, pushConfig.getServerConfig().getPayloadServer());

        //管理message的分发
        messageManager = new PushMessageDispatcher(this.context, bindManager);

        //4,创建消息确认(ack)管理工具
        this.ackManager = new AckManager(this.context, connectionManager);

        //5,创建标签的管理模块
        this.tagManager = new TagsUtil(this.context, pushConfig.getServerConfig().getTagServer());

        pendingTasks = new CopyOnWriteArrayList<Runnable>();

        //6,初始化数据
        heartRate = loadHeartRate();
        PushLog.warn(TAG, "setHeartBeatRate as " + heartRate);
        // Applied once here; later changes arrive through setHeartbeatInterval.
        applyHeartRate(heartRate);

        // Creates the alarm PendingIntent up front; FLAG_CANCEL_CURRENT cancels any matching
        // PendingIntent that already exists and replaces it.
        initAlarmSender();

        // The message dispatcher becomes bindCallback, so it gets both bind results and connection
        // events.
        setBindListener(messageManager);

        //设置长链接成功后对收到的消息回ack的AckManager
        connectionManager.addListener(ackManager);
    }

    /**
     * Only the first caller's context is used; contexts passed on later calls are ignored.
     */
    public static PushConnectionManager getInstance(Context context) {
        if (instance == null) {
            synchronized (PushConnectionManager.class) {
                if (instance == null) {
                    instance = new PushConnectionManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * 处理绑定和解绑操作结果的长链接监听器
     *
     * @param bindListener 长链接监听器
     */
    public void setBindListener(PushCallback bindListener) {
        bindCallback = bindListener;
        connectionManager.addListener(bindCallback);
    }

    /**
     * 启动长链接并创建一条长链接
     * 先检查是否有did，如果did为空，则异步请求did
     */
    public void connect() {
        PushLog.warn(TAG, "connect");
        if (didManager.hasDid()) {
            // The did must be set before connect so the connection can identify the device.
            connectionManager.setDid(didManager.getDid());
            connectionManager.connect();
            reportDeviceInfo(didManager.getDid());
            PushLog.warn(TAG, "setHeartbeatAlarm when connect");
            // The alarm is armed only on this path; when a did must be fetched first,
            // runPendingTasks arms it after onGetDidSuccess.
            setHeartbeatAlarm();
        } else {
            //没有did时，异步请求did
            TaskPool.executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The outer task only submits the did request; connecting happens later in
                    // onGetDidSuccess.
                    TaskPool.executor.execute(new DidRequestTask(PushConnectionManager.this, PushUtility.getAppKey(context)));
                }
            });
        }
    }

    /**
     * 推送SDK初始化方法：建立LocalServerSocket和StartLocalClient，以避免同时运行多个PushService
     *
     * @return 初始化是否成功可使用（只检查当前Socket是否被占用）
     */
    public boolean initPushSDK() {
        // A non-null server socket means this process already owns the name, so it stays the main
        // service without binding again.
        if (serverSocket != null) {
            // 第二次进来，直接返回OK。不再执行Socket监听代码段。
            return true;
        }
        try {// 若Socket被占用。会发生异常，下面内容不会执行。直接抛到下面的catch中。
            PushLog.error(TAG, "initPushSDK start");
            // Binding throws when another process already holds this abstract socket name, and
            // that exception is what marks this process as a client.
            serverSocket = new LocalServerSocket(SOCKET_NAME);
            PushLog.error(TAG, "localServerSocket start");
            //设置当前使用的包名，如果后续Socket成功，每次启动都会设置当前运行的Service包名。
            PreferenceStore.getInstance().putString("com.iflytek.pushclient.cur_pkg", this.context.getPackageName());
            PushLog.error(TAG, "Socket SPSeting start");

            PushLog.warn(TAG, "initPushSDK | Main PushService is " + this.context.getPackageName());
            startLocalServerSocket();
            startDaemonService();

            return true;
        } catch (Exception ex) {// 使用Socket抓取异常，来判断是否只有一个进程跑这个SDK
            PushLog.error(TAG, ex.getMessage());
            // Socket已被其他进程占用，本进程作为客户端连接，返回false
            PushLog.error(TAG, "initSocket | I am a slave:" + this.context.getPackageName());
            startLocalClientSocket();
            PushLog.error(TAG, "startLocalClientSocket()");
            return false;
        }
    }

    /**
     * 设备信息初始化和上报
     */
    private void reportDeviceInfo(String did) {
        // Without a did, or without client params in the config, nothing is reported.
        if (TextUtils.isEmpty(did)) {
            return;
        }
        if (null == this.pushConfig || null == this.pushConfig.getClientParams()) {
            return;
        }
        // The appId falls back to an empty string when none is stored.
        LogCollector.init(this.context, did, this.pushConfig.getClientParams().getVersion(),
                PreferenceStore.getInstance().getString("appId", ""), DeviceInfo.getInstance(this.context).getMacAddress());
    }

    /***************************************************************************
     *        用于控制多个应用之间只运行一个PushService
     **************************************************************************/
    // 用来控制本SDK服务于多个服务之间的独占进程
    private LocalServerSocket serverSocket;
    private LocalSocket localSocket = null;
    /**
     * Set by release; when true, the client thread's error path skips the check broadcast.
     */
    private boolean stopped;
    /**
     * Kept so startLocalClientSocket can refuse to start a second client thread while one is
     * alive.
     */
    private Thread localThread;
    private Watchdog watchdog;
    private final String SOCKET_NAME = "com.iflytek.pushclient.manager.PushService.singelinstance";
    // 网络变化后延迟执行连接检查的时间（毫秒）
    private final int CONNECT_CHECK_DELAY = 3000;
    /**
     * Set by release; it ends the accept loop and stops the server thread from broadcasting a
     * check on exit.
     */
    private boolean released = false;

    //server接受client的连接，并向client发送重建计数
    private void startLocalServerSocket() {
        // Reset so a server started again after release behaves as fresh.
        stopped = false;
        Thread serverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PushLog.warn(TAG, "startLocalServerSocket | run");
                    // The loop ends only when released is set or accept throws.
                    while (!released) {
                        LocalSocket socket = serverSocket.accept();
                        PushLog.warn(TAG, "startLocalServerSocket | localServerSocket.accept()");
                        //当有客户端过来的时候，是代表又有一个应用开启PushService了，此时需要去给予具体的响应
                        //当服务端接收到客户端的时候，只需要对客户端发送一个数字即可，至于这个数字具体含义是看客户端是如何使用的
                        sendRecreateCount(socket);
                        continue;
                    }

                } catch (Exception e) {
                    PushLog.errorWithThrowable(TAG, "startLocalServerSocket | error", e);
                } finally {
                    // On any exit the name is freed; if the SDK is still in use, a check broadcast
                    // follows.
                    closeLocalServerSocket();
                    if (!released) {
                        //sdk未被移除，此处异常退出
                        sendCheckMainPushService();
                    }
                }
            }
        });
        serverThread.setName("LocalServerThread");
        serverThread.start();
    }

    /**
     * 客户端主动连接，此时服务端返回一个当前计数
     */
    private void sendRecreateCount(LocalSocket clientLocalSocket) {
        // The value sent is 2 to the power of the stored count: stored 0 sends 1, stored 3 sends
        // 8, a negative count gives a fraction that casts to 0, and any exponent of 31 or more
        // exceeds the int range, so the cast yields Integer.MAX_VALUE.
        int recreateCount = (int) Math.pow(2, PreferenceStore.
                getInstance().getInt("com.iflytek.pushclient.recreate_count", 0));

        OutputStream mOutputStream = null;
        if (null != clientLocalSocket) {
            try {
                // Sent as decimal UTF-8 text with no terminator, so 8 travels as one byte and the
                // client reads at most 512 bytes per call.
                byte[] sendBuffer = String.valueOf(recreateCount).getBytes("utf-8");
                mOutputStream = clientLocalSocket.getOutputStream();
                mOutputStream.write(sendBuffer);
                mOutputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();

                // The stream is closed only when writing fails; after a successful write it stays
                // open.
                if (null != mOutputStream) {
                    try {
                        mOutputStream.close();
                    } catch (IOException ee) {
                        ee.printStackTrace();
                    }
                }
            }
        }
    }

    private void closeLocalServerSocket() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
                // The field is cleared only after a successful close; if close throws, it stays
                // set and initPushSDK keeps treating this process as the main one.
                serverSocket = null;
            } catch (Exception e) {
                PushLog.error(TAG, "closeLocalServerSocket | localServerSocket close error");
            }
        }
    }

    //因为发生这个时机的原因是已经作为client端存在了，所以客户端主要是关注server有没有发送数字过来给自己
    private Runnable localSocketTask = new Runnable() {
        @Override
        public void run() {
            try {
                PushLog.warn(TAG, "localSocketTask.run");
                localSocket = new LocalSocket();
                LocalSocketAddress lsa = new LocalSocketAddress(SOCKET_NAME);
                localSocket.connect(lsa);
                // In practice the loop ends through an exception; a -1 from read means the main
                // side closed, and it is turned into an IOException so both cases reach the same
                // catch.
                while (localSocket.getInputStream() != null) {
                    // The bytes read are discarded; only their count is logged.
                    byte[] buff = new byte[512];
                    //若未读到数据在此阻塞，否则流抛异常跳出循环
                    int readLen = localSocket.getInputStream().read(buff);
                    PushLog.warn(TAG, "localSocketTask.run | read length = " + readLen);
                    if (readLen < 0) {
                        throw new IOException("the reader return -1");
                    }
                }
                // Reached only if getInputStream returns null.
                PushLog.warn(TAG, "localSocketTask.run | connect to " + SOCKET_NAME);
            } catch (Exception e) {
                PushLog.warnWithThrowable(TAG, "localSocketTask.run | error", e);
                // When release has set stopped, the disconnect is expected and no check is
                // broadcast.
                if (!stopped) {
                    //与主PushService的连接断开，检查主PushService是否还存在
                    onLocalClientSocketError();
                }
            } finally {
                closeLocalClientSocket();
            }
        }
    };

    private void onLocalClientSocketError() {
        sendCheckMainPushService();
    }

    private void closeLocalClientSocket() {
        if (localSocket != null) {
            try {
                localSocket.close();
                localSocket = null;
            } catch (IOException ioe) {
                PushLog.error(TAG, "localSocketTask.run | close localSocket error");
            }
        }
    }

    private void startLocalClientSocket() {
        // Cleared so an error on the new connection triggers a check again.
        this.stopped = false;
        // Together with the next check, this keeps one client connection per process.
        if (this.localThread != null && this.localThread.isAlive()) {
            PushLog.warn(TAG, "startLocalClientSocket | localClientSocket is alive-->return!");
            return;
        }
        if (this.localSocket != null && !this.localSocket.isClosed()) {
            PushLog.warn(TAG, "startLocalClientSocket | localSocket is work--->return!");
            return;
        }
        PushLog.warn(TAG, "startLocalClientSocket | create localClientSocket");
        this.localThread = new Thread(localSocketTask);
        this.localThread.setName("localClientSocket");
        this.localThread.start();
    }

    /**
     * FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in apps that are in the stopped state receive
     * the broadcast; no package is set, so any receiver for the action can get it.
     */
    private void sendCheckMainPushService() {
        //当前的进程需要检查一次，判断主进程的Context是否还存在于系统当中
        PushLog.warn(TAG, "sendCheckMainPushService");
        try {
            Intent intent = new Intent("com.iflytek.pushclient.action.METHOD");
            intent.putExtra("method", "method_check_pushservice");
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            PushLog.errorWithThrowable(TAG, "onPushAppRemoved | error", e);
        }
    }

    private PendingIntent alarmIntent;

    /**
     * Leaves alarmIntent null when there is no context; getAlarmIntent then retries on each use.
     */
    private void initAlarmSender() {
        if (context == null) {
            PushLog.warnTrace(TAG, "context is null,initAlarmSender falied");
        } else {
            Intent intent = new Intent();
            intent.putExtra("com.iflytek.pushclient.ALARM_ALERT", "OK");
            intent.setClass(context, PushService.class);
            // Request code 0 and a fixed intent give one shared PendingIntent, so cancelAlarm and
            // a new set always refer to the same heartbeat alarm.
            alarmIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
    }

    private PendingIntent getAlarmIntent() {
        if (alarmIntent == null) {
            initAlarmSender();
        }
        return alarmIntent;
    }

    int retryCount = 0;

    /**
     * A stored value above 0 wins; -1 (never stored) or 0 falls back to the configured interval.
     */
    private int loadHeartRate() {
        heartRate = PreferenceStore.getInstance(context).getInt("heart_rate", -1);
        PushLog.warn(TAG, "getInterval " + heartRate);
        return heartRate > 0 ? heartRate : pushConfig.getIntervalConfig().getInterval();
    }

    /**
     * 设置下次Alarm的时间
     */
    private void setHeartbeatAlarm() {
        // Cancelling first leaves at most one heartbeat alarm pending.
        cancelAlarm();
        //获取当前时间
        Calendar current = Calendar.getInstance();
        // Re-read on every call so a value just stored by setHeartbeatInterval takes effect; this
        // local shadows the field.
        int heartRate = loadHeartRate();
        //设置定闹钟时间位当前让加上心跳包的毫秒数
        current.set(Calendar.MILLISECOND, current.get(Calendar.MILLISECOND)
                + heartRate);
        long time = current.getTimeInMillis();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A one-shot alarm; handleHeartbeatAlarm re-arms it every time it fires.
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, getAlarmIntent());
        PushLog.warn(TAG, "setHeartbeatAlarm | next alarm time = " + TimeUtil.formatTime(time));
    }

    private void cancelAlarm() {
        PushLog.warn(TAG, "cancelAlarm");
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(getAlarmIntent());
    }

    private void applyHeartRate(int heartRate) {
        //设置长链接的心跳包时间间隔
        connectionManager.setHeartbeatInterval(heartRate);
    }

    /**
     * 设置心跳间隔
     */
    public void setHeartbeatInterval(int heartRate) {
        PushLog.warn(TAG, "setHeartbeatInterval " + heartRate);
        // Stored before setHeartbeatAlarm runs, because that method reads the interval back from
        // the store; a value of 0 or less goes to the connection unchanged, while the alarm falls
        // back to the configured interval.
        PreferenceStore.getInstance(context).putInt("heart_rate", heartRate);
        applyHeartRate(heartRate);
        setHeartbeatAlarm();
    }

    /***************************************************************************
     * 接口实现
     **************************************************************************/

    /**
     * 接收App绑定操作
     */
    public void handleBind(String pkgName, String appId, boolean force) {
        String did = didManager.getDid(); // the did held when the bind came in, before its key is removed
        PushLog.warn(TAG, "handleBind | pkgName = " + pkgName + ", appId = " + appId + ", forceBind = " + force + " did is:" + didManager.getDid());
        // Which key is removed depends on whether PushConstants.deviceId is set; later steps read
        // the did from didManager again, not from the captured value.
        if (!TextUtils.isEmpty(PushConstants.deviceId)) {
            PreferenceStore.getInstance().remove("com.iflytek.pushclient.vdid");
        } else {
            PreferenceStore.getInstance().remove("com.iflytek.pushclient.did");
        }

        //如果APP已经绑定，直接回调
        if (!force && bindManager.isBound(pkgName, appId)) {
            onBindSuccess(pkgName, appId, did);
            return;
        }

        if (didManager.hasDid()) {
            // Passing this as the callback routes the result to onBindSuccess or onBindFailed.
            bindManager.bindAsync(pkgName, appId, didManager.getDid(), this, force);
        } else {
            PushLog.warn(TAG, "handleBind | did is empty, request did first!");
            TaskPool.executor.execute(new DidRequestTask(this, appId));
            // The queued bind runs only once a did arrives through onGetDidSuccess; onGetDidFailed
            // leaves it in the queue.
            addBindTask(pkgName, appId, force);
        }
    }

    /**
     * 添加Bind任务
     */
    private void addBindTask(final String pkgName, final String appId, final boolean force) {
        // Duplicates are judged by pkgName and appId only, so a second bind for the same app with
        // a different force flag is dropped while the first waits; both branches end the same,
        // since contains is false on an empty list.
        if (pendingTasks.isEmpty()) {
            BindTask task = new BindTask(this, pkgName, appId, force);
            pendingTasks.add(task);
        } else {
            BindTask task = new BindTask(this, pkgName, appId, force);
            if (!pendingTasks.contains(task)) {
                pendingTasks.add(task);
            }
        }
    }

    /**
     * 添加任务
     */
    private void addTask(final Runnable task) {
        // Deduplication uses the task's own equals, which for TagTask ignores the tag type and
        // callback.
        if (pendingTasks.isEmpty()) {
            pendingTasks.add(task);
        } else {
            if (!pendingTasks.contains(task)) {
                pendingTasks.add(task);
            }
        }
    }

    /**
     * 处理解绑请求
     */
    public void handleUnbind(String pkgName, String appId) {
        bindManager.removeClient(pkgName, appId, didManager.getDid(), this);
    }

    /**
     * 处理网络连接变化
     */
    public void handleConnectChanged() {
        PushLog.warn(TAG, "handleConnectChanged");
        scheduleConnect();
    }

    /**
     * 重新执行一次连接任务
     */
    private void scheduleConnect() {
        // 判断网络是否连接
        if (!CacheManager.isNetworkConnected(context)) {
            PushLog.warn(TAG, "handleConnecteChanged | network is not connected");
            return;
        }
        // 先取消一次connectTask任务，然后再执行一次connectTask任务
        handler.removeCallbacks(connectTask);
        // 延时3000毫秒
        handler.postDelayed(connectTask, CONNECT_CHECK_DELAY);
    }

    /**
     * 没有did时请求did，否则处理长链接心跳
     */
    private Runnable connectTask = new Runnable() {
        @Override
        public void run() {
            // Runs on the handler's thread; a did request takes the place of a connection check
            // until a did exists.
            if (!didManager.hasDid()) {
                PushLog.warn(TAG, "connTask.run | no did!!!!!!--->request token");
                TaskPool.executor.execute(new DidRequestTask(
                        PushConnectionManager.this, PushUtility.getAppKey(context)));
            } else {
                connectionManager.handleHeartbeat();
            }
        }
    };

    /**
     * 处理心跳包的Alarm，包括赋予下次心跳包内容和心跳包发送和异常处理
     */
    public void handleHeartbeatAlarm() {
        PushLog.warn(TAG, "handleHeartbeatAlarm");
        //设置下一次心跳Alarm
        setHeartbeatAlarm();
        //检查connetion是否还存在
        scheduleConnect();
        //发送心跳包
        sendHeartbeatAndDaemon();
    }

    private void sendHeartbeatAndDaemon() {
        sendHeartbeatBroadcast();
        // The watchdog is created lazily and shared with startDaemonService; it is used only when
        // client params enable the daemon.
        if (isDaemonEnabled()) {
            if (watchdog == null) {
                watchdog = new Watchdog(context, SOCKET_NAME);
            }
            watchdog.restartDaemonIfNeeded();
        }
    }

    private void sendHeartbeatBroadcast() {
        try {
            Intent intent = new Intent("com.iflytek.pushclient.action.METHOD");
            intent.putExtra("method", "method_heart_beat");
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            PushLog.errorWithThrowable(TAG, "onPushAppRemoved | error", e);
        }
    }

    /**
     * 回收资源
     */
    public void release() {
        // Both flags are set before the sockets close, so socket threads that fail because of the
        // close skip the check broadcast; instance is not cleared, so getInstance keeps returning
        // this released object.
        this.released = true;
        stopped = true;
        closeLocalClientSocket();
        closeLocalServerSocket();

        if (connectionManager != null) {
            connectionManager.disconnect();
        }
        cancelAlarm();
    }

    /**
     * 成功获取到did，做1,connetion设置did并连接2,执行其余任务
     */
    @Override
    public void onGetDidSuccess(String did, String appId) {
        PushLog.warn(TAG, "onGetDidSuccess | did = " + did + ", sid = " + appId);
        // The did reaches the connection before connect, and queued tasks run after connecting
        // starts and read the did from didManager when they run.
        connectionManager.setDid(did);
        //连接服务
        connectionManager.connect();
        //运行其余任务
        runPendingTasks();
        reportDeviceInfo(did);
    }

    /**
     * 获取did失败
     */
    @Override
    public void onGetDidFailed() {
        // Nothing is retried here; the queue waits for a later did request from connect,
        // connectTask or a new bind or tag request.
        PushLog.warn(TAG, "onGetDidFailed");
    }

    /**
     * 绑定成功回调
     */
    @Override
    public void onBindSuccess(String pkgName, String appId, String did) {
        PushLog.warn(TAG, "onBindSuccess | pkgName = " + pkgName + "did = "
                + did + ", appId = " + appId);
        if (bindCallback != null) {
            // Code 0 marks success; onBindFailed reports the error code with a null did.
            bindCallback.onAppBind(pkgName, appId, did, 0);
        }
        // A successful bind also brings up the connection if it is down.
        if (!connectionManager.isConnected()) {
            PushLog.warn(TAG, "onBindSuccess | connect");
            connect();
        }
    }

    /**
     * 绑定失败回调
     */
    @Override
    public void onBindFailed(int errorCode, String errorMessage, String pkgName, String appId, boolean forceBind) {
        PushLog.warn(TAG, "onBindFailed | code = " + errorCode + ", info = " + errorMessage + ", pkgName = " + pkgName + ", appId = " + appId
                + ", forceBind = " + forceBind);
        // -9000：网络错误
        if (errorCode == PushConstants.NETWORK_ERROR) {
            //如果是网络问题导致的绑定失败，应该再次加入到任务池中
            addBindTask(pkgName, appId, forceBind);
            PushLog.warn(TAG, "onBindFailed | it is notwork error, add bind task, rebind");
        } else {
            if (bindCallback != null) {
                bindCallback.onAppBind(pkgName, appId, null, errorCode);
            }
        }
    }

    /**
     * 执行任务池中的任务，在获取到did后执行
     */
    public void runPendingTasks() {
        PushLog.warn(TAG, "runTask()...");
        // The lock only stops two drains from overlapping; adders do not take it. Each task is
        // removed before it is submitted, so tasks are handed to the executor in FIFO order.
        synchronized (pendingTasks) {
            while (!pendingTasks.isEmpty()) {
                Runnable next = pendingTasks.get(0);
                pendingTasks.remove(0);
                TaskPool.executor.execute(next);
            }
        }
        //设置心跳定时
        setHeartbeatAlarm();
    }

    /**
     * 解绑成功回调
     */
    @Override
    public void onUnbindSuccess(String pkgName, String appId) {
        PushLog.warn(TAG, "onBindSuccess | pkgName = " + pkgName + ", appId = " + appId);
        if (bindCallback != null) {
            bindCallback.onAppUnBind(pkgName, appId, 0);
        }
    }

    /**
     * owner is the callback given to bindAsync, and the did is read when the task runs, not when
     * it is queued.
     */
    private class BindTask implements Runnable {
        private final PushConnectionManager owner;
        private String pkgName;
        private String appId;
        private boolean forceBind = false;

        public BindTask(PushConnectionManager manager, String pkgName, String appId,
                        boolean forceBind) {
            owner = manager;
            this.pkgName = pkgName;
            this.appId = appId;
            this.forceBind = forceBind;
        }

        @Override
        public void run() {
            PushLog.warn(TAG, "BindTask.run");
            // 异步绑定
            bindManager.bindAsync(pkgName, appId, didManager.getDid(), owner, forceBind);
        }

        @Override
        public boolean equals(Object o) {
            // The force flag is not compared, so binds for the same app count as equal whatever
            // their force value.
            if (this == o) return true;
            if (!(o instanceof BindTask)) return false;
            BindTask anotherBind = (BindTask) o;
            if (!StringUtils.isEqual(appId, anotherBind.appId)) return false;
            if (!StringUtils.isEqual(pkgName, anotherBind.pkgName)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Built from the same two fields as equals; both must be non-null, since hashCode is
            // called on them directly.
            int result = pkgName.hashCode();
            result = 31 * result + appId.hashCode();
            return result;
        }
    }

    /**
     * appId is the app key when started from connect or connectTask, and the requesting app's id
     * when started from a bind or tag request.
     */
    private class DidRequestTask implements Runnable {
        private final PushConnectionManager owner;
        private String appId;

        /**
         * 做Did的异步请求
         */
        public DidRequestTask(PushConnectionManager owner, String appId) {
            this.owner = owner;
            this.appId = appId;
        }

        @Override
        public void run() {
            // owner receives the result through onGetDidSuccess or onGetDidFailed.
            didManager.requestDid(appId, owner);
        }
    }

    private TagsUtil.Callback tagCallback = new TagsUtil.Callback() {
        @Override
        public void onTagResult(String pkgName, String appId, int cmd, String tags, TagsUtil.TagType tagType, int errorCode) {
            PushLog.warn(TAG, "onTagResponse");
            try {
                Intent intent = new Intent("com.iflytek.pushclient.action.TAGS");
                // setPackage limits delivery to the app that asked for the tags.
                intent.setPackage(pkgName);
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                // The tag type travels as its enum constant name.
                intent.putExtra("tags_type", tagType.name());
                intent.putExtra("appId", appId);
                intent.putExtra("tags_cmd", cmd);
                intent.putExtra("tags_content", tags);
                intent.putExtra("errorCode", errorCode);
                context.sendBroadcast(intent);
            } catch (Exception e) {
                PushLog.errorWithThrowable(TAG, "onTagResponse | error", e);
            }
        }
    };

    public void handleTags(String pkgName, String appId, int cmd, String tags, TagsUtil.TagType type) {
        PushLog.warn(TAG, "handleTags | pkgName = " + pkgName + ", appId = " + appId + ", cmd = " + cmd + ", tags = " + tags);
        // Same pattern as handleBind: request now if a did is held, otherwise fetch one and queue
        // the work.
        if (didManager.hasDid()) {
            tagManager.requestTags(pkgName, appId, didManager.getDid(), cmd, tags, type, tagCallback);
        } else {
            PushLog.warn(TAG, "handleTags | did is empty, request did first!");
            TaskPool.executor.execute(new DidRequestTask(this, appId));
            addTask(new TagTask(pkgName, appId, cmd, tags, type, tagCallback));
        }
    }

    /**
     * 接收消息点击确认
     */
    public void handleMessageReceipt(final String message, final String appId,
                                     final String msgid) {
        messageManager.handelNotificationClick(message, appId, msgid);
    }

    /**
     * 接收消息移除确认
     */
    public void handleMessageCancel(String message, String appId, String msgid) {
        messageManager.handelNotificationDelete(message, appId, msgid);
    }

    /**
     * 接收服务端分配任务命令
     */
    public void handleCmd(String cmd) {
        PushLog.warn(TAG, "handleCmd | cmd = " + cmd);
        // Only ReLogin is acted on; any other command is only logged.
        if (PushCommand.Type.ReLogin.toString().equals(cmd)) {
            didManager.clearDid();
            bindManager.resetClients();
            // 关闭Service
            release();
            try {
                Intent intent = new Intent("com.iflytek.pushclient.action.BIND_SYNC");
                intent.putExtra("method", "relogin");
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                context.sendBroadcast(intent);
            } catch (Exception e) {
                PushLog.warnWithThrowable(TAG, "handleCmd error", e);
            }
        }
    }

    /**
     * 启动本地守护
     */
    private void startDaemonService() {
        if (!isDaemonEnabled()) {
            return;
        }
        if (watchdog == null) {
            watchdog = new Watchdog(context, SOCKET_NAME);
        }
        watchdog.restartDaemonIfNeeded();
    }

    private boolean isDaemonEnabled() {
        // A missing config or missing client params count as daemon off.
        if (pushConfig != null && pushConfig.getClientParams() != null && pushConfig.getClientParams().isDaemon()) {
            return true;
        }
        PushLog.warn(TAG, "startDaemonService | daemon == false");
        return false;
    }

    public void handleOnResume() {
        PushLog.warn(TAG, "handleOnResume");
        //在休眠后唤醒，检查网络连接
        scheduleConnect();
    }

    /**
     * 任务池的标签任务实现方式
     */
    private class TagTask implements Runnable {
        private String pkgName;
        private String appId;
        private int cmd;
        private String tags;
        private TagsUtil.TagType tagType;
        private TagsUtil.Callback callback;

        public TagTask(String pkgName, String appId, int cmd, String tags, TagsUtil.TagType tagType, TagsUtil.Callback callback) {
            this.pkgName = pkgName;
            this.appId = appId;
            this.cmd = cmd;
            this.tags = tags;
            this.tagType = tagType;
            this.callback = callback;
        }

        @Override
        public void run() {
            // Reads the did when it runs, after a did has arrived, not when queued.
            tagManager.requestTags(pkgName, appId, didManager.getDid(), cmd, tags, tagType, callback);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Tag type and callback are not compared, so tasks that differ only in those count as
            // duplicates.
            if (!(o instanceof TagTask)) return false;
            TagTask tagTask = (TagTask) o;
            if (!StringUtils.isEqual(pkgName, tagTask.pkgName)) return false;
            if (!StringUtils.isEqual(appId, tagTask.appId)) return false;
            if (cmd != tagTask.cmd) return false;
            if (!StringUtils.isEqual(tags, tagTask.tags)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            int result = pkgName.hashCode();
            result = 31 * result + appId.hashCode();
            // cmd is hashed through its decimal string; pkgName, appId and tags must be non-null.
            result = 31 * result + String.valueOf(cmd).hashCode();
            result = 31 * result + tags.hashCode();
            return result;
        }
    }

    /**
     * 接收设置推送时间指令
     */
    public void handlePushTime(String pkgName, String appId, String pushStr, int cacheNum) {
        PushLog.warn(TAG, "handlePushTime | pkgName = " + pkgName + ", appId = " + appId + ", timeSet = " + pushStr
                + ", msgCacheNum = " + cacheNum);
        bindManager.setPushTime(pkgName, appId, pushStr, cacheNum);
    }

    /**
     * 接收消息确认指令
     */
    public void handleMessageAck(String pkgName, String appId) {
        // 收到消息确认后，处理缓存消息
        messageManager.distributeCachedMessages(pkgName, appId);
    }

    /**
     * 处理免打扰时间
     */
    public void handleSlientTime(String pkgName, String appId, String silentStr) {
        PushLog.warn(TAG, "handleSlientTime | pkgName = " + pkgName + ", appId = " + appId + ", timeSet = " + silentStr);
        bindManager.setSilentTime(pkgName, appId, silentStr);
    }
}
