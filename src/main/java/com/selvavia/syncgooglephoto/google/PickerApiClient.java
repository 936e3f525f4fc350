/*
 * Wraps the photos picker REST API over java.net.http. createSession opens a picking session,
 * getSession rereads its state, listMediaItems pages through the chosen items, downloadMedia and
 * downloadMediaTo fetch each item's bytes, and deleteSession ends the session. Every request asks
 * accessToken for a fresh bearer token, and one shared ObjectMapper maps JSON bodies onto
 * PickingSession and PickedMediaPage. The JSON calls turn any status of 400 or more into a plain
 * IOException, while downloads throw HttpStatusException so callers can tell transient failures
 * from permanent ones.
 */
package com.selvavia.syncgooglephoto.google;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.function.Supplier;

public class PickerApiClient
{
    /**
     * Read once when the class loads, so setting the system property afterwards has no effect on
     * this client.
     */
    private static final String BASE_URL = System.getProperty("syncgooglephoto.picker.baseUrl", "https://photospicker.googleapis.com/v1");

    private final HttpClient httpClient;
    private final ObjectMapper objectMapper;
    private final Supplier<String> accessTokenSupplier;

    public PickerApiClient(Supplier<String> accessTokenSupplier)
    {
        // No redirect policy is set, so HttpClient keeps its default of not following redirects;
        // this is why downloadMedia handles 3xx responses itself. The connect timeout covers every
        // call, separately from each request's own timeout.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(20))
                .build();
        this.objectMapper = new ObjectMapper();
        // Only the supplier is checked here; an empty or missing token is detected lazily, on each
        // request, by accessToken.
        this.accessTokenSupplier = Objects.requireNonNull(accessTokenSupplier, "accessTokenSupplier");
    }

    public PickingSession createSession(long maxItemCount) throws IOException, InterruptedException
    {
        Map<String, Object> payload = new HashMap<>();
        Map<String, Object> pickingConfig = new HashMap<>();
        // The count is sent as a JSON string, so createSession(50) posts
        // {"pickingConfig":{"maxItemCount":"50"}}.
        pickingConfig.put("maxItemCount", String.valueOf(maxItemCount));
        payload.put("pickingConfig", pickingConfig);

        HttpRequest request = HttpRequest.newBuilder(URI.create(BASE_URL + "/sessions"))
                .timeout(Duration.ofSeconds(30))
                .header("Authorization", "Bearer " + accessToken())
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(payload)))
                .build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        // Only statuses of 400 or more fail here, and the response body is kept in the message to
        // show the API's error detail.
        if (response.statusCode() >= 400)
            throw new IOException("Erreur Picker API create session: "
                    + response.statusCode() + " -> " + response.body());

        return objectMapper.readValue(response.body(), PickingSession.class);
    }

    public PickingSession getSession(String sessionId) throws IOException, InterruptedException
    {
        HttpRequest request = HttpRequest.newBuilder(URI.create(BASE_URL + "/sessions/" + sessionId))
                .timeout(Duration.ofSeconds(20))
                .header("Authorization", "Bearer " + accessToken())
                .GET()
                .build();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() >= 400)
            throw new IOException("Erreur Picker API get session: " + response.statusCode());
        return objectMapper.readValue(response.body(), PickingSession.class);
    }

    public void deleteSession(String sessionId) throws IOException, InterruptedException
    {
        HttpRequest request = HttpRequest.newBuilder(URI.create(BASE_URL + "/sessions/" + sessionId))
                .timeout(Duration.ofSeconds(20))
                .header("Authorization", "Bearer " + accessToken())
                .DELETE()
                .build();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        // A successful response body is ignored; only the status matters.
        if (response.statusCode() >= 400)
            throw new IOException("Erreur Picker API delete session: " + response.statusCode());
    }

    public PickedMediaPage listMediaItems(String sessionId, String pageToken, int pageSize)
            throws IOException, InterruptedException
    {
        // Builds the query by hand; with sessionId "abc", pageSize 100 and no token the URI ends
        // in mediaItems?sessionId=abc&pageSize=100. A null or blank pageToken is left out, which
        // requests the first page.
        StringJoiner joiner = new StringJoiner("&");
        joiner.add("sessionId=" + URLEncoder.encode(sessionId, StandardCharsets.UTF_8));
        joiner.add("pageSize=" + pageSize);
        if (pageToken != null && !pageToken.isBlank())
            joiner.add("pageToken=" + URLEncoder.encode(pageToken, StandardCharsets.UTF_8));

        URI uri = URI.create(BASE_URL + "/mediaItems?" + joiner);
        HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(30))
                .header("Authorization", "Bearer " + accessToken())
                .GET()
                .build();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() >= 400)
            throw new IOException("Erreur Picker API list media: "
                    + response.statusCode() + " -> " + response.body());

        return objectMapper.readValue(response.body(), PickedMediaPage.class);
    }

    /**
     * Erreur HTTP typée, retryable seulement pour les statuts transitoires
     * (408, 429, 5xx).
     */
    public static final class HttpStatusException extends IOException
    {
        /**
         * HTTP status of the failed download, kept so callers can decide on a retry.
         */
        private final int status;

        public HttpStatusException(int status, String message)
        {
            super(message);
            this.status = status;
        }

        public int getStatus()
        {
            return status;
        }

        /**
         * For example 408, 429 and 503 give true, while 401, 403 and 404 give false.
         */
        public boolean isRetryable()
        {
            return status == 408 || status == 429 || status >= 500;
        }
    }

    /**
     * Télécharge le média directement dans un fichier (streaming, sans buffer
     * mémoire) et lève une erreur si le nombre d'octets reçus ne correspond pas
     * au Content-Length annoncé.
     */
    public long downloadMediaTo(PickedMediaItem item, Path target) throws IOException, InterruptedException
    {
        // Single-element array used as an out-parameter: the private downloadMedia stores the
        // announced Content-Length there after the status checks, or -1 when the header is absent.
        long[] expected = new long[]{-1};
        try (InputStream in = downloadMedia(item, expected))
        {
            // REPLACE_EXISTING overwrites any earlier file at target, and try-with-resources
            // closes the response stream even if the copy fails.
            long written = Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            // Skipped when the length is unknown (-1) or zero; for example 5,000,000 announced but
            // 4,200,000 copied throws, leaving the partial file already written at target.
            if (expected[0] > 0 && written != expected[0])
                throw new IOException("Fichier incomplet: "
                        + written + " octets reçus sur " + expected[0]);
            return written;
        }
    }

    public InputStream downloadMedia(PickedMediaItem item) throws IOException, InterruptedException
    {
        // Discards the announced length; the caller owns the returned stream and must close it.
        return downloadMedia(item, new long[]{-1});
    }

    private InputStream downloadMedia(PickedMediaItem item, long[] expectedLength)
            throws IOException, InterruptedException
    {
        // Checked before any network call, so an item without a download URL fails immediately.
        if (item.getMediaFile() == null || item.getMediaFile().getBaseUrl() == null)
            throw new IOException("baseUrl manquant pour le media " + item.getId());

        String mediaType = item.getMediaFile().getMimeType();
        // A MIME type starting with "video/" gets "=dv" appended to the base URL; any other type,
        // including a null one, gets "=d".
        String suffix = (mediaType != null && mediaType.startsWith("video/")) ? "=dv" : "=d";
        String downloadUrl = item.getMediaFile().getBaseUrl() + suffix;

        HttpRequest request = HttpRequest.newBuilder(URI.create(downloadUrl))
                .timeout(Duration.ofSeconds(60))
                .header("Authorization", "Bearer " + accessToken())
                .GET()
                .build();
        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());

        // Exactly one redirect hop is followed, and the bearer header is attached again to the new
        // request.
        if (response.statusCode() == 301 || response.statusCode() == 302 ||
                response.statusCode() == 303 || response.statusCode() == 307 ||
                response.statusCode() == 308)
        {
            // The orElse("") means an absent Location header yields an empty string, in which case
            // the original response is kept.
            String location = response.headers().firstValue("Location").orElse("");
            if (location != null && !location.isBlank())
            {
                HttpRequest redirected = HttpRequest.newBuilder(URI.create(location))
                        .timeout(Duration.ofSeconds(60))
                        .header("Authorization", "Bearer " + accessToken())
                        .GET()
                        .build();
                response = httpClient.send(redirected, HttpResponse.BodyHandlers.ofInputStream());
            }
        }

        if (response.statusCode() >= 400)
        {
            // 401 and 403 get an extra hint telling the user to pick the items again.
            String hint = (response.statusCode() == 401 || response.statusCode() == 403)
                    ? " (lien de téléchargement expiré ou accès refusé: refaites une sélection)"
                    : "";
            throw new HttpStatusException(response.statusCode(),
                    "Erreur download: " + response.statusCode() + hint);
        }

        String contentType = response.headers().firstValue("Content-Type").orElse("");
        // -1 when the server sends no Content-Length, which disables both the size-mismatch check
        // in downloadMediaTo and the small-video check below.
        long contentLength = response.headers().firstValueAsLong("Content-Length").orElse(-1);
        expectedLength[0] = contentLength;

        // Une réponse JSON ou HTML n'est pas le média attendu.
        if (contentType.contains("application/json") || contentType.contains("text/html"))
        {
            // The whole body is read into memory only to put it into the error message.
            byte[] bytes = response.body().readAllBytes();
            String body = new String(bytes, StandardCharsets.UTF_8);
            throw new IOException("Erreur download: " + contentType + " -> " + body);
        }

        // Vidéo anormalement petite : ce n'est sans doute pas la vidéo mais une
        // réponse texte non annoncée comme JSON.
        if (mediaType != null && mediaType.startsWith("video/")
                && contentLength > 0 && contentLength < 32_768)
        {
            // With video MIME type, a Content-Length of 1,024 is rejected because it is under
            // 32,768, while an unknown length (-1) passes through unchecked.
            byte[] bytes = response.body().readAllBytes();
            String body = new String(bytes, StandardCharsets.UTF_8);
            throw new IOException("Téléchargement vidéo trop petit (" + contentLength
                    + " octets). Réponse: " + body);
        }

        // Returns the still-open body stream; reading and closing it is the caller's job.
        return response.body();
    }

    private String accessToken() throws IOException
    {
        // The supplier is called on every request, so a refreshed token is picked up without
        // rebuilding the client.
        String token = accessTokenSupplier.get();
        if (token == null || token.isBlank())
            throw new IOException("Access token manquant. Veuillez vous connecter.");
        return token;
    }
}
