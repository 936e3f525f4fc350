/*
 * Talks to a licence server over HTTP: each call posts a JSON body holding the trimmed e-mail to a
 * path under the base URL and turns the reply into a Check or TrialResponse record. check also
 * sends the key in an x-api-key header and parses the body only on status 200, while requestTrial
 * sends no key and always passes status and body to parseTrial. The parse methods are public and
 * do no network work, so a stored response can be fed to them directly.
 */
package com.selvavia.syncgooglephoto.licence;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selvavia.syncgooglephoto.app.AppInfo;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

/** Client minimaliste du serveur de licence (/check-email et /trial). */
public final class LicenceClient {

    /**
     * Request paths are appended to this as is, so a trailing slash here would give a double slash
     * in every request path.
     */
    public static final String DEFAULT_BASE_URL = "https://api.vendor.example/api/sync-google-photos";

    /** Résultat du contrôle de l'accès. */
    public record Check(boolean allowed, String expiresAt, boolean trial, int trialLimit, String message) {
        /**
         * A refusal carries only its message: no expiry, no trial flag and a trial limit of zero.
         */
        public static Check refused(String message) {
            return new Check(false, null, false, 0, message);
        }
    }

    /** Réponse à une demande d'envoi de clé d'essai par e-mail. */
    public record TrialResponse(boolean ok, String message) {}

    private final HttpClient httpClient;
    private final ObjectMapper mapper = new ObjectMapper();
    private final String baseUrl;

    public LicenceClient() {
        this(System.getProperty("syncgooglephoto.licence.baseUrl", DEFAULT_BASE_URL));
    }

    public LicenceClient(String baseUrl) {
        this.baseUrl = baseUrl;
        // Connecting gives up after 10 seconds; redirects are followed except from HTTPS to HTTP,
        // as the JDK's NORMAL policy does.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    /**
     * Vérifie l'accès de l'e-mail + clé (authentifié par x-api-key). Une erreur réseau
     * remonte en IOException.
     */
    public Check check(String email, String key) throws IOException, InterruptedException {
        // trim() means a null e-mail or key fails with a NullPointerException before any request
        // is sent.
        String body = mapper.writeValueAsString(Map.of("email", email.trim()));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/check-email"))
                .timeout(Duration.ofSeconds(20))
                .header("Content-Type", "application/json")
                .header("User-Agent", "Mozilla/5.0 (compatible; SyncGooglePhoto/"
                        + AppInfo.VERSION + "; +https://vendor.example)")
                .header("x-api-key", key.trim())
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 becomes a refusal naming the code without reading the body,
        // e.g. 403 gives "Accès refusé (403)".
        if (response.statusCode() != 200) {
            return Check.refused("Accès refusé (" + response.statusCode() + ")");
        }
        return parseCheck(response.body());
    }

    public Check parseCheck(String json) throws IOException {
        JsonNode root = mapper.readTree(json);
        // Only an explicit JSON boolean false refuses; if allowed is absent or not a boolean, the
        // result is allowed.
        if (root.path("allowed").isBoolean() && !root.path("allowed").asBoolean()) {
            return Check.refused("Accès refusé");
        }
        // A missing or null expiresAt becomes "-", so an allowed Check never has a null expiry;
        // absent trial fields below default to false and 0.
        String expiresAt = root.hasNonNull("expiresAt") ? root.get("expiresAt").asText() : "-";
        boolean trial = root.path("trial").asBoolean(false);
        int trialLimit = root.path("trialLimit").asInt(0);
        return new Check(true, expiresAt, trial, trialLimit, null);
    }

    /** Demande à recevoir une clé d'essai par e-mail. Non authentifié. */
    public TrialResponse requestTrial(String email) throws IOException, InterruptedException {
        String body = mapper.writeValueAsString(Map.of("email", email.trim()));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/trial"))
                .timeout(Duration.ofSeconds(20))
                .header("Content-Type", "application/json")
                .header("User-Agent", "Mozilla/5.0 (compatible; SyncGooglePhoto/"
                        + AppInfo.VERSION + "; +https://vendor.example)")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        return parseTrial(response.statusCode(), response.body());
    }

    /**
     * The message field is tried first, then error; a body that does not parse leaves the message
     * null so the status-based text is used. For example status 429 with {"error":"quota"} gives
     * (false, "quota"), and status 500 with an unparsable body gives (false, "Demande refusée
     * (500)").
     */
    public TrialResponse parseTrial(int status, String json) {
        String message = null;
        try {
            JsonNode root = mapper.readTree(json);
            message = root.hasNonNull("message") ? root.get("message").asText()
                    : root.hasNonNull("error") ? root.get("error").asText() : null;
        } catch (IOException ignored) { }
        // Only 200 counts as success; any other code, other 2xx codes included, is a failure.
        if (status == 200) {
            return new TrialResponse(true, message != null ? message : "Clé d'essai envoyée par e-mail");
        }
        return new TrialResponse(false, message != null ? message : "Demande refusée (" + status + ")");
    }
}
