/*
 * Reads responses from the connection's socket on a daemon thread, tells heartbeat
 * acknowledgements from messages, and hands each parsed packet to a single-thread notify executor
 * that passes it to every registered Request whose filter accepts it. start builds a fresh reader
 * thread and executor and must run before startThread, because a finished Thread cannot be started
 * again; the constructor calls it once. The done flag is shared by readLoop, onError and close:
 * close sets it so a read failure caused by teardown is not reported, and onError sets it so a
 * later close does not also fire onClosed. lastRecvTime records the last heartbeat or packet
 * arrival.
 */
package com.iflytek.pushclient.connection;

import com.iflytek.pushclient.http.HttpResponseParser;
import com.iflytek.pushclient.http.ParsedResponse;
import com.iflytek.pushclient.packet.Packet;
import com.iflytek.pushclient.packet.PacketFilter;
import com.iflytek.pushclient.packet.PacketParser;
import com.iflytek.pushclient.packet.Request;
import com.iflytek.pushclient.util.PushLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * ReadThread,监听来自Server的所有数据
 */
class PacketReader {
	
	private final String TAG = "PacketReader";
	
	private final int BUFFER_SIZE = 4096;
	
    private Thread readerThread;
    private ExecutorService notifyExecutor;
    
    private PushConnection connection;
    private ConnectionListener connectionListener;
    /**
     * Keyed by Request, so adding the same Request again replaces its filter rather than adding a
     * second entry; the concurrent map lets the notify thread iterate while listeners are added or
     * cleared.
     */
    protected final Map<Request, ReaderListenerEntry> listeners = new ConcurrentHashMap<Request, ReaderListenerEntry>();
    
    /**
     * Volatile because readLoop checks it on the reader thread while close may set it from another
     * thread.
     */
    private volatile boolean done;
    
    /**
     * Milliseconds from System.currentTimeMillis, reset by start and advanced on each heartbeat or
     * dispatched packet.
     */
    protected long lastRecvTime;
    
    /**
     * <p>构造函数</p>
     * @param pushConnection PushConnection 全局管理
     */
    public PacketReader(PushConnection pushConnection) {
    	this.connection = pushConnection;
        // Reuses start to build the first reader thread and notify executor.
        start();
    }
    
    public void start() {
    	
    	// Cleared here so a reader rebuilt after close or an error runs its loop again.
    	done = false;
        
    	readerThread = new Thread() {
            public void run() {
            	readLoop();
            }
        };
        readerThread.setName("PushConnection_Reader_Thread");
        readerThread.setDaemon(true);
        
        notifyExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "PushConnection_Notify_Thread");
                thread.setDaemon(true);
                return thread;
            }
        });

        // Starts the receive clock when this reader is built, so time since the last receipt is
        // measured from this start and not from an earlier connection.
        lastRecvTime = System.currentTimeMillis();
    }
    
    public void startThread() {
    	 // The check keeps a repeated startThread on a running thread from throwing
    	 // IllegalThreadStateException.
    	 if (!readerThread.isAlive()) {
             readerThread.start();
    	 }
    }
    
    /**
     * 添加数据监听器
     * @param listener Request
     * @param packetFilter PacketFilter
     */
    public void addListener(Request listener, PacketFilter packetFilter) {
        ReaderListenerEntry entry = new ReaderListenerEntry(listener, packetFilter);
        listeners.put(listener, entry);
    }
    
    /**
     * 设置ConnectionListener
     * @param listener ConnectionListener
     */
    public void setConnectionListener(ConnectionListener listener) {
        this.connectionListener = listener;
    }
    
    /**
     * 循环读取Socket数据，区分心跳与消息并分发
     */
    private  void readLoop(){
    	
    	try {
    		PushLog.warn(TAG, "connection.isClosed()="+connection.isSocketClosed()+
    				"     connection.isInputShutdown()= "+connection.isInputShutdown()+"  done="+done);
    		// The loop ends when the socket is closed, its input is shut down or done is set; each
    		// pass reads one response from the socket stream through HttpResponseParser.parse.
    		while (!connection.isSocketClosed()&&
    				!connection.isInputShutdown() && 
    				!done) {
    			ParsedResponse parsedResponse = HttpResponseParser.parse(connection.socket.getInputStream());
    			// Only a non-null response marked as an ack counts as a heartbeat; a null response
    			// falls to the message branch and is handed to PacketParser as it is.
    			if(parsedResponse!=null&&parsedResponse.isAck()){
    				PushLog.warn(TAG, "parserPacket | it is heartbeat message");
    				processHeartbeat();
    			} else {
    				PushLog.warn(TAG, "parserPacket | it is message");
    				Packet packet = PacketParser.parseHttpResponse(parsedResponse);
    				processPacket(packet);
    			}
    		}
    	} catch (Exception e) {
    		// A failure after close has set done comes from the teardown and is dropped silently;
    		// only a failure while still running tears the connection down.
    		if(!done) {
    			onError(e);
    		}
    	}
    }
    
    protected void onError(Exception e) {
    	// Set first, so a later close on this reader skips onClosed and the listener hears only
    	// onError.
    	done = true;
        connection.shutdown();
        PushLog.errorWithThrowable(TAG, "", e);
        if (connectionListener != null) {
            // Listener exceptions are logged and swallowed so they cannot escape the reader
            // thread; notifyOpened and notifyClosed do the same.
            try {
                connectionListener.onError(e);
            } catch (Exception e2) {
            	PushLog.errorWithThrowable(TAG, "", e2);
            }
        }
    }
    
    protected void notifyOpened() {
        if (connectionListener != null) {
            try {
                connectionListener.onOpened();
            } catch (Exception e2) {
            	PushLog.errorWithThrowable(TAG, "", e2);
            }
        }
    }
    
    private void notifyClosed() {
        if (connectionListener != null) {
            try {
                connectionListener.onClosed();
            } catch (Exception e2) {
            	PushLog.errorWithThrowable(TAG, "", e2);
            }
        }
    }
    
    /**
     * 关闭
     */
    public void close() {
    	// onClosed fires only on the first close and not after onError, since both leave done
    	// true.
    	if(!done) {
    		notifyClosed();
    	}
        done = true;
        // Queued notify tasks still run. A later submit throws RejectedExecutionException until
        // start builds a new executor.
        notifyExecutor.shutdown();
    }
    
    /**
     * 清理Listener
     */
    public void clearListeners() {
        listeners.clear();
    }
    
    private void processHeartbeat(){
    	lastRecvTime = System.currentTimeMillis();
    	PushLog.warn("PacketReader", "processHeartbeatPacket："+lastRecvTime);
    }
    
    /**
     * 将数据包交给通知线程分发给监听器
     * @param packet Packet
     */
    private void processPacket(Packet packet){
    	// A null packet is skipped and does not advance lastRecvTime.
    	if(packet == null) {
    		PushLog.warn(TAG, "processPacket | packet is null");
    		return;
    	}
    	
        	PushLog.warn(TAG, "processPacket | nofify packet");
            // Dispatch runs on the notify thread so listeners never hold up socket reads, and the
            // single thread keeps packets in arrival order. After close this submit throws, and
            // readLoop's catch drops the exception because done is already true.
            notifyExecutor.submit(new NotifyTask(packet));
            lastRecvTime = System.currentTimeMillis();
            PushLog.warn(TAG, "processPacket | nofify packet done，& lastRecvTime = " + lastRecvTime);
    }
    
    private class NotifyTask implements Runnable {

        private Packet packet;

        /**
         * <p>NotifyTask，通知数据变更任务</p>
         * @param packet Packet
         */
        public NotifyTask(Packet packet) {
            this.packet = packet;
        }

        @Override
		public void run() {
            // Loop through all collectors and notify the appropriate ones.
            for (ReaderListenerEntry entry : listeners.values()) {
                entry.process(packet);
            }
        }
    }
    
    private static class ReaderListenerEntry {

        private Request request;
        private PacketFilter filter;

        /**
         * @param request Request
         * @param packetFilter filter
         */
        public ReaderListenerEntry(Request request, PacketFilter packetFilter) {
            this.request = request;
            this.filter = packetFilter;
        }

        public void process(Packet packet) {
            // A null filter accepts every packet.
            if (filter == null || filter.accept(packet)) {
                request.processPacket(packet);
            }
        }
    }
    
}
