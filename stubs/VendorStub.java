/*
 * Stand-in for the vendor's server, which cannot be reached here. It answers on 127.0.0.1 only:
 *   - licence server (LicenceClient): POST /api/sync-google-photos/check-email and
 *     POST /api/sync-google-photos/trial always refuse (403; /trial with a JSON "error" message);
 *   - update answer (UpdateChecker): GET /api/sync-google-photos/latest ->
 *     {"version":"<latestVersion>","url":"<downloadUrl>"};
 *   - FFmpeg description (FfmpegSupport): GET /syncgooglephoto/ffmpeg.json ->
 *     {"version":"<ffmpegVersion>","size":…,"licence":"GPL","url":"http://127.0.0.1:<port>/syncgooglephoto/ffmpeg","sha256":"…"}
 *     (size and SHA-256 computed from <ffmpegFile>), and GET /syncgooglephoto/ffmpeg serves that file.
 * Each path answers only when the request path is exactly its own; any other path is a 404.
 *
 * Usage: java stubs/VendorStub.java <port> <latestVersion> <downloadUrl> <ffmpegFile> [ffmpegVersion]
 *   e.g. java stubs/VendorStub.java 8790 1.3.0 https://downloads.example/setup.exe /usr/bin/ffmpeg
 * then start the program with the system properties it prints.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.HexFormat;

public class VendorStub {

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: java stubs/VendorStub.java <port> <latestVersion> <downloadUrl> <ffmpegFile> [ffmpegVersion]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        Path ffmpeg = Path.of(args[3]);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new DigestInputStream(Files.newInputStream(ffmpeg), digest)) {
            in.transferTo(OutputStream.nullOutputStream());
        }
        String base = "http://127.0.0.1:" + port;
        String update = "{\"version\":\"" + args[1] + "\",\"url\":\"" + args[2] + "\"}";
        String description = "{\"version\":\"" + (args.length > 4 ? args[4] : "stub") + "\",\"size\":" + Files.size(ffmpeg)
                + ",\"licence\":\"GPL\",\"url\":\"" + base + "/syncgooglephoto/ffmpeg\",\"sha256\":\""
                + HexFormat.of().formatHex(digest.digest()) + "\"}";

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        exact(server, "/api/sync-google-photos/check-email",
                ex -> json(ex, 403, "{\"allowed\":false,\"error\":\"Accès refusé (serveur de substitution)\"}"));
        exact(server, "/api/sync-google-photos/trial",
                ex -> json(ex, 403, "{\"error\":\"Essai refusé par le serveur de substitution\"}"));
        exact(server, "/api/sync-google-photos/latest", ex -> json(ex, 200, update));
        exact(server, "/syncgooglephoto/ffmpeg.json", ex -> json(ex, 200, description));
        exact(server, "/syncgooglephoto/ffmpeg", ex -> {
            ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(200, Files.size(ffmpeg));
            try (OutputStream out = ex.getResponseBody()) {
                Files.copy(ffmpeg, out);
            }
        });
        server.start();
        System.out.println("VendorStub listening on " + base + "; start the program with:");
        System.out.println("  -Dsyncgooglephoto.licence.baseUrl=" + base + "/api/sync-google-photos"
                + " -Dsyncgooglephoto.update.url=" + base + "/api/sync-google-photos/latest"
                + " -Dsyncgooglephoto.ffmpeg.url=" + base + "/syncgooglephoto/ffmpeg.json");
    }

    /** HttpServer contexts match by prefix: this one answers its own path only, anything under it is a 404. */
    private static void exact(HttpServer server, String path, HttpHandler handler) {
        server.createContext(path, ex -> {
            if (ex.getRequestURI().getPath().equals(path)) {
                handler.handle(ex);
            } else {
                json(ex, 404, "{\"error\":\"not found\"}");
            }
        });
    }

    private static void json(HttpExchange ex, int status, String body) throws IOException {
        ex.getRequestBody().readAllBytes();
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
