/*
 * Stand-in for the app's servers: one HTTPS program on 127.0.0.1:443 that the JVM reaches through
 * the hosts file (stubs/hosts) and trust store (stubs/prepare.sh) given in surefire's argLine.
 * translation-app.example streams, per identity, the LIVE events that a tester posts to
 * /test/live, /test/events and /test/end; app.example resolves share links from their path;
 * huggingface.co and voices.example serve the placeholder voice files that stubs/voices.py made,
 * which a tester can corrupt (/test/corrupt) or slow down (/test/slow); accounts.example answers
 * the /v1/ account API, with app.example's /auth/native/start page standing in for the Google
 * sign-in. Billing is not rebuilt: every account is unpaid unless code among the tests adds its
 * id to PAID.
 */
package de.velnolin.translationtest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StubServer {
    private static final String END = "\u0000end";
    private static final Set<String> LIVE = ConcurrentHashMap.newKeySet();
    private static final Map<String, LinkedBlockingQueue<String>> EVENTS = new ConcurrentHashMap<>();
    private static final Set<String> CORRUPT = ConcurrentHashMap.newKeySet();
    private static volatile long slowMillis;
    /** Paid users; only the tests write here. */
    static final Set<String> PAID = ConcurrentHashMap.newKeySet();
    private static final Map<String, JSONObject> LOGINS = new ConcurrentHashMap<>();
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    private static HttpsServer server;

    private StubServer() {}

    /** Starts the server once per JVM; a port already bound by this JVM's earlier start is kept. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream("target/stub-keys/server.p12")) { keys.load(input, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException running) {
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.setExecutor(Executors.newCachedThreadPool(runnable -> { Thread thread = new Thread(runnable, "stub-server"); thread.setDaemon(true); return thread; }));
        server.createContext("/api/events", StubServer::events);
        server.createContext("/api/resolve", StubServer::resolve);
        server.createContext("/test/", StubServer::tester);
        server.createContext("/supertone-oss-archive/supertonic-3/resolve/", exchange -> file(exchange, "target/voices/supertonic/"));
        server.createContext("/models/", exchange -> file(exchange, "target/voices/piper/"));
        server.createContext("/v1/", StubServer::accounts);
        server.createContext("/auth/native/start", StubServer::signIn);
        server.start();
    }

    // ---- the tester's side, over HTTPS like every other client ----

    public static void live(String identity) throws IOException { post("/test/live", identity, ""); }

    public static void event(String identity, JSONObject event) throws IOException { post("/test/events", identity, event.toString()); }

    public static void end(String identity) throws IOException { post("/test/end", identity, ""); }

    private static void post(String path, String identity, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://translation-app.example" + path + (path.contains("?") ? "&" : "?") + "identity="
                + URLEncoder.encode(identity, "UTF-8")).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream output = connection.getOutputStream()) { output.write(body.getBytes(StandardCharsets.UTF_8)); }
        if (connection.getResponseCode() != 200) throw new IOException("stub refused " + path);
        connection.disconnect();
    }

    private static void tester(HttpExchange exchange) throws IOException {
        String identity = query(exchange).getOrDefault("identity", "");
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        LinkedBlockingQueue<String> queue = EVENTS.computeIfAbsent(identity, ignored -> new LinkedBlockingQueue<>());
        if (path.equals("/test/corrupt")) CORRUPT.add(query(exchange).getOrDefault("name", ""));
        else if (path.equals("/test/slow")) slowMillis = Long.parseLong(query(exchange).getOrDefault("ms", "0"));
        else if (path.equals("/test/reset")) { CORRUPT.clear(); slowMillis = 0; }
        else if (path.equals("/test/live")) LIVE.add(identity);
        else if (path.equals("/test/end")) queue.add(END);
        else if (path.equals("/test/events")) {
            for (String line : body.split("\n")) if (!line.isBlank()) queue.add(CarStore.parse(line).toString());
        } else { reply(exchange, 404, "{}"); return; }
        reply(exchange, 200, "{}");
    }

    /** Tester's switches for the model files: a corrupted name, a delay per 256 bytes. */
    public static void models(String corrupt, long slow) throws IOException {
        post("/test/reset", "", "");
        if (corrupt != null) post("/test/corrupt?name=" + URLEncoder.encode(corrupt, "UTF-8"), "", "");
        if (slow > 0) post("/test/slow?ms=" + slow, "", "");
    }

    // ---- huggingface.co and voices.example: model files from a folder ----

    private static void file(HttpExchange exchange, String folder) throws IOException {
        String name = exchange.getRequestURI().getPath().replaceFirst(".*/", "");
        java.io.File file = new java.io.File(folder, name);
        if (!file.isFile()) { reply(exchange, 404, "{}"); return; }
        byte[] data = java.nio.file.Files.readAllBytes(file.toPath());
        if (CORRUPT.contains(name)) data[data.length / 2] ^= 1;
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream output = exchange.getResponseBody()) {
            for (int offset = 0; offset < data.length; offset += 256) {
                output.write(data, offset, Math.min(256, data.length - offset));
                output.flush();
                if (slowMillis > 0) try { Thread.sleep(slowMillis); } catch (InterruptedException stop) { return; }
            }
        } catch (IOException closed) {
            // The client cancelled.
        }
    }

    // ---- accounts.example: the account API; app.example: the browser sign-in page ----

    private static final String PROTOCOL = "example-native-pkce-v1", APP = "YOUR_APP_ID";

    private static JSONObject envelope() {
        JSONObject value = new JSONObject();
        CarStore.put(value, "protocol", PROTOCOL);
        CarStore.put(value, "environment", "stripe-test");
        CarStore.put(value, "appId", APP);
        return value;
    }

    private static String random() {
        byte[] bytes = new byte[32];
        new java.security.SecureRandom().nextBytes(bytes);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static void accounts(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JSONObject body = CarStore.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String bearer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
        String user = TOKENS.get(bearer);
        long now = System.currentTimeMillis();
        JSONObject reply = new JSONObject();
        switch (path) {
            case "/v1/status": {
                JSONObject nativeAuth = new JSONObject(), configured = new JSONObject();
                CarStore.put(nativeAuth, "protocol", PROTOCOL);
                CarStore.put(nativeAuth, "available", true);
                CarStore.put(nativeAuth, "appIds", new org.json.JSONArray().put(APP));
                for (String key : new String[] {"googleWeb", "stripe", "webhooks", "billingPortal"}) CarStore.put(configured, key, true);
                CarStore.put(reply, "environment", "stripe-test");
                CarStore.put(reply, "baseUrl", "https://app.example");
                CarStore.put(reply, "nativeAuth", nativeAuth);
                CarStore.put(reply, "configured", configured);
                break;
            }
            case "/v1/auth/native/begin": {
                String id = random();
                JSONObject login = new JSONObject();
                CarStore.put(login, "challenge", body.optString("codeChallenge"));
                CarStore.put(login, "ticket", random());
                LOGINS.put(id, login);
                reply = envelope();
                CarStore.put(reply, "transactionId", id);
                CarStore.put(reply, "authorizationUrl", "https://app.example/auth/native/start?transactionId=" + id + "&ticket=" + login.optString("ticket"));
                CarStore.put(reply, "expiresAt", now + 5 * 60_000L);
                break;
            }
            case "/v1/auth/native/redeem": case "/v1/auth/native/cancel": {
                JSONObject login = LOGINS.get(body.optString("transactionId"));
                String challenge = "";
                try {
                    challenge = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(java.security.MessageDigest.getInstance("SHA-256")
                            .digest(body.optString("verifier").getBytes(StandardCharsets.US_ASCII)));
                } catch (java.security.NoSuchAlgorithmException impossible) { }
                if (login == null || !challenge.equals(login.optString("challenge"))) { reply(exchange, 400, "{\"error\":\"invalid-transaction\"}"); return; }
                reply = envelope();
                if (path.endsWith("cancel")) { LOGINS.remove(body.optString("transactionId")); break; }
                if (!login.has("user")) { CarStore.put(reply, "status", "pending"); break; }
                LOGINS.remove(body.optString("transactionId"));
                String token = random();
                TOKENS.put(token, login.optString("user"));
                JSONObject account = new JSONObject();
                CarStore.put(account, "id", login.optString("user"));
                CarStore.put(account, "email", login.optString("user") + "@accounts.example");
                CarStore.put(reply, "status", "complete");
                CarStore.put(reply, "token", token);
                CarStore.put(reply, "expiresAt", now + 60 * 60_000L);
                CarStore.put(reply, "user", account);
                break;
            }
            case "/v1/auth/logout": TOKENS.remove(bearer); break;
            case "/v1/me/entitlements": case "/v1/billing/reconcile": {
                if (user == null) { reply(exchange, 401, "{}"); return; }
                JSONObject account = new JSONObject();
                CarStore.put(account, "id", user);
                org.json.JSONArray rights = new org.json.JSONArray();
                if (PAID.contains(user)) {
                    JSONObject right = new JSONObject();
                    CarStore.put(right, "key", "velnolin.translation");
                    CarStore.put(right, "productId", "translation");
                    CarStore.put(right, "appId", "velnolin-translation");
                    CarStore.put(right, "source", "stripe-test");
                    CarStore.put(right, "subscriptionId", "sub_test_" + user);
                    CarStore.put(right, "active", true);
                    CarStore.put(right, "validUntil", now + 30L * 24 * 60 * 60_000L);
                    rights.put(right);
                }
                CarStore.put(reply, "environment", "stripe-test");
                CarStore.put(reply, "appId", "velnolin-translation");
                CarStore.put(reply, "status", "verified");
                CarStore.put(reply, "user", account);
                CarStore.put(reply, "serverTime", now);
                CarStore.put(reply, "entitlements", rights);
                break;
            }
            case "/v1/billing/cancel": case "/v1/billing/portal": {
                if (user == null) { reply(exchange, 401, "{}"); return; }
                CarStore.put(reply, "environment", "stripe-test");
                if (path.endsWith("portal")) CarStore.put(reply, "url", "https://billing.stripe.com/p/session/test_" + random());
                break;
            }
            default: reply(exchange, 404, "{}"); return;
        }
        reply(exchange, 200, reply.toString());
    }

    /** Stands in for the Google sign-in in the browser: visiting the page signs in a test user. */
    private static void signIn(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        JSONObject login = LOGINS.get(query.getOrDefault("transactionId", ""));
        if (login == null || !login.optString("ticket").equals(query.get("ticket"))) { reply(exchange, 404, "{}"); return; }
        CarStore.put(login, "user", "tester-" + query.get("transactionId").substring(0, 8).toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9]", "x"));
        byte[] page = "<!doctype html><p>Angemeldet. Zur App zurückkehren.</p>".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(page); }
    }

    // ---- translation-app.example: the LIVE event stream ----

    private static void events(HttpExchange exchange) throws IOException {
        String identity = query(exchange).getOrDefault("identity", "");
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream output = exchange.getResponseBody()) {
            if (!LIVE.contains(identity)) {
                line(output, "{\"kind\":\"status\",\"status\":{\"mode\":\"error\",\"error\":\"@" + identity + " is not LIVE.\"}}");
                return;
            }
            line(output, "{\"kind\":\"status\",\"status\":{\"mode\":\"live\"}}");
            LinkedBlockingQueue<String> queue = EVENTS.computeIfAbsent(identity, ignored -> new LinkedBlockingQueue<>());
            while (true) {
                String next = queue.poll(15, TimeUnit.SECONDS);
                if (next == null) { output.write(": keep-alive\n\n".getBytes(StandardCharsets.UTF_8)); output.flush(); continue; }
                if (next.equals(END)) return;
                JSONObject event = new JSONObject();
                CarStore.put(event, "kind", "event");
                CarStore.put(event, "event", CarStore.parse(next));
                line(output, event.toString());
            }
        } catch (InterruptedException | IOException closed) {
            // The client went away.
        }
    }

    // ---- app.example: share links resolve to the account in their path ----

    private static void resolve(HttpExchange exchange) throws IOException {
        String url = query(exchange).getOrDefault("url", "");
        Matcher account = Pattern.compile("/@([A-Za-z0-9._]{2,24})(?:/|$)").matcher(url.isEmpty() ? "" : URI.create(url).getPath());
        if (!account.find()) { reply(exchange, 404, "{\"error\":\"No LIVE account in this link\"}"); return; }
        JSONObject found = new JSONObject();
        CarStore.put(found, "identity", account.group(1));
        reply(exchange, 200, found.toString());
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static void line(OutputStream output, String json) throws IOException {
        output.write(("data: " + json + "\n\n").getBytes(StandardCharsets.UTF_8));
        output.flush();
    }
}
