/*
 * Every exchange goes through handle. It first records the request line, then merges POST form
 * fields over query fields and finds the user from the PHPSESSID cookie, all before any status
 * override, so forced failures are still logged. Sessions, tokens, notifications, overrides and
 * the request log are concurrent collections shared between requests and the caller's methods such
 * as startSession, addNotification and tokenOf. get_notifications.php returns only entries whose
 * created time in milliseconds is later than since. The listed pages render through html and show
 * the user's name when signed in.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the school portal web server, which is outside the project: a small HTTPS server on
 * localhost with its state in memory. It serves the pages and endpoints the app calls: login.php
 * (form; a POST with email and password starts a session), the listed portal pages, notification.php,
 * view_pdf.php, logout.php, get_notifications.php, save_fcm_token.php and get_app_version.php.
 * The run or test that starts it may add notifications for a user and read what the app sent.
 */
public final class PortalServer {
    private static final String[] PAGES = {
            "dashboard.php", "exams.php", "materials.php", "video_tutorials.php", "profile.php",
            "index.php", "home.php", "courses.php", "assignments.php", "register.php",
            "forgot_password.php", "notification.php", "view_pdf.php"
    };

    private final HttpsServer server;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();   // session id -> user
    private final Map<String, String> tokens = new ConcurrentHashMap<>();     // user -> FCM token
    private final Map<String, List<Map<String, Object>>> notifications = new ConcurrentHashMap<>();
    private final Map<String, Integer> statusOverrides = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile String appVersion = "1.0";

    /** Serves HTTPS on the port with the key in a PKCS12 keystore. */
    public PortalServer(int port, String keystore, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    // ── State the run or test sets and reads ────────────────────────────────

    /** Starts a session for the user, as a login does, and returns its Cookie header value. */
    public String startSession(String user) {
        String id = UUID.randomUUID().toString();
        sessions.put(id, user);
        return "PHPSESSID=" + id;
    }

    public void addNotification(String user, String title, String message, boolean important, String type) {
        Map<String, Object> n = new HashMap<>();
        n.put("title", title);
        n.put("message", message);
        n.put("is_important", important);
        n.put("notification_type", type);
        n.put("created", System.currentTimeMillis());
        notifications.computeIfAbsent(user, u -> new CopyOnWriteArrayList<>()).add(n);
    }

    public String tokenOf(String user) {
        return tokens.get(user);
    }

    /** The request lines received so far, such as "GET /dashboard.php" or "GET /get_notifications.php?since=0". */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** Makes the endpoint answer with this HTTP status (an outage, a refusal) until cleared with 0. */
    public void setStatus(String path, int status) {
        if (status == 0) statusOverrides.remove(path);
        else statusOverrides.put(path, status);
    }

    public void setAppVersion(String version) {
        appVersion = version;
    }

    // ── HTTP ────────────────────────────────────────────────────────────────

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        requests.add(ex.getRequestMethod() + " " + path + (query != null ? "?" + query : ""));
        Map<String, String> params = parse(query);
        if ("POST".equals(ex.getRequestMethod())) {
            params.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        String user = sessionUser(ex);
        String page = path.startsWith("/") ? path.substring(1) : path;

        Integer forced = statusOverrides.get(path);
        if (forced != null) {
            send(ex, forced, "application/json", "{\"success\":false,\"message\":\"HTTP " + forced + "\"}");
            return;
        }
        switch (page) {
            case "login.php":
                String email = params.get("email"), password = params.get("password");
                if ("POST".equals(ex.getRequestMethod()) && email != null && !email.isEmpty()
                        && password != null && !password.isEmpty()) {
                    ex.getResponseHeaders().add("Set-Cookie", startSession(email) + "; Path=/");
                    redirect(ex, "dashboard.php");
                } else {
                    send(ex, 200, "text/html", html("Login",
                            "<form id='loginForm' method='post' action='login.php'>"
                                    + "<input type='email' id='email' name='email'>"
                                    + "<input type='password' id='password' name='password'>"
                                    + "<button type='submit'>Log in</button></form>"));
                }
                return;
            case "logout.php":
                String id = sessionId(ex);
                if (id != null) sessions.remove(id);
                redirect(ex, "login.php");
                return;
            case "get_notifications.php":
                if (user == null) {
                    send(ex, 401, "application/json", "{\"success\":false,\"message\":\"Not logged in\"}");
                    return;
                }
                long since = Long.parseLong(params.getOrDefault("since", "0"));
                StringBuilder list = new StringBuilder();
                for (Map<String, Object> n : notifications.getOrDefault(user, List.of())) {
                    if ((Long) n.get("created") <= since) continue;
                    if (list.length() > 0) list.append(',');
                    list.append("{\"title\":").append(json((String) n.get("title")))
                            .append(",\"message\":").append(json((String) n.get("message")))
                            .append(",\"is_important\":").append(n.get("is_important"))
                            .append(",\"notification_type\":").append(json((String) n.get("notification_type")))
                            .append('}');
                }
                send(ex, 200, "application/json", "{\"success\":true,\"notifications\":[" + list + "]}");
                return;
            case "save_fcm_token.php":
                String token = params.get("fcm_token");
                if (user == null || token == null || token.isEmpty()) {
                    send(ex, 401, "application/json", "{\"success\":false}");
                    return;
                }
                tokens.put(user, token);
                send(ex, 200, "application/json", "{\"success\":true}");
                return;
            case "get_app_version.php":
                send(ex, 200, "application/json", "{\"success\":true,\"version\":" + json(appVersion) + "}");
                return;
            default:
                for (String p : PAGES) {
                    if (p.equals(page)) {
                        String title = page.replace(".php", "").replace('_', ' ');
                        String body = "<h1>" + title + "</h1>"
                                + (user != null ? "<p>Signed in as " + user + "</p><a href='logout.php'>Logout</a>" : "")
                                + (params.containsKey("id") ? "<p>Document " + params.get("id") + "</p>" : "");
                        send(ex, 200, "text/html", html(title, body));
                        return;
                    }
                }
                send(ex, 404, "text/html", html("Not found", "<h1>Page not found</h1>"));
        }
    }

    private String sessionId(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie == null) return null;
        for (String part : cookie.split(";")) {
            String p = part.trim();
            if (p.startsWith("PHPSESSID=")) return p.substring("PHPSESSID=".length());
        }
        return null;
    }

    private String sessionUser(HttpExchange ex) {
        String id = sessionId(ex);
        return id != null ? sessions.get(id) : null;
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> m = new HashMap<>();
        if (form == null || form.isEmpty()) return m;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** A whole page, padded past the app's 500-byte minimum for a cacheable page. */
    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + title + "</title>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<style>body{font-family:sans-serif;margin:0;padding:16px;background:#f8fafc;color:#0f172a}"
                + "h1{font-size:22px}input,button{display:block;margin:8px 0;padding:10px;width:100%}</style>"
                + "</head><body><nav><a href='dashboard.php'>Dashboard</a> <a href='exams.php'>Exams</a> "
                + "<a href='materials.php'>Materials</a> <a href='profile.php'>Profile</a></nav>"
                + body + "<footer>School portal</footer></body></html>";
    }

    private static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void redirect(HttpExchange ex, String page) throws IOException {
        ex.getResponseHeaders().add("Location", "/" + page);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
