/*
 * Checks the gallery rules without opening a main window. JustifiedLayout packs ratios into rows
 * of fixed width. AspectRatioCache reads, clamps and persists each file's width/height ratio.
 * GalleryView counts and filters items so that a Live Photo video hides behind its photo. The
 * GalleryView parts are built and read on the FX thread through Fx.call and Fx.run.
 */
package com.selvavia.syncgooglephoto.ui;

import static com.selvavia.syncgooglephoto.ui.MainWindow.waitFor;
import static com.selvavia.syncgooglephoto.ui.TestLibrary.jpeg;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selvavia.syncgooglephoto.viewer.ViewerItem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the gallery (job 10) lays out and filters its items with. */
class GalleryRulesTest {

    @TempDir
    Path dir;

    @Test
    void rowsFillTheWidthAndTheLastRowIsNotStretched() {
        // Four items of ratio 1.5 fill one row of width 1000 with gaps of 10: (1000 - 30) / 6 ≈
        // 162 high. Only the cells touching the left or right edge are kept: the first row spans 0
        // to 759 + 241 = 1000, and the ratio-0 item sits alone on the last row, 10 wide and left
        // at the base height of 200.
        JustifiedLayout.Result r = JustifiedLayout.compute(new double[]{1.5, 1.5, 1.5, 1.5, 0}, 1000, 10, 200);
        assertEquals(List.of("0.0,0.0,243.0,162.0", "759.0,0.0,241.0,162.0", "0.0,172.0,10.0,200.0"),
                Arrays.stream(r.cells()).filter(c -> c.x() == 0 || c.x() + c.width() == 1000)
                        .map(c -> c.x() + "," + c.y() + "," + c.width() + "," + c.height()).toList());
        // 162 for the first row, plus the gap of 10, plus 200 for the last row.
        assertEquals(372.0, r.height());
        assertEquals(0.0, JustifiedLayout.compute(new double[0], 1000, 10, 200).height());
    }

    @Test
    void ratiosAreReadClampedAndKeptInTheCacheFile() throws Exception {
        // True ratios are 3, 0.333 and 1.333; the first two come back clamped to 2.6 and 0.45, and
        // ten zero bytes that cannot be read fall back to 1.0.
        Path wide = jpeg(dir, "wide.jpg", 300, 100, 0);
        Path tall = jpeg(dir, "tall.jpg", 100, 300, 0);
        Path photo = jpeg(dir, "photo.jpg", 80, 60, 0);
        assertEquals(List.of(2.6, 0.45, 1.0), List.of(AspectRatioCache.readRatio(wide), AspectRatioCache.readRatio(tall),
                AspectRatioCache.readRatio(Files.write(dir.resolve("bad.jpg"), new byte[10]))));

        Path file = dir.resolve("data/gallery-ratios.txt");
        AtomicInteger batches = new AtomicInteger();
        // The callback counts batches of ratios read in the background.
        AspectRatioCache cache = new AspectRatioCache(batches::incrementAndGet);
        cache.setCacheFile(file);
        assertEquals(1.0, cache.ratioOf(photo));   // laid out square until read
        // Waits until a background batch has run and the cache file has been written.
        waitFor(() -> batches.get() > 0 && Files.exists(file));
        assertEquals(80 / 60.0, cache.ratioOf(photo), 1e-4);
        // With the photo gone, the reloaded cache can only answer from the cache file.
        Files.delete(photo);
        AspectRatioCache reloaded = new AspectRatioCache(() -> { });
        reloaded.setCacheFile(file);
        // Exactly 1.3333, so the file holds the ratio at four decimal places.
        assertEquals(1.3333, reloaded.ratioOf(photo));
    }

    @Test
    void livePhotoVideosHideBehindTheirPhotoExceptUnderVideos() throws Exception {
        Instant t = Instant.parse("2023-07-14T10:00:00Z");
        // IMG_1.HEIC and img_1.mov share a folder and a time but differ in name case; x.jpg has
        // year 0 outside any dated folder.
        List<ViewerItem> items = List.of(new ViewerItem(null, dir.resolve("2023/07/IMG_1.HEIC"), 2023, t, false),
                new ViewerItem(null, dir.resolve("2023/07/img_1.mov"), 2023, t, true),
                new ViewerItem(null, dir.resolve("2023/07/clip.mp4"), 2023, t, true),
                new ViewerItem(null, dir.resolve("misc/x.jpg"), 0, t, false));
        GalleryView gallery = Fx.call(() -> new GalleryView(m -> { }, () -> { }));
        Label counter = (Label) gallery.lookup(".gallery-counter");
        Fx.run(() -> gallery.setItems(items));
        // Three of four items are shown: the .mov hides behind its HEIC photo and is counted as
        // one Live; the two photos are the HEIC and x.jpg, the one video is clip.mp4.
        assertEquals("3 éléments · 2 photos · 1 vidéos · 1 Live", Fx.call(counter::getText));
        Fx.run(() -> gallery.lookupAll(".gallery-segment-button").stream().map(ToggleButton.class::cast)
                .filter(b -> b.getText().equals("Vidéos")).findFirst().orElseThrow().fire());
        // Under "Vidéos" the Live video is listed too, and the counter drops its Live part.
        assertEquals("2 éléments · 0 photos · 2 vidéos", Fx.call(counter::getText));
    }
}
