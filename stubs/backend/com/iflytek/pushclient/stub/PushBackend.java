// A stand-in for the push back end: the token, client, tag, payload and resolver HTTP servers plus
// the TCP push server. Written from the SDK's callers (not from any real server), for tests and
// the example. Everything listens on 127.0.0.1 and all state lives in memory.
package com.iflytek.pushclient.stub;

import com.google.protobuf.InvalidProtocolBufferException;
import com.iflytek.pushclient.core.packet.proto.PushCommand;
import com.iflytek.pushclient.core.packet.proto.PushPayload;
import com.iflytek.pushclient.packet.PushProtos.PushProto;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PushBackend {

    private final HttpServer http;
    private final ServerSocket tcp;

    // All state below is guarded by this.
    private long nextDid = 10000001;
    private long nextCommand = 1;
    private int heartbeats;
    private int refuseRet;
    private final Map<String, String> didByDevid = new HashMap<>();
    private final Map<String, String> binds = new HashMap<>();        // did \n appid -> pkgName
    private final Map<String, Set<String>> tagSets = new HashMap<>(); // appid \n type -> tags
    private final List<String> logins = new ArrayList<>();
    private final List<Long> acks = new ArrayList<>();
    private final Map<String, Socket> live = new HashMap<>();          // did -> its connection
    private final Set<Socket> connections = new HashSet<>();

    private PushBackend(int httpPort) throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        tcp = new ServerSocket(0, 50, local);
        http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
        http.createContext("/", this::handleHttp);
    }

    public static PushBackend start(int httpPort) throws IOException {
        PushBackend backend = new PushBackend(httpPort);
        backend.http.start();
        daemon(backend::acceptLoop, "PushBackend-accept").start();
        return backend;
    }

    public void stop() {
        http.stop(0);
        closeQuietly(tcp);
        dropConnections();
    }

    public synchronized List<String> logins() {
        return new ArrayList<>(logins);
    }

    public synchronized int heartbeats() {
        return heartbeats;
    }

    public synchronized List<Long> acks() {
        return new ArrayList<>(acks);
    }

    public synchronized boolean isBound(String did, String appId) {
        return binds.containsKey(key(did, appId));
    }

    public synchronized Set<String> tags(String appId, String type) {
        return new LinkedHashSet<>(tagSets.getOrDefault(key(appId, type), Set.of()));
    }

    public synchronized void refuseBinds(int ret) {
        refuseRet = ret;
    }

    public boolean push(String did, PushPayload payload) {
        Socket socket;
        synchronized (this) {
            socket = live.get(did);
        }
        if (socket == null) {
            return false;
        }
        byte[] body = PushProto.newBuilder().setType(PushProto.Type.PUSH).setPayload(payload)
                .build().toByteArray();
        String header = "HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n";
        try {
            write(socket, header.getBytes(StandardCharsets.US_ASCII), body);
            return true;
        } catch (IOException e) {
            closeQuietly(socket);
            return false;
        }
    }

    public void reLogin(String did) {
        String msgId;
        synchronized (this) {
            didByDevid.values().removeIf(did::equals);
            msgId = "cmd-" + nextCommand++;
        }
        PushCommand command = PushCommand.newBuilder().setMsgId(msgId)
                .setCommand(PushCommand.Type.ReLogin).build();
        push(did, PushPayload.newBuilder().addCommand(command).build());
    }

    public void dropConnections() {
        List<Socket> all;
        synchronized (this) {
            all = new ArrayList<>(connections);
        }
        all.forEach(PushBackend::closeQuietly);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18088;
        PushBackend backend = start(port);
        System.out.println("PushBackend http 127.0.0.1:" + port + ", tcp 127.0.0.1:"
                + backend.tcp.getLocalPort());
        new CountDownLatch(1).await();
    }

    // ---- HTTP ----

    private void handleHttp(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getRawPath();
            String reply;
            try {
                reply = switch (exchange.getRequestMethod() + " " + path) {
                    case "GET /sip/resolver" ->
                        "{\"dns\":[{\"sip\":[{\"ips\":[{\"ip\":\"127.0.0.1\"}]}]}]}";
                    case "GET /pushnode.do" ->
                        "{\"addr\":" + quote("127.0.0.1:" + tcp.getLocalPort()) + "}";
                    case "POST /login.do" -> login(readJson(exchange));
                    case "POST /app.do" -> app(readJson(exchange));
                    case "POST /v1/tags/sdk/tags.do" -> tagsRequest(readJson(exchange));
                    default -> null;
                };
            } catch (IllegalArgumentException badJson) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            if (reply == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html;charset=UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
    }

    private synchronized String login(Map<String, String> req) {
        // A missing or empty devid always gets a new did; a known devid gets its old one.
        String devid = Objects.toString(req.get("devid"), "");
        String did = devid.isEmpty() ? "d" + nextDid++
                : didByDevid.computeIfAbsent(devid, k -> "d" + nextDid++);
        return "{\"ret\":0,\"did\":" + quote(did) + "}";
    }

    private synchronized String app(Map<String, String> req) {
        String key = key(req.get("did"), req.get("appid"));
        String cmd = req.get("cmd");
        if ("bind".equals(cmd)) {
            if (refuseRet != 0) {
                return "{\"ret\":" + refuseRet + "}";
            }
            binds.put(key, req.get("pkgName"));
        } else if ("unbind".equals(cmd)) {
            binds.remove(key);
        }
        return "{\"ret\":0}";
    }

    private synchronized String tagsRequest(Map<String, String> req) {
        String type = req.get("type");
        String text = Objects.toString(req.get("tags"), "");
        Set<String> set = tagSets.computeIfAbsent(key(req.get("appid"), type),
                k -> new LinkedHashSet<>());
        // USER_DEFINED tags are a comma-separated list; any other type's text is one tag.
        String[] split = "USER_DEFINED".equals(type) ? text.split(",") : new String[] {text};
        List<String> items = Arrays.stream(split).filter(item -> !item.isEmpty()).toList();
        switch (String.valueOf(req.get("cmd"))) {
            case "1" -> {
                set.clear();
                set.addAll(items);
            }
            case "2" -> items.forEach(set::remove);
            case "3" -> set.addAll(items);
            default -> { }
        }
        return "{\"ret\":0}";
    }

    private static Map<String, String> readJson(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return body.isBlank() ? Map.of() : parseFlatJson(body);
    }

    /** Parses a flat JSON object; numbers and booleans come back as their text, null as null. */
    private static Map<String, String> parseFlatJson(String s) {
        Map<String, String> map = new HashMap<>();
        int[] pos = {0};
        expect(s, pos, '{');
        boolean more = peek(s, pos) != '}';
        while (more) {
            String name = readString(s, pos);
            expect(s, pos, ':');
            String value;
            if (peek(s, pos) == '"') {
                value = readString(s, pos);
            } else {
                Matcher literal = Pattern.compile("-?[0-9][0-9.eE+-]*|true|false|null").matcher(s);
                if (!literal.region(pos[0], s.length()).lookingAt()) {
                    throw new IllegalArgumentException("bad value at " + pos[0]);
                }
                pos[0] = literal.end();
                value = literal.group().equals("null") ? null : literal.group();
            }
            map.put(name, value);
            more = peek(s, pos) == ',';
            if (more) {
                pos[0]++;
            }
        }
        expect(s, pos, '}');
        if (peek(s, pos) != 0) {
            throw new IllegalArgumentException("trailing text at " + pos[0]);
        }
        return map;
    }

    private static String readString(String s, int[] pos) {
        expect(s, pos, '"');
        StringBuilder out = new StringBuilder();
        try {
            for (char c = s.charAt(pos[0]++); c != '"'; c = s.charAt(pos[0]++)) {
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char e = s.charAt(pos[0]++);
                int simple = "\"\\/bfnrt".indexOf(e);
                if (simple >= 0) {
                    out.append("\"\\/\b\f\n\r\t".charAt(simple));
                } else if (e == 'u') {
                    out.append((char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16));
                    pos[0] += 4;
                } else {
                    throw new IllegalArgumentException("bad escape \\" + e);
                }
            }
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("unterminated string");
        }
        return out.toString();
    }

    private static char peek(String s, int[] pos) {
        while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) {
            pos[0]++;
        }
        return pos[0] < s.length() ? s.charAt(pos[0]) : 0;
    }

    private static void expect(String s, int[] pos, char c) {
        if (peek(s, pos) != c) {
            throw new IllegalArgumentException("expected " + c + " at " + pos[0]);
        }
        pos[0]++;
    }

    private static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else {
                out.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return out.append('"').toString();
    }

    private static String key(String a, String b) {
        return a + "\n" + b;
    }

    // ---- TCP ----

    private void acceptLoop() {
        while (!tcp.isClosed()) {
            try {
                Socket socket = tcp.accept();
                synchronized (this) {
                    connections.add(socket);
                }
                if (tcp.isClosed()) {
                    closeQuietly(socket); // stop() ran while this one was being accepted
                }
                daemon(() -> serve(socket), "PushBackend-conn-" + socket.getPort()).start();
            } catch (IOException e) {
                // Closed by stop() (the loop ends) or a failed accept (the loop goes on).
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            InputStream in = socket.getInputStream();
            while (true) {
                int length = 0;
                for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                    if (line.regionMatches(true, 0, "Content-Length:", 0, 15)) {
                        length = Integer.parseInt(line.substring(15).trim());
                    }
                }
                byte[] body = in.readNBytes(length);
                if (body.length < length) {
                    return;
                }
                handlePacket(socket, body);
            }
        } catch (IOException | RuntimeException e) {
            // The connection ended or sent garbage; either way it is over.
        } finally {
            synchronized (this) {
                connections.remove(socket);
                live.values().removeIf(s -> s == socket);
            }
        }
    }

    private void handlePacket(Socket socket, byte[] body) throws IOException {
        PushProto packet;
        try {
            packet = PushProto.parseFrom(body);
        } catch (InvalidProtocolBufferException e) {
            return; // not a packet: ignore it
        }
        if (!packet.hasType()) {
            return; // an empty or foreign body would otherwise read as the default type, LOGIN
        }
        synchronized (this) {
            switch (packet.getType()) {
                case LOGIN -> {
                    logins.add(packet.getToken());
                    live.put(packet.getToken(), socket);
                }
                case HEARTBEAT -> heartbeats++;
                case PUSHACK -> acks.add(packet.getAck().getMsgId());
                default -> { }
            }
        }
        if (packet.getType() == PushProto.Type.HEARTBEAT) {
            write(socket, new byte[] {'A'});
        }
    }

    /** Reads one header line up to "\n", without the line end; throws at end of stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("connection closed");
            }
            line.write(b);
        }
        return line.toString(StandardCharsets.ISO_8859_1).strip();
    }

    /** Writes the parts as one unit, so that concurrent writers never interleave. */
    private static void write(Socket socket, byte[]... parts) throws IOException {
        synchronized (socket) {
            OutputStream out = socket.getOutputStream();
            for (byte[] part : parts) {
                out.write(part);
            }
            out.flush();
        }
    }

    private static Thread daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        return thread;
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // Nothing to do; it is closed or broken either way.
        }
    }
}
