package com.selvavia.syncgooglephoto.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvavia.syncgooglephoto.sync.ThumbnailService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** Small libraries for the tests: images written with ImageIO, a clip made by ffmpeg, thumbnails. */
public final class TestLibrary {
    private TestLibrary() {
    }

    /** The image encoded by ImageIO in format ("jpg", "png"). */
    public static byte[] encode(BufferedImage image, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /** A black w×h image encoded in format. */
    public static byte[] image(int w, int h, String format) throws IOException {
        return encode(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), format);
    }

    /** A w×h JPEG at root/rel: flat grey for seed 0 (a few hundred bytes), noise otherwise. */
    public static Path jpeg(Path root, String rel, int w, int h, int seed) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(seed);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, seed == 0 ? 0x808080 : random.nextInt());
            }
        }
        Path file = root.resolve(rel);
        Files.createDirectories(file.getParent());
        return Files.write(file, encode(image, "jpg"));
    }

    /** A 1 s 64×48 clip (yuv420p) at file, made by ffmpeg within 30 s. */
    public static Path video(Path file) throws Exception {
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=64x48:rate=5",
                "-t", "1", "-pix_fmt", "yuv420p", file.toString()).inheritIO().start();
        assertTrue(ffmpeg.waitFor(30, TimeUnit.SECONDS) && ffmpeg.exitValue() == 0, "ffmpeg");
        return file;
    }

    /** The thumbnail where the program looks for it: vignettes/<same folders>/<base name>.jpg. */
    public static void thumb(Path root, Path original) throws Exception {
        String name = original.getFileName().toString();
        Path dir = ThumbnailService.thumbDirFor(original, root);
        jpeg(dir, name.substring(0, name.lastIndexOf('.')) + ".jpg", 40, 30, 0);
    }
}
