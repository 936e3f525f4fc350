package com.selvavia.syncgooglephoto.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Interroge le serveur de l'éditeur sur la dernière version publiée, qui répond
 * {@code {"version":"1.3.0","url":"https://…"}}. L'adresse peut être remplacée par la
 * propriété système {@code syncgooglephoto.update.url}.
 */
public final class UpdateChecker {

    private static final String DEFAULT_URL = "https://api.vendor.example/api/sync-google-photos/latest";

    /** Version plus récente proposée et l'adresse de son téléchargement. */
    public record Update(String version, String downloadUrl) {}

    private static final Pattern DIGITS = Pattern.compile("\\d+");

    private final String url = System.getProperty("syncgooglephoto.update.url", DEFAULT_URL);

    /** Renvoie la mise à jour proposée si elle est plus récente que {@link AppInfo#VERSION}. */
    public Optional<Update> check() throws IOException, InterruptedException {
        // A development build has no version number to compare, so it is never offered an update.
        if ("dev".equals(AppInfo.VERSION)) {
            return Optional.empty();
        }
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(20))
                .header("User-Agent", "Mozilla/5.0 (compatible; SyncGooglePhoto/"
                        + AppInfo.VERSION + "; +https://vendor.example)")
                .GET()
                .build();
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new IOException("réponse " + response.statusCode() + " du serveur de mises à jour");
        }
        JsonNode root = new ObjectMapper().readTree(response.body());
        String latest = root.path("version").asText("");
        return compare(latest, AppInfo.VERSION) > 0
                ? Optional.of(new Update(latest, root.path("url").asText()))
                : Optional.empty();
    }

    /** Compare les parties numériques : 1.10 &gt; 1.9.2, une partie absente vaut 0 (1.2 = 1.2.0). */
    private static int compare(String a, String b) {
        long[] x = numbers(a), y = numbers(b);
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Long.compare(i < x.length ? x[i] : 0, i < y.length ? y[i] : 0);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static long[] numbers(String version) {
        return DIGITS.matcher(version).results().mapToLong(m -> Long.parseLong(m.group())).toArray();
    }
}
