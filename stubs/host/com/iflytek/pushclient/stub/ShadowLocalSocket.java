// Stands in for Android's LocalSocket (client end, or the end accept() hands out), whose connect
// throws "socket not created" under Robolectric: a JDK Unix-domain SocketChannel to the socket file
// that ShadowLocalServerSocket bound for the same name.
package com.iflytek.pushclient.stub;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A socket that has been closed cannot be reattached: attach() closes the new channel and throws.
 * Until connect or accept attaches a channel, both stream getters throw "socket not created". An
 * address in the RESERVED namespace is looked up through the same pathFor mapping as an abstract
 * name, whereas Android resolves reserved names under /dev/socket.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private volatile SocketChannel channel;
    private volatile boolean closed;
    private InputStream in;
    private OutputStream out;
    private final Closeable closer = this::close;

    /** Gives this socket a connected channel (from connect, or from the server's accept). */
    synchronized void attach(SocketChannel ch) throws IOException {
        if (closed) {
            ch.close();
            throw new IOException("socket closed");
        }
        channel = ch;
        // Own streams, not Channels.newInputStream/newOutputStream: those share one lock, so a
        // blocked read would stall writes from another thread.
        in = new InputStream() {
            @Override public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }
            @Override public int read(byte[] b, int off, int len) throws IOException {
                return len == 0 ? 0 : ch.read(ByteBuffer.wrap(b, off, len)); // -1 once the peer closed
            }
            @Override public void close() throws IOException { ShadowLocalSocket.this.close(); }
        };
        out = new OutputStream() {
            @Override public void write(int b) throws IOException { write(new byte[] {(byte) b}, 0, 1); }
            @Override public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer bb = ByteBuffer.wrap(b, off, len);
                while (bb.hasRemaining()) ch.write(bb);
            }
            @Override public void close() throws IOException { ShadowLocalSocket.this.close(); }
        };
        ShadowLocalServerSocket.OPEN.add(closer);
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        synchronized (this) {
            if (channel != null) throw new IOException("already connected");
        }
        Path p = endpoint.getNamespace() == LocalSocketAddress.Namespace.FILESYSTEM
                ? Path.of(endpoint.getName())
                : ShadowLocalServerSocket.pathFor(endpoint.getName());
        SocketChannel ch = SocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            ch.connect(UnixDomainSocketAddress.of(p)); // "Connection refused"-style IOException if unbound
        } catch (IOException e) {
            ch.close();
            throw e;
        }
        attach(ch);
    }

    @Implementation
    protected synchronized InputStream getInputStream() throws IOException {
        if (closed || in == null) throw new IOException(closed ? "socket closed" : "socket not created");
        return in;
    }

    @Implementation
    protected synchronized OutputStream getOutputStream() throws IOException {
        if (closed || out == null) throw new IOException(closed ? "socket closed" : "socket not created");
        return out;
    }

    @Implementation
    protected boolean isConnected() {
        SocketChannel ch = channel;
        return ch != null && ch.isConnected();
    }

    /**
      * Android's LocalSocket.isClosed() throws UnsupportedOperationException (every API level, android-all
      * 15 included); so does this, so tests see what a device does.
      */
    @Implementation
    protected boolean isClosed() {
        throw new UnsupportedOperationException("LocalSocket.isClosed() is unsupported on Android too");
    }

    @Implementation
    protected void close() throws IOException {
        SocketChannel ch;
        synchronized (this) {
            closed = true;
            ch = channel;
        }
        ShadowLocalServerSocket.OPEN.remove(closer);
        if (ch != null) ch.close(); // the peer's blocked read returns -1
    }
}
