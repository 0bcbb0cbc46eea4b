// Stands in for Android's LocalServerSocket (a Unix-domain socket in the abstract namespace), which
// under Robolectric throws "socket not created". Each name becomes a JDK Unix-domain socket file in
// one temp directory per JVM, so a taken name refuses a second bind, as on a device.
package com.iflytek.pushclient.stub;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import java.io.Closeable;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * On a device the kernel frees an abstract name as soon as the owning process ends. Here the name
 * stays taken until close() or closeAll() deletes its socket file. A name longer than 60
 * characters, or one with other characters, becomes a UUID derived from its bytes, so one name
 * always maps to one path.
 */
@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    /** Every socket (server or not) opened and not yet closed, for {@link #closeAll()}. */
    static final Set<Closeable> OPEN = ConcurrentHashMap.newKeySet();

    private volatile ServerSocketChannel channel;
    private volatile Path path;
    private final Closeable closer = this::close;

    /** The socket file standing for an abstract socket name (kept short: paths are limited to ~100 bytes). */
    static synchronized Path pathFor(String name) throws IOException {
        // A system property, not a static field: one directory per JVM even across Robolectric sandboxes.
        String dir = System.getProperty("pushclient.localsocket.dir");
        if (dir == null) {
            Path d = Files.createTempDirectory(Path.of("/tmp"), "lsk");
            d.toFile().deleteOnExit();
            System.setProperty("pushclient.localsocket.dir", dir = d.toString());
        }
        String file = name.length() <= 60 && name.matches("[A-Za-z0-9._-]+") ? name
                : UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
        return Path.of(dir, file);
    }

    @Implementation
    protected void __constructor__(String name) throws IOException {
        Path p = pathFor(name);
        ServerSocketChannel ch = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            ch.bind(UnixDomainSocketAddress.of(p)); // BindException "Address already in use" if taken
        } catch (IOException e) {
            ch.close();
            throw e;
        }
        path = p;
        channel = ch;
        OPEN.add(closer);
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        ServerSocketChannel ch = channel;
        if (ch == null) throw new IOException("socket not created");
        LocalSocket s = new LocalSocket();
        ((ShadowLocalSocket) Shadow.extract(s)).attach(ch.accept()); // throws once closed
        return s;
    }

    @Implementation
    protected void close() throws IOException {
        ServerSocketChannel ch = channel;
        if (ch == null) return;
        try {
            ch.close(); // a blocked accept() throws AsynchronousCloseException
        } finally {
            Files.deleteIfExists(path); // frees the name
            OPEN.remove(closer);
        }
    }

    /** "The process dies": closes every server and client socket still open. */
    public static void closeAll() {
        for (Closeable c : OPEN.toArray(new Closeable[0])) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
        OPEN.clear();
    }
}
