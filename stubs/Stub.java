/*
 * Stand-in for the vendor's backend (not the real server): one small HTTPS server on
 * 127.0.0.1:443 that answers the calls of the Android manager app. The JVM hosts file
 * stubs/hosts points the app's host names here. State lives in memory, seeded from the data files
 * in stubs/data/; every reply is computed from that state and the request.
 *
 * Run: java -cp target/stub-classes:target/stub-lib/* Stub <keystore.p12> <stubs/data> [parent pid [address]]
 * With a parent pid the server stops when that process ends; the address defaults to 127.0.0.1.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Stub {
    /** One request as the handlers see it. */
    static final class Request {
        String method, host, path;
        Map<String, String> query = new HashMap<>();
        Map<String, List<String>> headers;
        byte[] body;
        /** The signed-in account of the PHPSESSID cookie, or null. */
        JSONObject account;
        String session;

        String text() { return new String(body, StandardCharsets.UTF_8); }
        JSONObject json() { return new JSONObject(text()); }
        String header(String name) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name)) return entry.getValue().get(0);
            }
            return null;
        }
        int accountId() { return account.getInt("id"); }
    }

    /** A reply: status, content type, bytes and extra headers. */
    static final class Reply {
        final int status; final String type; final byte[] bytes;
        final Map<String, String> headers = new LinkedHashMap<>();
        Reply(int status, String type, byte[] bytes) { this.status = status; this.type = type; this.bytes = bytes; }
        Reply header(String name, String value) { headers.put(name, value); return this; }
    }

    interface Handler { Reply handle(Request request) throws Exception; }

    /** Pages by path ("/auth_session.php"). */
    static final Map<String, Handler> PAGES = new HashMap<>();
    /** Actions of api/manager_workspace.php and api/manager_print.php; the reply gets success and csrf_token. */
    static final Map<String, Handler> ACTIONS = new HashMap<>();
    /** Session id → account id, and the CSRF token of each session. */
    static final Map<String, Integer> SESSIONS = new HashMap<>();
    static final Map<String, String> CSRF = new HashMap<>();
    static final Map<String, Integer> IDS = new HashMap<>();
    static final SecureRandom RANDOM = new SecureRandom();
    static Path dataDir;

    public static void main(String[] args) throws Exception {
        dataDir = Path.of(args[1]);
        Auth.register();
        Workspace.register();
        Displays.register();
        Media.register();
        Print.register();
        MenuImport.register();
        Address.register();
        Updates.register();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) { keys.load(in, "changeit".toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(args.length > 3 ? args[3] : "127.0.0.1", 443), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", Stub::serve);
        server.start();
        System.out.println("stub: listening on " + server.getAddress());
        if (args.length > 2) {
            ProcessHandle.of(Long.parseLong(args[2])).ifPresent(parent -> parent.onExit().thenRun(() -> System.exit(0)));
        }
    }

    /** Reads a seed file of stubs/data/. */
    static JSONObject seed(String name) {
        try {
            return new JSONObject(Files.readString(dataDir.resolve(name), StandardCharsets.UTF_8));
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** A new id of that kind, above every seeded one. */
    static synchronized int nextId(String kind, int above) {
        int next = Math.max(IDS.getOrDefault(kind, 0), above) + 1;
        IDS.put(kind, next);
        return next;
    }

    static String hex(int bytes) {
        byte[] raw = new byte[bytes];
        RANDOM.nextBytes(raw);
        StringBuilder out = new StringBuilder();
        for (byte b : raw) out.append(String.format("%02x", b));
        return out.toString();
    }

    static Reply json(int status, JSONObject body) {
        return new Reply(status, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Reply ok(JSONObject body) { return json(200, body.put("success", true)); }

    static Reply fail(int status, String message) {
        return json(status, new JSONObject().put("success", false).put("message", message));
    }

    static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text == null || text.isEmpty()) return values;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    /** The first element of a JSON array whose key has that value, or null. */
    static JSONObject find(JSONArray rows, String key, Object value) {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (String.valueOf(row.opt(key)).equals(String.valueOf(value))) return row;
        }
        return null;
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            request.path = exchange.getRequestURI().getRawPath();
            request.query = form(exchange.getRequestURI().getRawQuery());
            request.headers = exchange.getRequestHeaders();
            request.body = read(exchange.getRequestBody());
            synchronized (Stub.class) {
                request.session = sessionCookie(request.header("Cookie"));
                Integer accountId = request.session == null ? null : SESSIONS.get(request.session);
                request.account = accountId == null ? null : Auth.account(accountId);
                reply = route(request);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            reply = fail(500, "Interner Fehler des Stand-in-Servers.");
        }
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.bytes.length == 0 ? -1 : reply.bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(reply.bytes); }
    }

    private static Reply route(Request request) throws Exception {
        boolean api = request.path.equals("/api/manager_workspace.php") || request.path.equals("/api/manager_print.php");
        Handler page = PAGES.get(request.path);
        if (page == null && request.host.equals("tile.openstreetmap.org")) page = PAGES.get("tiles");
        if (page == null && request.path.startsWith("/media/")) page = PAGES.get("/media/");
        if (page != null) return page.handle(request);
        if (!api) return fail(404, "Unbekannte Anfrage.");
        if (request.account == null) return fail(401, "Bitte erneut anmelden.");
        Handler action = ACTIONS.get(request.query.get("action"));
        if (action == null) return fail(404, "Unbekannte Anfrage.");
        String token = CSRF.get(request.session);
        if (!request.method.equals("GET") && !token.equals(request.header("X-WeMenu-CSRF"))) {
            return fail(403, "Sicherheitsprüfung fehlgeschlagen. Bitte die Ansicht neu laden.");
        }
        Reply reply = action.handle(request);
        if (reply.status == 200 && reply.type.startsWith("application/json")) {
            JSONObject body = new JSONObject(new String(reply.bytes, StandardCharsets.UTF_8));
            if (body.optBoolean("success")) return json(200, body.put("csrf_token", token));
        }
        return reply;
    }

    private static String sessionCookie(String header) {
        if (header == null) return null;
        for (String part : header.split(";")) {
            if (part.trim().startsWith("PHPSESSID=")) return part.trim().substring(10);
        }
        return null;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
