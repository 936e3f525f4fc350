package com.selvavia.syncgooglephoto.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Optional;
import java.util.function.LongConsumer;

/**
 * Copie de FFmpeg propre à l'application, téléchargée depuis le serveur de l'éditeur dans
 * {@code ffmpeg/} du dossier de données. La description du binaire de la plateforme
 * ({@code {"version":"…","size":123,"licence":"GPL","url":"https://…","sha256":"…"}}) est lue à
 * l'adresse {@value #DEFAULT_URL}, remplaçable par la propriété système
 * {@code syncgooglephoto.ffmpeg.url}.
 */
public final class FfmpegSupport {

    private static final String DEFAULT_URL = "https://downloads.example/syncgooglephoto/ffmpeg.json";
    private static final boolean WINDOWS = System.getProperty("os.name", "").startsWith("Windows");

    /** Binaire proposé : version, taille, licence, adresse du fichier et son empreinte SHA-256. */
    public record Download(String version, long sizeBytes, String licence, String url, String sha256) {}

    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    private final String descriptionUrl = System.getProperty("syncgooglephoto.ffmpeg.url", DEFAULT_URL);

    /** Emplacement de la copie locale : {@code ~/.syncgooglephoto/ffmpeg/ffmpeg[.exe]}. */
    public static Path localBinary() {
        return Paths.get(System.getProperty("user.home"), ".syncgooglephoto", "ffmpeg",
                WINDOWS ? "ffmpeg.exe" : "ffmpeg");
    }

    /** La copie locale, si elle a déjà été téléchargée. */
    public static Optional<Path> installedLocally() {
        Path binary = localBinary();
        return Files.isRegularFile(binary) ? Optional.of(binary) : Optional.empty();
    }

    /** Lit la description du binaire FFmpeg pour ce système et cette architecture. */
    public Download describe() throws IOException, InterruptedException {
        String os = WINDOWS ? "windows" : System.getProperty("os.name", "").startsWith("Mac") ? "macos" : "linux";
        HttpResponse<String> response = httpClient.send(
                request(descriptionUrl + "?os=" + os + "&arch=" + System.getProperty("os.arch")),
                HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new IOException("description indisponible (" + response.statusCode() + ")");
        }
        JsonNode root = new ObjectMapper().readTree(response.body());
        return new Download(root.path("version").asText(), root.path("size").asLong(),
                root.path("licence").asText(), root.path("url").asText(), root.path("sha256").asText());
    }

    /**
     * Télécharge le binaire dans un fichier temporaire à côté de {@link #localBinary()}, en
     * signalant les octets reçus, puis ne l'installe que si son SHA-256 correspond à la
     * description. En cas d'échec, rien n'est installé et le fichier temporaire est supprimé.
     */
    public Path download(Download info, LongConsumer received) throws IOException, InterruptedException {
        Path target = localBinary();
        Files.createDirectories(target.getParent());
        Path temp = Files.createTempFile(target.getParent(), "ffmpeg", ".part");
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            HttpResponse<InputStream> response = httpClient.send(request(info.url()),
                    HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream in = new DigestInputStream(response.body(), digest);
                 OutputStream out = Files.newOutputStream(temp)) {
                if (response.statusCode() != 200) {
                    throw new IOException("téléchargement refusé (" + response.statusCode() + ")");
                }
                byte[] buffer = new byte[64 * 1024];
                long total = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    received.accept(total += n);
                }
            }
            if (!HexFormat.of().formatHex(digest.digest()).equalsIgnoreCase(info.sha256())) {
                throw new IOException("empreinte SHA-256 incorrecte, fichier rejeté");
            }
            temp.toFile().setExecutable(true);
            return Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    private static HttpRequest request(String url) {
        return HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(30))
                .header("User-Agent", "Mozilla/5.0 (compatible; SyncGooglePhoto/"
                        + AppInfo.VERSION + "; +https://vendor.example)")
                .GET()
                .build();
    }
}
