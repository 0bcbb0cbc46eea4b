/*
 * Maintains one TCP socket to the push server and the PacketReader/PacketWriter pair that runs
 * over it. The constructor only stores host, port and device token and registers a
 * ReconnectionManager as a listener. reconnect() opens the socket, starts the writer thread and
 * then the reader thread, marks the connection live and then sends a login packet with the stored
 * token. Reader events reach every registered listener through the inner connectionListener, which
 * is how the ReconnectionManager learns of errors. shutdown and disconnect close the threads
 * first, then the streams, then the socket.
 */
package com.iflytek.pushclient.connection;

import android.text.TextUtils;

import com.iflytek.pushclient.error.ErrorInfo;
import com.iflytek.pushclient.error.PushException;
import com.iflytek.pushclient.packet.HeartbeatPacket;
import com.iflytek.pushclient.packet.Packet;
import com.iflytek.pushclient.packet.PacketFilter;
import com.iflytek.pushclient.packet.Request;
import com.iflytek.pushclient.packet.CommonMsgPacket.LoginPacket;
import com.iflytek.pushclient.packet.CommonMsgPacket.PushAckPacket;
import com.iflytek.pushclient.util.PushLog;
import com.iflytek.pushclient.util.StringUtils;
import com.iflytek.pushclient.util.TimeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PushConnection {
    private final String TAG = "PushConnection";

    private final int SOCKET_TIMEOUT_MS = 60 * 1000;

    // 重连模块
    private ReconnectionManager reconnection; // 重连管理

    // 链接的SOCKET和对应的输入输出流
    protected Socket socket;

    protected InputStream inputStream;
    protected OutputStream outputStream;

    /**
     * Treated as milliseconds, since it is compared with differences of
     * System.currentTimeMillis(); it is 0 until setHeartbeatInterval is called.
     */
    private int heartbeatInterval;

    // 当前是否连接
    private volatile boolean connected;

    /**
     * Set as soon as the login packet is handed to the writer, not on a server reply. It is
     * cleared by shutdown and by a failed initConnect, so the login in reconnect() is sent again.
     */
    private volatile boolean authenticated;

    // 读取控制
    protected PacketReader reader;
    // Writer控制
    private PacketWriter writer;

    // 这里负责维护当前的连接信息，便于reconnect的使用
    private ConnectionConfiguration serverAddress;


    // 监听链接状态的监听列表
    protected final Collection<ConnectionListener> listeners = new CopyOnWriteArrayList<ConnectionListener>();

    // 构造函数
    public PushConnection(String ip, int port, String did) {
        // No socket is opened here; the connection stays down until reconnect() is called.
        serverAddress = new ConnectionConfiguration(ip, port);
        serverAddress.setToken(did);

        // Because the manager is registered as a listener, errors relayed from the reader start
        // its retry loop.
        reconnection = new ReconnectionManager(this);
        addListener(reconnection);

    }

    /**
     * createSocket throws PushException for unknown hosts and I/O failures, but returns normally
     * after a swallowed IllegalThreadStateException, so login is gated on connected. login itself
     * does nothing when the stored token is empty or the connection is already authenticated.
     */
    public void reconnect() throws PushException{
        // 链接建立，初始化流并且开启发送和读取包
        this.createSocket();

        if (connected){
            // 重新登录
            login(serverAddress.getToken());
        }
    }

    // 创建SOCKET，主要是自己作为client主动连接服务器
    private void createSocket() throws PushException {
        String ip = serverAddress.getHost();
        int port = serverAddress.getPort();

        // 建立链接
        try {
            PushLog.warnDebug(TAG, "createSocket | connect: " + ip + ":" + port);
            // The Socket constructor resolves the host and connects in one blocking call.
            // UnknownHostException must be caught before IOException because it is a subclass of
            // it.
            socket = new Socket(ip, port);

            // 对新的socekt进行初始化的工作
            initConnect();

        } catch (UnknownHostException uhe) {
            String errorMessage = "Could not connect to " + ip + ":"
                    + port + ".";
            PushLog.error(TAG, "createSocket | throw UnknownHostException: " + errorMessage);
            throw new PushException(errorMessage,
                    new ErrorInfo(ErrorInfo.ErrorCode.UNKNOWN_HOST, errorMessage), uhe);

        } catch (IOException ioe) {
            String errorMessage = "PushError connecting to " + ip + ":"
                    + port + ".";
            PushLog.warn(TAG, "createSocket | throw IOException: " + errorMessage);
            throw new PushException(errorMessage,
                    new ErrorInfo(ErrorInfo.ErrorCode.CONNECTION_ERROR, errorMessage), ioe);

        } catch (PushException pe){
            throw pe;
        } catch (IllegalThreadStateException e) {
            PushLog.error(TAG, "IllegalThreadStateException:create socket failed");
        }
    }

    /**
     * If either reader or writer is null (first use, after disconnect, or after a failed attempt),
     * both are built anew; otherwise the existing pair is restarted with start(). connected
     * becomes true only after both threads have been started.
     */
    private void initConnect() throws PushException {
        boolean firstConnect = false;
        if (reader == null || writer == null) {
            firstConnect = true;
        }

        // 此处启停系统，控制发送保存线程状态
        // 初始化链接建立状态
        try {
            openStreams();

            // 开始启动读写线程
            if (firstConnect) {
                // 第一次链接
                writer = new PacketWriter(this);
                // Only a newly built reader gets connectionListener; a restarted reader keeps the
                // listener it was given when it was created.
                reader = new PacketReader(this);

                // 设置链接状态改变的监听器
                reader.setConnectionListener(connectionListener);
            } else {
                // 重连的时候不需要创建新的，直接启动就行了
                writer.start();
                reader.start();
            }

            // 启动数据发送的线程
            writer.startThread();

            // 链接建立之后启动Reader线程
            reader.startThread();

            connected = true;

            reader.notifyOpened();

            PushLog.warn(TAG, "initConnect | connected success!");

        } catch (PushException pe) {
            // This cleanup nulls reader and writer, so the next attempt rebuilds them. With reader
            // null, ReconnectionManager.isReconnectAllowed() returns false.
            PushLog.warn(TAG, "initConnect | connected failed!!!!!!!");
            closeWriter();
            closeReader();
            closeInputStream();
            closeOutputStream();
            closeSocket();

            // 连接过程中出现异常 算连接没有建立
            connected = false;
            authenticated = false;

            // 需要把异常抛出
            throw pe;
        }
    }

    /**
     * Errors on close are ignored and the field is nulled, so isSocketClosed() and
     * isInputShutdown() report true afterwards.
     */
    private void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
                // Ignore
            }
            socket = null;
        }
    }

    /**
     * Nulling the field makes the next initConnect treat the connection as new and build a fresh
     * reader.
     */
    private void closeReader() {
        if (reader != null) {
            try {
                reader.close();
            } catch (Throwable t) {
                // Ignore
            }
            reader = null;
        }
    }

    private void closeWriter() {
        if (writer != null) {
            try {
                writer.shutdownWriter();
            } catch (Throwable t) {
                // Ignore
            }
            writer = null;
        }
    }

    private void closeOutputStream() {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Throwable e) {
                outputStream = null;
            }
        }
    }

    private void closeInputStream() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Throwable e) {
                inputStream = null;
            }
        }
    }

    // 启动输入输出
    private void openStreams() throws PushException {
        // Set the reader and writer instance variables
        try {
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
        } catch (IOException ioe) {
            throw new PushException(
                    "XPushError establishing connection with server.",
                    new ErrorInfo(ErrorInfo.ErrorCode.CONNECTION_ERROR,
                            "XPushError establishing connection with server."),
                    ioe);
        }
    }

    /**
     * 当前SOCKET的连接状态
     * <p/>
     * 如果SOCKET为空说明创建失败则返回true
     * 如果当前SOCKET的连接状态是关闭状态，返回true
     *
     * @return 如果当前的socket状态是关闭状态则返回true
     */
    public boolean isSocketClosed() {
        return null == socket ? true
                : socket.isClosed();
    }

    /**
     * 当前socket的输入状态。
     * <p/>
     * 如果当前的SOCKET为空，说明还没有初始化，则需要返回true
     * 如果当前的SOCKET链接状态是shutdown状态则返回true
     * 其余状态返回false
     *
     * @return true 如果socket为空或者当前的输入被shutdown
     */
    public boolean isInputShutdown() {
        return null == socket ? true : (socket.isInputShutdown());
    }

    /**
     * 关闭当前正在使用的socket
     * <p/>
     * 关闭之前先把状态改相关状态改变，同时关闭对应的释放资源
     */
    protected void shutdown() {
        // The flags are cleared before anything closes, so isConnected() is already false while
        // the streams are torn down. reader and writer are used without null checks, so both must
        // exist; disconnect checks this. The objects are kept, which lets a later initConnect
        // restart them with start().
        PushLog.warn(TAG, "shutdown");

        // Set the socket as disconnected
        connected = false;
        authenticated = false;

        // Close down the readers and writers.
        // 关闭所有的读写处理，保证所有的数据处理完成
        reader.close();
        writer.shutdownWriter();

        try {
            // Pauses 150 ms after signalling the reader and writer and before closing the streams
            // they use.
            Thread.sleep(150);
        } catch (Exception e) {
        }


        // 关闭输入输出流和socket
        closeInputStream();
        closeOutputStream();
        closeSocket();
    }

    /**
     * 关闭连接，并清理读写模块
     */
    public void disconnect() {
        // Does nothing unless both reader and writer exist. After shutdown it clears the writer's
        // entries and the reader's listeners and drops both objects, so a later reconnect builds
        // new ones, and the retry loop, which needs reader, stops.
        PushLog.warn(TAG, "disconnect now");

        if (reader == null || writer == null) {
            return;
        }

        // 关闭初始化资源
        shutdown();
        if (writer != null) {
            writer.clearEntries();
            writer = null;
        }
        if (reader != null) {
            reader.clearListeners();
            reader = null;
        }
    }

    /**
     * Returns true if currently connected to the PushServer.
     *
     * @return true if currently connected to the PushServer.
     */
    public boolean isConnected() {
        return connected;
    }


    /**
     * 发送数据包到服务器
     */
    public void sendPacket(Packet packet) {
        // Throws IllegalStateException when not connected; otherwise the packet is passed to the
        // writer.
        PushLog.warn(TAG, "sendPacket :" + packet.toString());
        // Check if we are connected.
        if (!isConnected()) {
            throw new IllegalStateException("Not connected to server.");
        }

        if (packet == null) {
            throw new NullPointerException("Packet is null");
        }

        writer.sendPacket(packet);
    }

    /**
     * 发送数据请求包到服务器，并且等待返回
     *
     * @param request      需要发送的包
     * @param packetFilter 等待返回的包信息
     */
    public void sendRequest(Request request, PacketFilter packetFilter) {
        // Check if we are connected.
        if (!isConnected()) {
            throw new IllegalStateException("Not connected to server.");
        }
        // 把发送的Request和返回的filter注册到状态控制器中
        reader.addListener(request, packetFilter);
    }


    /*******************************************************************************/
    /**
     * 启动重连
     */
    private void restartReconnection() {
        // startReconnect ignores the call while connected, once the reader is gone, or while a
        // retry thread is alive, so repeated calls start at most one loop.
        if (null != reconnection) {
            reconnection.startReconnect();
        }
    }

    /**
     * 心跳包没收到服务器响应时，构造异常交给读取模块处理，以触发重连机制
     */
    private void failHeartbeat() {
        PushException e = new PushException(new ErrorInfo(ErrorInfo.ErrorCode.CONNECTION_ERROR, "Heartbeat unreached"));
        if (null != reader) {
            reader.onError(e);
        }
    }

    /**
     * Chooses one of three outcomes from the last send time, the reader's last receive time and
     * heartbeatInterval. With an interval of 240000 ms, a send 30000 ms ago (at most 60000, a
     * quarter) means skip. Otherwise, if something was sent after the last receive and nothing has
     * arrived for over 360000 ms, failHeartbeat runs. Otherwise a HeartbeatPacket is sent. A
     * deltaTime of 0 or less never counts as too frequent.
     */
    public void sendHeartbeat() {
        if (!isConnected()) {
            // Reconnection is started but execution goes on. getLastSentTime then throws
            // IllegalStateException, which is caught below, so no heartbeat is sent while
            // disconnected.
            PushLog.warn(TAG, "sendHeartbeatMessage | connection is closed, re connected");
            // 需要启动重新发送机制，因为socket被关闭
            restartReconnection();
        }
        try {
            long currentTime = System.currentTimeMillis();
            long lastActiveTime = getLastSentTime();
            long lastRecvTime = reader.lastRecvTime;
            // 1. 心跳包frequent,短时间内是否有数据交互
            long deltaTime = currentTime - lastActiveTime;
            if (deltaTime > 0 && deltaTime <= this.heartbeatInterval / 4) {
                PushLog.warnDebug(TAG, "sendHeartbeatMessage | it is too frequent");
            }
            else if (isHeartbeatUnreachable(currentTime,lastActiveTime,lastRecvTime)){
                //关闭重连
                failHeartbeat();
                PushLog.warn(TAG, "sendHeartbeatMessage | currentTime - lastRecvTime > 2 * heartbeatInterval, shutdown and reconnect");
            }else {
                HeartbeatPacket hp = new HeartbeatPacket();
                sendPacket(hp);
                PushLog.warn(TAG, "sendHeartbeatMessage | send heart beat packet");
            }
        } catch (Exception e) {
            // This also swallows an IllegalStateException from sendPacket, leaving only a log
            // line.
            PushLog.warn(TAG, "sendHeartbeatMessage | error");
        }

    }
    /**
     * Returns true only when the last send is later than the last receive, meaning a request is
     * unanswered, and the silence exceeds heartbeatInterval plus two minutes. With interval 60000,
     * lastRecv 0 and lastSent 50000, now 190000 gives true (190000 > 180000), while now 170000
     * gives false.
     */
    private boolean isHeartbeatUnreachable(long currentTime,long lastActiveTime,long lastRecvTime){
        PushLog.warn(TAG, "isHeartUnReach | currentTime:" + TimeUtil.formatTime(currentTime)+ ", lastActiveTime: "
                + TimeUtil.formatTime(lastActiveTime) + ", lastRecvTime: " + TimeUtil.formatTime(lastRecvTime)) ;
        long heart_time_out =  2 * 60 * 1000;// 客户端发送之后，超过心跳间隔加两分钟服务器仍没有响应，视为连接失效
        if(lastActiveTime > lastRecvTime  && (currentTime - lastRecvTime)  > this.heartbeatInterval + heart_time_out){
            return true;
        }else {
            return false;
        }
    }

    /**
     * Callers must check isConnected() first or handle IllegalStateException; the time itself
     * comes from the writer.
     */
    public long getLastSentTime() {
        if (!isConnected()) {
            throw new IllegalStateException("Not connected to server.");
        }
        return writer.getLastSentTime();
    }

    /**
     * 登陆方法，发送登录包
     *
     * @param did, 设备ID，表征设备身份
     * @throws PushException
     */
    synchronized public void login(String did) throws PushException {
        // The method is synchronized, so concurrent calls cannot both pass the authenticated check
        // and send two login packets.
        PushLog.warn(TAG, "login | did = " + did);
        if (TextUtils.isEmpty(did)) {
            PushLog.warnTrace(TAG, "login | did is empty");
            return;
        }

        if (isAuthenticated()) {
            PushLog.warn(TAG, "login | it has authenticated!");
            return;
        }

        serverAddress.setToken(did);

        LoginPacket lp = new LoginPacket(did);
        sendPacket(lp);

        // If sendPacket throws because the connection is down, this line is not reached,
        // authenticated stays false, and the unchecked exception reaches the caller.
        authenticated = true;

    }


    /**
     * 判断最后的登录是否是有效的
     *
     * @return 最好登录是有效的则返回true
     */
    public boolean isAuthenticated() {
        return authenticated;
    }

    public int getReconnectCount(){
        int reconnectCount = 0;
        if (null != reconnection) {
            reconnectCount = reconnection.getReconnectCount();
        }
        return reconnectCount;
    }

    /*******************************************************************************
     * 	以下是注册Listener的内容
     */

    /**
     * Adds a connection listener to this connection that will be notified when
     * the connection closes or fails.
     *
     * @param connectionListener a connection listener.
     */
    public void addListener(ConnectionListener connectionListener) {
        // The contains check keeps each listener only once. The CopyOnWriteArrayList lets the
        // notify loops iterate while another thread adds listeners.
        if (!listeners.contains(connectionListener)) {
            listeners.add(connectionListener);
        }
    }

    // 根据保存的监听器的注册情况把对应的Listener中的方法进行回调处理
    protected void notifyConnectionError(Exception e) {
        // Listeners are called in registration order, so the ReconnectionManager added by the
        // constructor hears each error first.
        PushLog.errorWithThrowable(TAG, "", e);

        // Notify connection listeners of the error.
        for (ConnectionListener listener : listeners) {
            try {
                listener.onError(e);
            } catch (Exception e2) {
                // Catch and print any exception so we can recover
                // from a faulty listener
                PushLog.errorWithThrowable(TAG, "", e2);
            }
        }
    }

    protected void notifyConnected() {
        for (ConnectionListener listener : listeners) {
            try {
                listener.onOpened();
            } catch (Exception e) {
                // Catch and print any exception so we can recover
                // from a faulty listener
                PushLog.errorWithThrowable(TAG, "", e);
            }
        }
    }

    protected void notifyConnectionClosed() {
        // Notify connection listeners of the close.
        for (ConnectionListener listener : listeners) {
            try {
                listener.onClosed();
            } catch (Exception e) {
                PushLog.errorWithThrowable(TAG, "", e);
            }
        }
    }

    protected void notifyReconnectScheduled(int seconds) {
        // Notify connection listeners of the remaining seconds.
        for (ConnectionListener listener : listeners) {
            try {
                listener.onReconnectScheduled(seconds);
            } catch (Exception e) {
                // Catch and print any exception so we can recover
                // from a faulty listener
                PushLog.errorWithThrowable(TAG, "", e);
            }
        }
    }

    protected void notifyReconnectFailed(Exception e) {
        for (ConnectionListener listener : listeners) {
            try {
                listener.onReconnectFailed(e);
            } catch (Exception e2) {
                // Catch and print any exception so we can recover
                // from a faulty listener
                PushLog.errorWithThrowable(TAG, "", e2);
            }
        }
    }

    /**
     * Given to each newly built reader, so reader events fan out to every registered listener
     * through the notify methods above.
     */
    private ConnectionListener connectionListener =
            new ConnectionListener() {

                @Override
                public void onClosed() {
                    PushConnection.this.notifyConnectionClosed();
                }

                @Override
                public void onError(Exception e) {
                    PushConnection.this.notifyConnectionError(e);
                }

                @Override
                public void onReconnectScheduled(int remainSeconds) {
                    PushConnection.this.notifyReconnectScheduled(remainSeconds);
                }

                @Override
                public void onOpened() {
                    PushConnection.this.notifyConnected();
                }

                @Override
                public void onReconnectFailed(Exception e) {
                    PushConnection.this.notifyReconnectFailed(e);
                }
            };


    public void setHeartbeatInterval(int heartbeatInterval) {
        this.heartbeatInterval = heartbeatInterval;
    }


    public void updateToken(String token){
        // Only stores the token. It is sent by login on the next reconnect() that reaches the
        // connected state, unless the connection is still authenticated.
        if (StringUtils.isEqual(serverAddress.getToken(), token)){
            return;
        }

        serverAddress.setToken(token);
    }

    /**
     * Formats host and port as host:port, using the values fixed at construction.
     */
    public String getServerAddress(){
        return serverAddress.getHost() + ":" + serverAddress.getPort();
    }

    // 服务端消息确认机制，通知服务端该消息已收到
    public void sendAck(long syncId){
        PushLog.warn(TAG, "setAckMsg | syncId = " + syncId);

        // Starting a reconnection does not stop this method. When disconnected, sendPacket then
        // throws IllegalStateException to the caller, unlike sendHeartbeat, which catches it.
        if (!isConnected()) {
            PushLog.warn(TAG, "setAckMsg | connection is closed, re connected");
            restartReconnection();
        }

        PushAckPacket ackPacket = new PushAckPacket(syncId);
        sendPacket(ackPacket);
    }

}
