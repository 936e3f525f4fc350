/*
 * Stand-in for Google's servers, for trying and testing the program without network:
 *  - Google sign-in (accounts.google.com / oauth2.googleapis.com), a plain stand-in: the
 *    authorization URL redirects at once to redirect_uri with a code and the state, the token
 *    endpoint answers the authorization_code and refresh_token grants, the revoke endpoint
 *    forgets a token. Nothing is verified beyond the codes and tokens it issued itself.
 *  - The Photos Picker API (photospicker.googleapis.com/v1), a small working replacement:
 *    sessions create/get/delete, a picker page whose opening stands for the user's selection,
 *    mediaItems paging, and the media bytes behind each item's baseUrl (=d / =dv).
 *
 * Usage (from the project root):
 *   java stubs/GoogleStub.java <port|0> <mediaFolder> <email> [clientSecretPath]
 * It writes clientSecretPath (default ./client_secret.json) with an "installed" block whose
 * auth_uri/token_uri point at the stub, then prints the addresses and the JVM options to give
 * the program:
 *   -Dsyncgooglephoto.picker.baseUrl=http://127.0.0.1:<port>/v1
 *   -Dsyncgooglephoto.google.revokeUrl=http://127.0.0.1:<port>/revoke
 * URLs: GET /o/oauth2/v2/auth, POST /token, POST /revoke, POST /v1/sessions,
 * GET|DELETE /v1/sessions/{id}, GET /v1/mediaItems?sessionId=&pageSize=&pageToken=,
 * GET /picker/{sessionId} (the "selection"), GET /media/{itemId}=d|=dv (bytes).
 * The picked items are the regular, non-hidden files directly in mediaFolder, sorted by name;
 * createTime is the file's last-modified time. The client rejects videos under 32 KiB.
 * Picker and media requests need "Authorization: Bearer <access token issued here>".
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class GoogleStub {

    static String base;
    static Path mediaFolder;
    static String email;
    /** code -> requested scopes; refresh token -> scopes; access token -> its refresh token. */
    static final Map<String, String> codes = new ConcurrentHashMap<>();
    static final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    static final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    /** session id -> maxItemCount; ids of sessions whose picker page was opened. */
    static final Map<String, String> sessions = new ConcurrentHashMap<>();
    static final Set<String> picked = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: java stubs/GoogleStub.java <port|0> <mediaFolder> <email> [clientSecretPath]");
            System.exit(2);
        }
        mediaFolder = Path.of(args[1]).toAbsolutePath();
        email = args[2];
        HttpServer server = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", GoogleStub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();

        Path secret = Path.of(args.length > 3 ? args[3] : "client_secret.json").toAbsolutePath();
        Files.writeString(secret, "{\"installed\":{\"client_id\":\"stub-client.apps.googleusercontent.com\","
            + "\"client_secret\":\"stub-secret\",\"auth_uri\":\"" + base + "/o/oauth2/v2/auth\","
            + "\"token_uri\":\"" + base + "/token\",\"redirect_uris\":[\"http://localhost\"]}}\n");
        System.out.println("GoogleStub listening on " + base + " (media: " + mediaFolder + ", email: " + email + ")");
        System.out.println("client_secret.json: " + secret);
        System.out.println("JVM options: -Dsyncgooglephoto.picker.baseUrl=" + base + "/v1"
            + " -Dsyncgooglephoto.google.revokeUrl=" + base + "/revoke");
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            System.out.println(method + " " + ex.getRequestURI());
            if (path.equals("/o/oauth2/v2/auth")) {
                authorize(ex, query);
            } else if (path.equals("/token") && method.equals("POST")) {
                token(ex, parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else if (path.equals("/revoke") && method.equals("POST")) {
                String token = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("token");
                revoke(ex, token != null ? token : query.get("token"));
            } else if (path.startsWith("/picker/")) {
                String id = path.substring("/picker/".length());
                if (!sessions.containsKey(id)) {
                    send(ex, 404, "text/html; charset=utf-8", "<html><body>Session inconnue</body></html>");
                    return;
                }
                picked.add(id);
                send(ex, 200, "text/html; charset=utf-8",
                    "<html><body>Sélection enregistrée : tous les fichiers du dossier. Revenez à l'application.</body></html>");
            } else if (!authorized(ex)) {
                error(ex, 401, "UNAUTHENTICATED", "Request had invalid authentication credentials.");
            } else if (path.equals("/v1/sessions") && method.equals("POST")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Matcher m = Pattern.compile("\"maxItemCount\"\\s*:\\s*\"?(\\d+)").matcher(body);
                String id = UUID.randomUUID().toString();
                // The maxItemCount sent is only stored and echoed in the session; the listing
                // below returns every file in the folder, unlike the Google Picker, where
                // maxItemCount caps how many items the user can pick.
                sessions.put(id, m.find() ? m.group(1) : "2000");
                send(ex, 200, "application/json", session(id));
            } else if (path.startsWith("/v1/sessions/")) {
                String id = path.substring("/v1/sessions/".length());
                if (!sessions.containsKey(id)) {
                    error(ex, 404, "NOT_FOUND", "Session not found.");
                } else if (method.equals("DELETE")) {
                    sessions.remove(id);
                    picked.remove(id);
                    send(ex, 200, "application/json", "{}");
                } else {
                    send(ex, 200, "application/json", session(id));
                }
            } else if (path.equals("/v1/mediaItems")) {
                mediaItems(ex, query);
            } else if (path.startsWith("/media/")) {
                media(ex, path.substring("/media/".length()));
            } else {
                error(ex, 404, "NOT_FOUND", "No such endpoint: " + method + " " + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            error(ex, 500, "INTERNAL", String.valueOf(e.getMessage()));
        }
    }

    /** Consent is granted at once: back to redirect_uri with a fresh code and the state. */
    static void authorize(HttpExchange ex, Map<String, String> query) throws IOException {
        String code = "code-" + UUID.randomUUID();
        codes.put(code, query.getOrDefault("scope", ""));
        String location = query.get("redirect_uri") + "?code=" + enc(code)
            + (query.containsKey("state") ? "&state=" + enc(query.get("state")) : "")
            + "&scope=" + enc(query.getOrDefault("scope", ""));
        ex.getResponseHeaders().set("Location", location);
        send(ex, 302, "text/plain", "");
    }

    static void token(HttpExchange ex, Map<String, String> form) throws IOException {
        String grant = form.getOrDefault("grant_type", "");
        String refresh;
        String scope;
        if (grant.equals("authorization_code") && form.get("code") != null && codes.containsKey(form.get("code"))) {
            scope = codes.remove(form.get("code"));
            refresh = "refresh-" + UUID.randomUUID();
            refreshTokens.put(refresh, scope);
        } else if (grant.equals("refresh_token") && form.get("refresh_token") != null
            && refreshTokens.containsKey(form.get("refresh_token"))) {
            refresh = form.get("refresh_token");
            scope = refreshTokens.get(refresh);
        } else {
            send(ex, 400, "application/json",
                "{\"error\":\"invalid_grant\",\"error_description\":\"Token has been expired or revoked.\"}");
            return;
        }
        String access = "access-" + UUID.randomUUID();
        accessTokens.put(access, refresh);
        // expires_in says 3599 s, but these access tokens never expire here; they stay valid until
        // revoked, unlike Google's, which stop working after about an hour.
        send(ex, 200, "application/json", "{\"access_token\":\"" + access + "\",\"expires_in\":3599,"
            + "\"refresh_token\":\"" + refresh + "\",\"scope\":\"" + scope + "\",\"token_type\":\"Bearer\","
            + "\"id_token\":\"" + idToken() + "\"}");
    }

    /** Revoking a refresh token also ends the access tokens issued from it. */
    static void revoke(HttpExchange ex, String token) throws IOException {
        if (token != null && refreshTokens.remove(token) != null) {
            accessTokens.values().removeIf(token::equals);
        } else if (token == null || accessTokens.remove(token) == null) {
            send(ex, 400, "application/json",
                "{\"error\":\"invalid_token\",\"error_description\":\"Token expired or revoked\"}");
            return;
        }
        send(ex, 200, "application/json", "{}");
    }

    /** Unsigned JWT shape: base64url(header).base64url(payload).signature. */
    static String idToken() {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        long now = Instant.now().getEpochSecond();
        String payload = "{\"iss\":\"" + base + "\",\"aud\":\"stub-client.apps.googleusercontent.com\","
            + "\"sub\":\"" + Math.abs(email.hashCode()) + "\",\"email\":\"" + email + "\",\"email_verified\":true,"
            + "\"iat\":" + now + ",\"exp\":" + (now + 3599) + "}";
        return b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
            + b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "."
            + b64.encodeToString("stub-signature".getBytes(StandardCharsets.UTF_8));
    }

    static boolean authorized(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") && accessTokens.containsKey(header.substring(7));
    }

    static String session(String id) {
        return "{\"id\":\"" + id + "\",\"pickerUri\":\"" + base + "/picker/" + id + "\","
            + "\"pollingConfig\":{\"pollInterval\":\"1s\",\"timeoutIn\":\"1800s\"},"
            + "\"expireTime\":\"" + Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS) + "\","
            + "\"pickingConfig\":{\"maxItemCount\":\"" + sessions.get(id) + "\"},"
            + "\"mediaItemsSet\":" + picked.contains(id) + "}";
    }

    static void mediaItems(HttpExchange ex, Map<String, String> query) throws IOException {
        String id = query.getOrDefault("sessionId", "");
        if (!sessions.containsKey(id)) {
            error(ex, 404, "NOT_FOUND", "Session not found.");
            return;
        }
        if (!picked.contains(id)) {
            error(ex, 400, "FAILED_PRECONDITION", "The user has not picked any items yet.");
            return;
        }
        List<Path> files = files();
        int pageSize = Math.max(1, Integer.parseInt(query.getOrDefault("pageSize", "25")));
        // The page token is the plain index of the next file, and one that is not a number throws,
        // so handle answers 500; Google's page tokens are opaque strings.
        int from = Integer.parseInt(query.getOrDefault("pageToken", "0"));
        int to = Math.min(files.size(), from + pageSize);
        List<String> items = new ArrayList<>();
        for (Path file : files.subList(Math.min(from, to), to)) {
            String itemId = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(file.getFileName().toString().getBytes(StandardCharsets.UTF_8));
            String mime = mimeType(file);
            items.add("{\"id\":\"" + itemId + "\",\"createTime\":\""
                + Files.getLastModifiedTime(file).toInstant().truncatedTo(ChronoUnit.SECONDS) + "\","
                + "\"type\":\"" + (mime.startsWith("video/") ? "VIDEO" : "PHOTO") + "\","
                + "\"mediaFile\":{\"baseUrl\":\"" + base + "/media/" + itemId + "\",\"mimeType\":\"" + mime + "\","
                + "\"filename\":\"" + file.getFileName().toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"}}");
        }
        send(ex, 200, "application/json", "{\"mediaItems\":[" + String.join(",", items) + "]"
            + (to < files.size() ? ",\"nextPageToken\":\"" + to + "\"" : "") + "}");
    }

    /** Serves the bytes for {itemId}=d (photos) or {itemId}=dv (videos); other suffixes are refused. */
    static void media(HttpExchange ex, String rest) throws IOException {
        int eq = rest.indexOf('=');
        String suffix = eq < 0 ? "" : rest.substring(eq);
        Path file = null;
        if (suffix.equals("=d") || suffix.equals("=dv")) {
            String name = new String(Base64.getUrlDecoder().decode(rest.substring(0, eq)), StandardCharsets.UTF_8);
            file = files().stream().filter(f -> f.getFileName().toString().equals(name)).findFirst().orElse(null);
        }
        if (file == null) {
            error(ex, 404, "NOT_FOUND", "Media not found: " + rest);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", mimeType(file));
        ex.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    static List<Path> files() throws IOException {
        try (Stream<Path> stream = Files.list(mediaFolder)) {
            return stream.filter(Files::isRegularFile)
                .filter(f -> !f.getFileName().toString().startsWith("."))
                .sorted().toList();
        }
    }

    static String mimeType(Path file) throws IOException {
        String name = file.getFileName().toString().toLowerCase();
        String ext = name.substring(name.lastIndexOf('.') + 1);
        Map<String, String> known = Map.of("jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png",
            "gif", "image/gif", "heic", "image/heic", "webp", "image/webp", "mp4", "video/mp4",
            "mov", "video/quicktime", "3gp", "video/3gpp", "mkv", "video/x-matroska");
        String probed = Files.probeContentType(file);
        return known.getOrDefault(ext, probed != null ? probed : "application/octet-stream");
    }

    static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        send(ex, status, "application/json", "{\"error\":{\"code\":" + status + ",\"message\":\""
            + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"status\":\"" + code + "\"}}");
    }

    static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return values;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
