package com.selvavia.syncgooglephoto.ui;

import static org.junit.jupiter.api.Assertions.fail;

import com.selvavia.syncgooglephoto.sync.ThumbnailService;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** Small libraries for the library-view tests: JPEGs written with ImageIO, thumbnails, waits. */
public final class TestLibrary {
    private TestLibrary() {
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
        Path file = Files.createDirectories(root.resolve(rel).getParent()).resolve(root.resolve(rel).getFileName());
        ImageIO.write(image, "jpg", file.toFile());
        return file;
    }

    /** The thumbnail where the program looks for it: vignettes/<same folders>/<base name>.jpg. */
    public static void thumb(Path root, Path original) throws Exception {
        String name = original.getFileName().toString();
        Path dir = ThumbnailService.thumbDirFor(original, root);
        jpeg(dir, name.substring(0, name.lastIndexOf('.')) + ".jpg", 40, 30, 0);
    }

    /** Waits up to 20 s for a condition checked on the FX thread. */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (Fx.call(condition)) {
                return;
            }
        }
        fail("condition not met within 20 s");
    }
}
