/*
 * Feeds IntegrityChecker.inspect with real image and video bytes from TestLibrary, cut or padded
 * copies of them, and hand-made headers, each saved under a chosen name. All results are compared
 * as one list of strings, so a single failure shows every case at once.
 */
package com.selvavia.syncgooglephoto.integrity;

import static com.selvavia.syncgooglephoto.ui.TestLibrary.image;
import static com.selvavia.syncgooglephoto.ui.TestLibrary.video;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** How job 13 (integrity check) reads a file's head and tail against its extension. */
class IntegrityRulesTest {

    @TempDir
    Path dir;

    /** "format|problem|expected extension" of the bytes saved under name. */
    String inspect(String name, byte[] bytes) throws Exception {
        // The extension passed is the text after the last dot, and the byte length is given
        // explicitly.
        Path file = Files.write(dir.resolve(name), bytes);
        IntegrityChecker.Inspection i = IntegrityChecker.inspect(file, bytes.length,
                name.substring(name.lastIndexOf('.') + 1));
        // Null parts print as "null", so "JPEG|null|null" means a JPEG with no problem whose
        // extension already fits.
        return i.format() + "|" + i.problem() + "|" + i.expectedExtension();
    }

    /**
     * Returns a new array holding a followed by b.
     */
    static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    @Test
    void formatsTruncationAndExtensions() throws Exception {
        byte[] jpeg = image(16, 16, "jpg");
        byte[] png = image(16, 16, "png");
        byte[] video = Files.readAllBytes(video(dir.resolve("clip.mp4")));
        // A header with a heic brand, padded with 100 zero bytes.
        byte[] heic = concat("\0\0\0\u0018ftypheic".getBytes(StandardCharsets.ISO_8859_1), new byte[100]);

        // Trailing bytes after a JPEG are accepted, but cutting its last 20 bytes is reported as
        // truncation. PNG bytes under .jpg are valid but expect png, and MP4 bytes fit .mp4 and
        // .mov but expect mp4 under .jpg. Zeros fail only under .jpg, .webp gets no header check,
        // and 3 bytes are too short.
        assertEquals(List.of(
                "JPEG|null|null", "JPEG|null|null", "JPEG|fin de fichier JPEG absente (tronqué)|null",
                "PNG|null|png", "PNG|fin de fichier PNG absente (tronqué)|null",
                "MP4|null|null", "MP4|null|null", "MP4|null|mp4", "MP4|fichier trop court|null",
                "HEIC|null|heic", "GIF|null|null", "?|en-tête JPEG absent|null", "?|null|null", "?|trop court|null"),
                List.of(inspect("a.jpg", jpeg), inspect("trailer.jpeg", concat(jpeg, new byte[500])),
                        inspect("cut.jpg", Arrays.copyOf(jpeg, jpeg.length - 20)),
                        inspect("scan.jpg", png), inspect("cut.png", Arrays.copyOf(png, png.length - 20)),
                        inspect("clip.mp4", video), inspect("clip.mov", video), inspect("clip.jpg", video),
                        inspect("short.mp4", Arrays.copyOf(video, 40)),
                        inspect("photo.jpg", heic), inspect("anim.jpg", "GIF89a......".getBytes(StandardCharsets.US_ASCII)),
                        inspect("zeros.jpg", new byte[100]), inspect("zeros.webp", new byte[100]),
                        inspect("tiny.jpg", new byte[3])));
    }
}
