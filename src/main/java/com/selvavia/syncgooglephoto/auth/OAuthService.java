/*
 * Carries out Google's OAuth flow for a desktop app and keeps tokens fresh. authorize starts a
 * local HTTP server on a free loopback port, opens the consent page, and waits up to five minutes
 * for the redirect. It then checks the state value and trades the code and PKCE verifier for
 * tokens, which become an AccountRecord. authorize and refreshAccessToken both go through
 * postToken, which relies on post and errorText; revokeToken calls post directly. Each instance
 * shares one HttpClient, ObjectMapper and SecureRandom across calls and keeps no other state
 * between them.
 */
package com.selvavia.syncgooglephoto.auth;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.awt.Desktop;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Google OAuth for an installed app: browser sign-in with a loopback redirect and PKCE, token
 * refresh and revocation. The revoke address can be pointed elsewhere with the system property
 * {@code syncgooglephoto.google.revokeUrl}; the other endpoints come from client_secret.json.
 */
public class OAuthService {

    /**
     * Read once when the class loads, so setting the property later has no effect on a running
     * app.
     */
    private static final String REVOKE_URL = System.getProperty(
        "syncgooglephoto.google.revokeUrl", "https://oauth2.googleapis.com/revoke");
    /**
     * How long authorize waits for the browser to come back to the local redirect.
     */
    private static final long AUTH_TIMEOUT_MINUTES = 5;

    /**
     * Only the connect timeout is set here; post adds a 30-second timeout per request.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(20))
        .build();
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Source of the state and PKCE verifier values made by randomToken.
     */
    private final SecureRandom random = new SecureRandom();

    /**
     * Opens the consent page in the browser and waits on 127.0.0.1 (free port) for Google's
     * redirect, then trades the code for tokens. The e-mail is read from the id_token payload.
     */
    public AccountRecord authorize(OAuthClientConfig config, List<String> scopes) throws IOException {
        // Port 0 asks the system for any free port, and backlog 0 selects the system default;
        // binding to loopback keeps the listener off other interfaces.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The same string goes into both the consent URL and the code exchange, because the token
        // endpoint requires the redirect_uri values to match.
        String redirectUri = "http://127.0.0.1:" + server.getAddress().getPort();
        // state is echoed back on the redirect and compared below, so a redirect that this call
        // did not start is rejected.
        String state = randomToken();
        // 32 random bytes encode to 43 base64url characters, the minimum length PKCE allows for a
        // verifier.
        String verifier = randomToken();
        // Completed from the server's handler thread, while the calling thread blocks on get
        // below.
        CompletableFuture<Map<String, String>> callback = new CompletableFuture<>();
        // Every path on the server is handled here, so stray requests also get a page instead of a
        // 404.
        server.createContext("/", exchange -> {
            Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
            // Requests without code or error (a favicon, for example) only get the page.
            boolean refused = params.containsKey("error");
            String page = "<html><body><p>" + (refused
                ? "Connexion refusée. Vous pouvez fermer cette fenêtre."
                : "Connexion terminée. Vous pouvez fermer cette fenêtre et revenir à l'application.")
                + "</p></body></html>";
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // The body is fully built beforehand, so its exact length can be sent as the content
            // length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
            // Only the first qualifying request counts: later calls to complete on an already
            // completed future are ignored.
            if (refused || params.containsKey("code")) {
                callback.complete(params);
            }
        });
        // Started before the browser opens, so the redirect cannot arrive before anything is
        // listening.
        server.start();
        try {
            Map<String, String> query = new LinkedHashMap<>();
            query.put("client_id", config.getClientId());
            query.put("redirect_uri", redirectUri);
            query.put("response_type", "code");
            query.put("scope", String.join(" ", scopes));
            // offline access is what makes Google issue a refresh token with the access token.
            query.put("access_type", "offline");
            // consent makes Google return a refresh token even when access was granted before.
            query.put("prompt", "consent");
            query.put("state", state);
            // Only the SHA-256 challenge is sent now; the verifier itself is revealed only at the
            // code exchange.
            query.put("code_challenge", challenge(verifier));
            query.put("code_challenge_method", "S256");
            openBrowser(config.getAuthUri() + "?" + formEncode(query));

            Map<String, String> params;
            try {
                params = callback.get(AUTH_TIMEOUT_MINUTES, TimeUnit.MINUTES);
            } catch (TimeoutException e) {
                throw new IOException("Délai de connexion dépassé (" + AUTH_TIMEOUT_MINUTES
                    + " min) : aucune réponse du navigateur");
            } catch (InterruptedException e) {
                // Restores the interrupt flag, which catching InterruptedException clears, so
                // callers can still see it.
                Thread.currentThread().interrupt();
                throw new IOException("Connexion interrompue");
            } catch (ExecutionException e) {
                throw new IOException("Connexion échouée: " + e.getCause().getMessage());
            }
            // The error check comes before the state check, so a refusal is reported as such even
            // if state is missing.
            if (params.containsKey("error")) {
                throw new IOException("Connexion refusée: " + params.get("error"));
            }
            // A missing state gives null, which fails equals and is rejected like a wrong one.
            if (!state.equals(params.get("state"))) {
                throw new IOException("Connexion refusée: paramètre state invalide");
            }

            Map<String, String> form = new LinkedHashMap<>();
            // code is present here: the future completes only on an error or a code, and an error
            // has already thrown above.
            form.put("code", params.get("code"));
            form.put("client_id", config.getClientId());
            // The secret is optional and is sent only when client_secret.json provides one.
            if (config.getClientSecret() != null) {
                form.put("client_secret", config.getClientSecret());
            }
            form.put("redirect_uri", redirectUri);
            form.put("grant_type", "authorization_code");
            // The verifier must hash to the challenge sent earlier, which ties this exchange to
            // the same sign-in.
            form.put("code_verifier", verifier);
            OAuthTokenResponse response = postToken(config.getTokenUri(), form, "Échange du code refusé");

            AccountRecord record = new AccountRecord();
            // Null when the answer has no usable id_token.
            record.setEmail(emailFromIdToken(response.getIdToken()));
            record.setAccessToken(response.getAccessToken());
            record.setRefreshToken(response.getRefreshToken());
            record.setIdToken(response.getIdToken());
            record.setScope(response.getScope());
            if (response.getExpiresIn() != null) {
                // The expiry is computed from the local clock on receipt: expires_in 3599 gives
                // now plus 3599 seconds, stored as an ISO instant.
                record.setAccessTokenExpiresAt(Instant.now().plusSeconds(response.getExpiresIn()).toString());
            }
            return record;
        } finally {
            // Runs on every path, errors and timeouts included, so the port is always released.
            server.stop(0);
        }
    }

    /**
     * An error answer becomes an IOException carrying Google's error and description.
     */
    public OAuthTokenResponse refreshAccessToken(OAuthClientConfig config, String refreshToken) throws IOException {
        // The same client credentials as in authorize, but the grant is refresh_token and there is
        // no code or verifier.
        Map<String, String> form = new LinkedHashMap<>();
        form.put("client_id", config.getClientId());
        if (config.getClientSecret() != null) {
            form.put("client_secret", config.getClientSecret());
        }
        form.put("refresh_token", refreshToken);
        form.put("grant_type", "refresh_token");
        return postToken(config.getTokenUri(), form, "Rafraîchissement du token refusé");
    }

    /**
     * A null token does nothing. A token Google already considers invalid counts as revoked, so
     * such an account can still be disconnected.
     */
    public void revokeToken(String token) throws IOException {
        if (token == null) {
            return;
        }
        HttpResponse<String> response = post(REVOKE_URL, Map.of("token", token));
        // errorText yields "invalid_token (…)" only for a JSON error body; a non-JSON body gives
        // "400 -> …", which does not match and throws.
        if (response.statusCode() >= 400 && !errorText(response).startsWith("invalid_token")) {
            throw new IOException("Révocation refusée: " + errorText(response));
        }
    }

    private OAuthTokenResponse postToken(String tokenUri, Map<String, String> form, String failure)
        throws IOException {
        HttpResponse<String> response = post(tokenUri, form);
        // Any 4xx or 5xx throws with Google's error text; other statuses are parsed as a token
        // answer.
        if (response.statusCode() >= 400) {
            throw new IOException(failure + ": " + errorText(response));
        }
        // Fields absent from the JSON stay null, expires_in included.
        return objectMapper.readValue(response.body(), OAuthTokenResponse.class);
    }

    private HttpResponse<String> post(String url, Map<String, String> form) throws IOException {
        // The form is sent URL-encoded, the format the token and revoke endpoints expect.
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
            .timeout(Duration.ofSeconds(30))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(formEncode(form)))
            .build();
        try {
            return httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into an IOException.
            Thread.currentThread().interrupt();
            throw new IOException("Requête interrompue: " + url);
        }
    }

    /**
     * Google answers errors as {"error": "...", "error_description": "..."}; any other body is
     * shown as it is, after the status.
     */
    private String errorText(HttpResponse<String> response) {
        try {
            JsonNode node = objectMapper.readTree(response.body());
            // Guards against a null tree as well as a JSON body without an error field.
            if (node != null && node.hasNonNull("error")) {
                String description = node.path("error_description").asText("");
                // For example, {"error":"invalid_grant","error_description":"Bad Request"} gives
                // "invalid_grant (Bad Request)", and a blank description gives just
                // "invalid_grant".
                return node.path("error").asText() + (description.isBlank() ? "" : " (" + description + ")");
            }
        } catch (IOException ignored) {
            // not JSON
        }
        // For example, a 502 with an HTML body gives "502 -> <html>…".
        return response.statusCode() + " -> " + response.body();
    }

    /**
     * The id_token is a JWT: its middle part is the base64url JSON payload holding "email". Its
     * signature is not checked, since the token comes straight from the token endpoint.
     */
    private String emailFromIdToken(String idToken) throws IOException {
        // A token with fewer than two dot-separated parts gives a null e-mail instead of an
        // exception.
        if (idToken == null || idToken.split("\\.").length < 2) {
            return null;
        }
        // The JWT part has no padding, which Java's base64url decoder accepts; invalid characters
        // throw an unchecked IllegalArgumentException.
        byte[] payload = Base64.getUrlDecoder().decode(idToken.split("\\.")[1]);
        // asText(null) returns null when the payload has no email field.
        return objectMapper.readTree(payload).path("email").asText(null);
    }

    private void openBrowser(String url) {
        try {
            // In a headless session or without a browse action, this falls through to printing the
            // address.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(url));
                return;
            }
        } catch (Exception e) {
            // On failure the address is still printed below, so the user can open it by hand.
            System.err.println("Impossible d'ouvrir le navigateur: " + e.getMessage());
        }
        System.out.println("Ouvrez cette adresse dans un navigateur pour vous connecter: " + url);
    }

    private String randomToken() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String challenge(String verifier) {
        try {
            // S256 means SHA-256 of the ASCII verifier, base64url-encoded without padding: always
            // 43 characters.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    private static String formEncode(Map<String, String> values) {
        StringJoiner joiner = new StringJoiner("&");
        // Only values are encoded and spaces become '+', so the scope "a b" is sent as scope=a+b;
        // keys are written as they are.
        values.forEach((key, value) -> joiner.add(key + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8)));
        return joiner.toString();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) {
            return params;
        }
        // "code=abc&state=x%2Fy" gives {code=abc, state=x/y}; a pair without '=' or with an empty
        // key is skipped, and a repeated key keeps its last value.
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
