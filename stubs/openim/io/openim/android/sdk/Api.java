// Stand-in for the OpenIM Android SDK (io.openim.android.sdk), written from this app's call sites:
// it talks HTTP/JSON to the stub server (stubs/server) instead of the real IM servers.
package io.openim.android.sdk;

import io.openim.android.sdk.listener.OnBase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** HTTP/JSON plumbing to the server's /api routes; calls run on a background executor. */
final class Api {
    /** A server error: errCode and errMsg of the reply envelope. */
    static final class Error extends Exception {
        final int code;

        Error(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    interface Call<T> {
        T run() throws Exception;
    }

    static volatile String apiAddr = "";
    static volatile String token = "";
    static final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "openim-sdk");
        t.setDaemon(true);
        return t;
    });

    private Api() {}

    /** Runs the call in the background and reports to {@code base} (may be null). */
    static <T> void run(OnBase<T> base, Call<T> call) {
        pool.execute(() -> {
            T v;
            try {
                v = call.run();
            } catch (Error e) {
                if (base != null) base.onError(e.code, e.getMessage());
                return;
            } catch (Exception e) {
                if (base != null) base.onError(10000, String.valueOf(e.getMessage()));
                return;
            }
            if (base != null) base.onSuccess(v);
        });
    }

    /** POSTs a JSON body built from key/value pairs to {@code apiAddr + path}; returns the reply's data. */
    static Object post(String path, Object... kv) throws Exception {
        return send(path, Json.obj(kv).toString().getBytes(StandardCharsets.UTF_8), "application/json", 30000);
    }

    static Object send(String path, byte[] body, String contentType, int readTimeoutMs) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(apiAddr + path).openConnection();
        c.setRequestMethod("POST");
        c.setConnectTimeout(10000);
        c.setReadTimeout(readTimeoutMs);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        c.setRequestProperty("token", token);
        try (OutputStream os = c.getOutputStream()) {
            os.write(body);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            byte[] buf = new byte[8192];
            int n;
            while (in != null && (n = in.read(buf)) > 0) bos.write(buf, 0, n);
        }
        JSONObject env = new JSONObject(bos.toString("UTF-8"));
        if (env.optInt("errCode") != 0) throw new Error(env.optInt("errCode"), env.optString("errMsg"));
        return env.isNull("data") ? null : env.get("data");
    }

    /** POSTs and reads the reply data as a list of {@code c}. */
    static <T> List<T> list(Class<T> c, String path, Object... kv) throws Exception {
        Object d = post(path, kv);
        return Json.list(d instanceof JSONArray ? (JSONArray) d : null, c);
    }

    /** POSTs and reads the reply data as one {@code c}. */
    static <T> T one(Class<T> c, String path, Object... kv) throws Exception {
        Object d = post(path, kv);
        return Json.read(d instanceof JSONObject ? (JSONObject) d : null, c);
    }

    /** POSTs and answers "" (the data of calls that only succeed or fail). */
    static String ok(String path, Object... kv) throws Exception {
        post(path, kv);
        return "";
    }
}
