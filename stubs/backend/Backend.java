// Stand-in for the app's backend (CptnApi.base, setting cptn.apiBase in capacitor.config.json) and for
// its update file host, which can't be had here. It runs on this machine:
// - GET  /api/news/ping?since=T   {now, count, urgent, top{title,id}} from the stories it holds;
// - POST /api/push/fcm/register   keeps {token, deviceId, appVersionCode}; 400 without a token;
// - GET  /files/NAME over https   the update files of a folder, with the key and certificate of
//   backend.p12 beside this file (made for apk-bucket.example and update-backend.example); the test
//   run maps those hosts to this machine (hosts) and trusts the certificate (trust.p12).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class Backend {
    public static final char[] KEY_PASSWORD = "backend".toCharArray();

    /** One news story. */
    public static final class Story {
        public final String id, title;
        public final long time;
        public final boolean urgent;

        public Story(String id, String title, long time, boolean urgent) {
            this.id = id;
            this.title = title;
            this.time = time;
            this.urgent = urgent;
        }
    }

    public final List<Story> stories = new ArrayList<>();
    /** Registered push tokens, by token. */
    public final Map<String, JSONObject> tokens = new ConcurrentHashMap<>();
    private final HttpServer api;
    private HttpsServer files;

    /** The API on 127.0.0.1:port. */
    public Backend(int port) throws IOException {
        api = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        api.createContext("/api/news/ping", this::ping);
        api.createContext("/api/push/fcm/register", this::register);
        api.start();
    }

    /** Serves the files of dir at https://HOST:port/files/NAME, HOST being one the run maps to 127.0.0.1. */
    public Backend serveFiles(int port, File dir, File keyStore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) { ks.load(in, KEY_PASSWORD); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEY_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        files = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        files.setHttpsConfigurator(new HttpsConfigurator(tls));
        files.createContext("/files/", ex -> {
            File f = new File(dir, new File(ex.getRequestURI().getPath()).getName());
            if (f.isFile()) send(ex, 200, Files.readAllBytes(f.toPath()));
            else send(ex, 404, new byte[0]);
        });
        files.start();
        return this;
    }

    public int port() { return api.getAddress().getPort(); }

    public int filesPort() { return files.getAddress().getPort(); }

    public synchronized void addStory(String id, String title, long time, boolean urgent) {
        stories.add(new Story(id, title, time, urgent));
    }

    private void ping(HttpExchange ex) throws IOException {
        long since;
        try {
            String q = ex.getRequestURI().getQuery();
            since = Long.parseLong(q == null ? "" : q.replaceFirst("^.*since=([0-9]+).*$", "$1"));
        } catch (NumberFormatException e) {
            send(ex, 400, new byte[0]);
            return;
        }
        int count = 0;
        boolean urgent = false;
        Story top = null;
        synchronized (this) {
            for (Story s : stories) {
                if (s.time <= since) continue;
                count++;
                urgent |= s.urgent;
                if (top == null || s.time > top.time) top = s;
            }
        }
        JSONObject out = new JSONObject();
        try {
            out.put("now", System.currentTimeMillis()).put("count", count).put("urgent", urgent);
            if (top != null) out.put("top", new JSONObject().put("title", top.title).put("id", top.id));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(ex, 200, out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void register(HttpExchange ex) throws IOException {
        JSONObject body;
        try (InputStream in = ex.getRequestBody()) {
            body = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            body = new JSONObject();
        }
        String token = body.optString("token", "");
        if (!"POST".equals(ex.getRequestMethod()) || token.isEmpty()) {
            send(ex, 400, new byte[0]);
            return;
        }
        tokens.put(token, body);
        send(ex, 200, "{}".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    public void stop() {
        api.stop(0);
        if (files != null) files.stop(0);
    }
}
