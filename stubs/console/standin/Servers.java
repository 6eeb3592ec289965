/*
 * Stands in for the game's servers on this machine: the game server (deposit, promotion, point),
 * the invite server, the ad-id log, the APK download host and the date check on www.google.com.
 * stubs/hosts points their names at 127.0.0.1; the HTTPS side uses the key store of -Dstubs.keystore.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Servers {
    /** Invites that count towards a user's reward, as the invite server reports in reward_limit. */
    public static final int INVITE_REWARD_LIMIT = 10;

    /** Each form posted to the ad-id log, in order. */
    public static final List<Map<String, String>> adidPosts =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());

    /** Each form posted to the game server, in order, with the request path under the key "path". */
    public static final List<Map<String, String>> gamePosts =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());

    /** While true the game server is in maintenance: it answers each post with status 900. */
    public static volatile boolean gameMaintenance;

    /** Hosts whose server is down: they answer 503 Service Unavailable to every request. */
    public static final Set<String> down = Collections.synchronizedSet(new HashSet<String>());

    private static final Map<String, Integer> inviteCounts = new HashMap<>();
    private static final Map<String, File> apkFiles = new HashMap<>();
    private static boolean started;

    private Servers() {
    }

    /** Starts both servers once per JVM: HTTP on 127.0.0.1:80, HTTPS on 127.0.0.1:443. */
    public static synchronized void start() throws IOException {
        if (started) {
            return;
        }
        ExecutorService workers = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in server");
            t.setDaemon(true);
            return t;
        });
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", Servers::handle);
        http.setExecutor(workers);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        https.createContext("/", Servers::handle);
        https.setExecutor(workers);
        http.start();
        https.start();
        started = true;
    }

    /** A user accepted an invite of userKey: the invite server's reward_count for them grows by one. */
    public static void inviteAccepted(String userKey) {
        synchronized (inviteCounts) {
            int count = inviteCounts.getOrDefault(userKey, 0);
            if (count < INVITE_REWARD_LIMIT) {
                inviteCounts.put(userKey, count + 1);
            }
        }
    }

    /** Serves file at http(s)://apk.example/name. */
    public static void serveApk(String name, File file) {
        synchronized (apkFiles) {
            apkFiles.put(name, file);
        }
    }

    private static SSLContext serverContext() throws IOException {
        String path = System.getProperty("stubs.keystore");
        if (path == null) {
            throw new IOException("no -Dstubs.keystore: the HTTPS stand-in needs its key store");
        }
        char[] password = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(path)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("key store " + path + ": " + e, e);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            String path = exchange.getRequestURI().getPath();
            boolean post = exchange.getRequestMethod().equals("POST");
            Map<String, String> form = post ? readForm(exchange) : new LinkedHashMap<String, String>();

            if (down.contains(host)) {
                reply(exchange, 503, "text/plain", "Service Unavailable");
            } else if (host.equals("www.google.com") && path.equals("/")) {
                reply(exchange, 200, "text/html", "<html><body>date check</body></html>");
            } else if (host.equals("game-api.example") && post && (path.equals("/payment/deposit_ack")
                    || path.equals("/payment/promotion") || path.equals("/payment/point"))) {
                Map<String, String> record = new LinkedHashMap<>(form);
                record.put("path", path);
                gamePosts.add(record);
                int status = gameMaintenance ? 900 : isPurchase(form.get("signedData")) ? 100 : 101;
                reply(exchange, 200, "application/json", "{\"result\":{\"status\":" + status + "}}");
            } else if (host.equals("invite-api.example") && post && path.equals("/Invite/status")) {
                inviteStatus(exchange, form.get("user_key"));
            } else if (host.equals("invite-api.example") && post && path.equals("/Invite/accept")
                    && form.get("user_key") != null) {
                inviteAccepted(form.get("user_key"));
                inviteStatus(exchange, form.get("user_key"));
            } else if (host.equals("ad-api-log.example") && post && path.equals("/advt/newadid")) {
                adidPosts.add(form);
                System.out.println("Servers ad-id log " + form);
                reply(exchange, 200, "text/plain", "OK");
            } else if (host.equals("apk.example") && exchange.getRequestMethod().equals("GET")) {
                File file;
                synchronized (apkFiles) {
                    file = apkFiles.get(path.substring(1));
                }
                if (file == null || !file.isFile()) {
                    reply(exchange, 404, "text/plain", "Not Found");
                } else {
                    exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                    exchange.sendResponseHeaders(200, file.length());
                    try (OutputStream out = exchange.getResponseBody()) {
                        Files.copy(file.toPath(), out);
                    }
                }
            } else {
                reply(exchange, 404, "text/plain", "Not Found");
            }
        } finally {
            exchange.close();
        }
    }

    private static void inviteStatus(HttpExchange exchange, String userKey) throws IOException {
        if (userKey == null) {
            reply(exchange, 404, "text/plain", "Not Found");
            return;
        }
        int count;
        synchronized (inviteCounts) {
            count = inviteCounts.getOrDefault(userKey, 0);
        }
        reply(exchange, 200, "application/json", "{\"status\":true,\"reward_count\":" + count
                + ",\"reward_limit\":" + INVITE_REWARD_LIMIT + ",\"message\":\"\"}");
    }

    /** A purchase the server can read: a JSON object with orderId, productId and purchaseToken. */
    private static boolean isPurchase(String signedData) {
        if (signedData == null) {
            return false;
        }
        try {
            JsonElement parsed = JsonParser.parseString(signedData);
            if (!parsed.isJsonObject()) {
                return false;
            }
            JsonObject purchase = parsed.getAsJsonObject();
            for (String key : new String[] {"orderId", "productId", "purchaseToken"}) {
                JsonElement value = purchase.get(key);
                if (value == null || !value.isJsonPrimitive() || value.getAsString().isEmpty()) {
                    return false;
                }
            }
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
