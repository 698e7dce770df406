// Stand-in for the product's servers (the OpenIM IM API, the chat account API and the bridge API):
// one small in-memory HTTP server on 127.0.0.1 used by tests and by the README's start command.
package com.taltetro.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The stub server. Every JSON reply uses the envelope {@code {"errCode":0,"errMsg":"","data":...}};
 * a failed call answers HTTP 200 with {@code {"errCode":N,"errMsg":"text"}} (see {@link Fail}).
 */
public final class StubServer {
    /** A route handler. Its return value becomes {@code data} of the JSON envelope, unless it is a {@link Raw}. */
    public interface Handler {
        Object handle(Request r) throws Exception;
    }

    /** Thrown by a handler to answer {@code {"errCode":code,"errMsg":message}}. */
    public static final class Fail extends RuntimeException {
        public final int code;

        public Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A non-JSON reply (files, images, HTML): sent as is. */
    public static final class Raw {
        public final int status;
        public final String contentType;
        public final byte[] bytes;

        public Raw(int status, String contentType, byte[] bytes) {
            this.status = status;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    /** One HTTP request, with helpers for JSON bodies, query parameters and tokens. */
    public static final class Request {
        public final HttpExchange exchange;
        public final String method;
        /** Path without the query string, e.g. {@code /api/msg/send}. */
        public final String path;
        public final Map<String, String> query = new HashMap<>();
        /** The raw request body. */
        public final byte[] body;
        private JSONObject json;
        private final StubServer server;

        Request(StubServer server, HttpExchange ex) throws IOException {
            this.server = server;
            this.exchange = ex;
            this.method = ex.getRequestMethod();
            this.path = ex.getRequestURI().getPath();
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String kv : q.split("&")) {
                    int i = kv.indexOf('=');
                    String k = i < 0 ? kv : kv.substring(0, i);
                    String v = i < 0 ? "" : kv.substring(i + 1);
                    query.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
                }
            }
            this.body = readAll(ex.getRequestBody());
        }

        /** The body parsed as a JSON object; an empty object when the body is empty or not JSON. */
        public JSONObject json() {
            if (json == null) {
                try {
                    json = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
                } catch (JSONException e) {
                    json = new JSONObject();
                }
            }
            return json;
        }

        /** A string parameter: the query parameter {@code k}, else the JSON body field {@code k}, else "". */
        public String str(String k) {
            String v = query.get(k);
            return v != null ? v : json().optString(k, "");
        }

        /** A request header, or "" when absent. */
        public String header(String name) {
            String v = exchange.getRequestHeaders().getFirst(name);
            return v == null ? "" : v;
        }

        /** The caller's token: header {@code token}, else {@code Authorization: Bearer ...}, else query {@code token}. */
        public String token() {
            String t = header("token");
            if (t.isEmpty()) {
                String a = header("Authorization");
                if (a.startsWith("Bearer ")) t = a.substring(7);
            }
            if (t.isEmpty()) t = query.getOrDefault("token", "");
            return t;
        }

        /** The userID owning this request's IM token; fails with errCode 1501 when the token is unknown or expired. */
        public String imUser() {
            String u = server.store.userForImToken(token());
            if (u == null) throw new Fail(1501, "token invalid or expired");
            return u;
        }

        /** The userID owning this request's chat token; fails with errCode 1501 when the token is unknown. */
        public String chatUser() {
            String u = server.store.userForChatToken(token());
            if (u == null) throw new Fail(1501, "token invalid or expired");
            return u;
        }
    }

    private final HttpServer http;
    private final Store store = new Store();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });

    private StubServer(HttpServer http) {
        this.http = http;
    }

    /** Starts a server on a free port of 127.0.0.1 with the IM, chat and bridge routes registered. */
    public static StubServer start() throws IOException {
        StubServer s = new StubServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        s.http.setExecutor(s.pool);
        s.store.origin = s.origin();
        new ImRoutes(s).register();
        new ChatRoutes(s).register();
        new BridgeRoutes(s).register();
        s.http.start();
        return s;
    }

    /** The origin clients use, e.g. {@code http://127.0.0.1:41234}. */
    public String origin() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The port the server listens on. */
    public int port() {
        return http.getAddress().getPort();
    }

    /** All in-memory state. */
    public Store store() {
        return store;
    }

    /** Stops the server and its threads. */
    public void stop() {
        store.shutdown();
        http.stop(0);
        pool.shutdownNow();
    }

    /** The userID of an IM token (from chat login/register), or null. */
    public String userForImToken(String token) {
        return store.userForImToken(token);
    }

    /** The userID of a chat token (from chat login/register), or null. */
    public String userForChatToken(String token) {
        return store.userForChatToken(token);
    }

    /**
     * Registers a handler for every path starting with {@code prefix} (longest prefix wins, e.g.
     * {@code route("/bridge/moments", h)}). Exceptions other than {@link Fail} answer errCode 500.
     */
    public void route(String prefix, Handler h) {
        http.createContext(prefix, ex -> {
            Object out;
            try {
                out = h.handle(new Request(this, ex));
            } catch (Fail f) {
                out = Store.obj("errCode", f.code, "errMsg", f.getMessage());
                send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
                return;
            } catch (Throwable e) {
                out = Store.obj("errCode", 500, "errMsg", String.valueOf(e));
                send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (out instanceof Raw) {
                Raw r = (Raw) out;
                send(ex, r.status, r.contentType, r.bytes);
                return;
            }
            JSONObject env = Store.obj("errCode", 0, "errMsg", "", "data", out == null ? JSONObject.NULL : out);
            send(ex, 200, "application/json; charset=utf-8", env.toString().getBytes(StandardCharsets.UTF_8));
        });
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    /** Starts the server and prints its origin; runs until the process is stopped. */
    public static void main(String[] args) throws Exception {
        StubServer s = start();
        System.out.println(s.origin());
        Thread.currentThread().join();
    }
}
