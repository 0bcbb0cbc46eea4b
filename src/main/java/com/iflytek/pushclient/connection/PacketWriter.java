package com.iflytek.pushclient.connection;

import com.iflytek.pushclient.packet.Packet;
import com.iflytek.pushclient.packet.PacketFilter;
import com.iflytek.pushclient.packet.PacketId;
import com.iflytek.pushclient.packet.PacketParser;
import com.iflytek.pushclient.packet.Request;
import com.iflytek.pushclient.util.PushLog;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * WriteThread,向Server发送数据
 */
class PacketWriter {

    private final String TAG = "PacketWriter";

    private Thread writerThread;
    private PushConnection connection;
    private final BlockingQueue<Packet> queue;
    private volatile boolean closed;
    private OutputStream outputStream;

    private long lastSentTime = System.currentTimeMillis();

    /**
     * Map of interceptors that will be invoked for every packet to be sent to the server.
     */
    private final Map<PacketId, WriterFilterEntry> filterEntries = new ConcurrentHashMap<PacketId, WriterFilterEntry>();

    /**
     * Map of listeners that will be invoked for every packet that was sent to the server.
     */
    private final Map<Request, WriterListenerEntry> listenerEntries = new ConcurrentHashMap<Request, WriterListenerEntry>();

    /**
     * <p>构造函数</p>
     *
     * @param pushConnection pushConnection
     */
    public PacketWriter(PushConnection pushConnection) {
        // Holds at most 50 packets, with fair ordering for blocked senders; sendPacket blocks
        // while it is full.
        queue = new ArrayBlockingQueue<Packet>(50, true);
        this.connection = pushConnection;
        start();
    }

    public void start() {
        // Captures the stream present at this moment, so call it after the connection sets
        // outputStream, and again for each new connection.
        this.outputStream = connection.outputStream;
        closed = false;

        // Built but not started; startThread starts it.
        writerThread = new Thread() {
            public void run() {
                writeLoop();
            }
        };
        writerThread.setName("PushConnection_Writer_Thread");
        writerThread.setDaemon(true);
        // Zero until the first packet after this start is written.
        lastSentTime = 0;
    }

    private void writeLoop() {
        try {
            while (!closed) {
                Packet packet = takePacket();
                if (packet != null) {
                    // Serializing and writing under the stream's lock keeps other code that locks
                    // this stream from interleaving with the packet.
                    synchronized (outputStream) {
                        String packetSerialize = PacketParser.serialize(packet);
                        PushLog.warn(TAG, "writePackets | packet = " + packetSerialize);
                        // One byte per char, as CommonMsgPacket.getBody made them.
                        outputStream.write(packetSerialize.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
                        outputStream.flush();
                        lastSentTime = System.currentTimeMillis();
                    }
                    // Listeners run after the write, outside the lock.
                    notifyListeners(packet);
                }
            }
        } catch (IOException e) {
            PushLog.error(TAG, "writePackets | write exception");
            // A write failure after shutdownWriter is expected and not reported.
            if (!closed) {
                handleError(e);
            }
        }
    }

    /**
     * Sends the specified packet to the server.
     *
     * @param packet packet
     */
    public void sendPacket(Packet packet) {
        if (!closed) {
            // Filters run on the caller's thread before queueing, even if queueing then fails.
            notifyFilters(packet);
            try {
                // An interrupt while blocked drops the packet and keeps the thread interrupted.
                queue.put(packet);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                return;
            }
            synchronized (queue) {
                // Wakes takePacket, which waits on the queue's monitor instead of blocking in
                // take.
                queue.notifyAll();
            }
        }
    }

    private void notifyListeners(Packet packet) {
        for (WriterListenerEntry listener : listenerEntries.values()) {
            listener.process(packet);
        }
    }

    /**
     * Process all filters for the packet.
     *
     * @param packet the packet to process.
     */
    private void notifyFilters(Packet packet) {
        if (packet == null) {
            return;
        }
        for (WriterFilterEntry entry : filterEntries.values()) {
            entry.process(packet);
        }
    }

    private Packet takePacket() {
        Packet packet = null;
        // Wait until we have a packet to send
        while (!closed && (packet = queue.poll()) == null) {
            try {
                synchronized (queue) {
                    // Checked under the lock, so a put or shutdown's notify can't pass unseen.
                    if (!closed && queue.isEmpty()) {
                        queue.wait();
                    }
                }
            } catch (InterruptedException ie) {
                // Do nothing
            }
        }
        return packet;
    }

    public void startThread() {
        if (!writerThread.isAlive()) {
            writerThread.start();
        }
    }

    /**
     * 执行错误处理
     *
     * @param e Exception
     */
    private void handleError(Exception e) {
        // Marks closed before reporting, so later sendPacket calls are ignored.
        closed = true;
        connection.notifyConnectionError(e);
    }

    public void shutdownWriter() {
        // Wakes a waiting takePacket so the writer thread sees closed and exits; a write in
        // progress still completes.
        closed = true;
        synchronized (queue) {
            queue.notifyAll();
        }
    }

    /**
     * clear Filter&Listener
     */
    public void clearEntries() {
        filterEntries.clear();
        listenerEntries.clear();
    }

    private static class WriterListenerEntry {

        private Request request;
        private PacketFilter filter;

        /**
         * process a packet
         *
         * @param packet
         */
        public void process(Packet packet) {
            if (filter == null || filter.accept(packet)) {
                request.processPacket(packet);
            }
        }

    }

    private static class WriterFilterEntry {

        private PacketId packetId;
        private PacketFilter filter;

        /**
         * Matches either another entry or a bare PacketId by packetId.
         */
        public boolean equals(Object object) {
            if (object == null) {
                return false;
            }

            // If the object is a WriterFilterEntry, compare their PacketIds.
            if (object instanceof WriterFilterEntry) {
                return ((WriterFilterEntry) object).packetId.equals(packetId);
            } else if (object instanceof PacketId) {
                // If the object is a PacketId, see if the PacketId matches the
                // packet.
                return object.equals(packetId);
            }
            return false;
        }

        public void process(Packet packet) {
            if (filter == null || filter.accept(packet)) {
                packetId.handlePacket(packet);
            }
        }
    }

    public long getLastSentTime() {
        return lastSentTime;
    }
}
