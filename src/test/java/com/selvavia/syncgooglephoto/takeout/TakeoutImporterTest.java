/*
 * Tests TakeoutImporter from start to end. Each test builds a zip or a folder export on disk,
 * starts the importer and polls isRunning until the run ends. It then checks the files under the
 * library root, the persisted stats, the summary and the report. Each importer keeps its stats
 * file, sync index and data directory under the test's "data" folder, so indexExistingFiles and a
 * later import on the same importer share one index. The stop tests call stop() from inside the
 * log listener, so the stop lands at a known point between copies.
 */
package com.selvavia.syncgooglephoto.takeout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvavia.syncgooglephoto.sync.SyncListener;
import com.selvavia.syncgooglephoto.sync.SyncStats;
import com.selvavia.syncgooglephoto.sync.SyncStatsStore;
import com.selvavia.syncgooglephoto.sync.ThumbnailService;
import com.selvavia.syncgooglephoto.ui.TestLibrary;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Job 15: Takeout import and index of existing files, through TakeoutImporter as TakeoutPanel creates it. */
@Timeout(60)
public class TakeoutImporterTest {

    /**
     * A fresh directory per test, so every test starts with an empty index and no stats file.
     */
    @TempDir
    Path tmp;

    /** Importer wired as TakeoutPanel.createImporter; the listener hands every log line to log. */
    private TakeoutImporter importer(Consumer<String> log) {
        // Only onLog is forwarded; the tests observe the run through log lines and the files it
        // leaves behind.
        SyncListener listener = new SyncListener() {
            public void onLog(String message) { log.accept(message); }
            public void onStatsUpdated(SyncStats stats) { }
            public void onStateChanged(String message) { }
            public void onPickerUri(String uri) { }
            public void onSessionStatus(String message) { }
            public void onNextBlockReady(String token, int index, String blockId) { }
        };
        // The stats XML, the sync index and the data directory all sit under tmp/data; the first
        // test reads takeout-stats.xml back from this same path.
        Path data = tmp.resolve("data");
        return new TakeoutImporter(listener, new ThumbnailService(),
                new SyncStatsStore(data.resolve("takeout-stats.xml")), data.resolve("sync-index.txt"), data);
    }

    /**
     * An 8x6 image whose corner pixel is rgb, so different colours give different photo content;
     * the duplicate case reuses one byte array rather than calling this twice.
     */
    public static byte[] jpeg(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, rgb);
        return TestLibrary.encode(image, "jpg");
    }

    /**
     * Builds a Takeout-style sidecar whose photoTakenTime.timestamp is epoch seconds held in a
     * string; for example "2021-03-15T12:00:00Z" becomes "1615809600". The title is inserted as
     * is.
     */
    public static byte[] sidecar(String title, String isoTime) {
        return ("{\"title\":\"" + title + "\",\"photoTakenTime\":{\"timestamp\":\""
                + Instant.parse(isoTime).getEpochSecond() + "\"}}").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Entries are written in the map's iteration order, which Map.of leaves unspecified, so no
     * test may depend on the order of entries in the zip.
     */
    public static void zip(Path file, Map<String, byte[]> entries) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file))) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(e.getKey()));
                out.write(e.getValue());
                out.closeEntry();
            }
        }
    }

    public static void awaitEnd(TakeoutImporter importer) throws InterruptedException {
        while (importer.isRunning()) {
            Thread.sleep(20);
        }
    }

    @Test
    void importsZipIntoDateFoldersAndSkipsContentAlreadyInTheLibrary() throws Exception {
        // The library already holds one dated file, old.jpg under 2018/05, whose bytes reappear in
        // the zip.
        Path root = tmp.resolve("photos");
        byte[] known = jpeg(0xff0000);
        Files.createDirectories(root.resolve("2018/05"));
        Files.write(root.resolve("2018/05/old.jpg"), known);
        String p = "Takeout/Google Photos/";
        Path zip = tmp.resolve("takeout-001.zip");
        // Four photos and three sidecars: a.jpg uses the ".supplemental-me.json" suffix, b.jpg the
        // plain ".json", sans-date.jpg has none, and copie.jpg carries the same bytes as old.jpg.
        zip(zip, Map.of(
                p + "Photos from 2021/a.jpg", jpeg(0x00ff00),
                p + "Photos from 2021/a.jpg.supplemental-me.json", sidecar("a.jpg", "2021-03-15T12:00:00Z"),
                p + "Vacances/b.jpg", jpeg(0x0000ff),
                p + "Vacances/b.jpg.json", sidecar("b.jpg", "2019-07-15T12:00:00Z"),
                p + "Vacances/sans-date.jpg", jpeg(0xffff00),
                p + "Photos from 2020/copie.jpg", known,
                p + "Photos from 2020/copie.jpg.json", sidecar("copie.jpg", "2020-06-15T12:00:00Z")));
        TakeoutImporter importer = importer(m -> { });

        // "Indexer les fichiers existants": the library's file enters the index once.
        assertEquals(1, importer.indexExistingFiles(root));
        // A second pass adds nothing because old.jpg is already indexed, so the count is of new
        // entries only.
        assertEquals(0, importer.indexExistingFiles(root));

        // start returns while the import runs on other threads, hence the wait below.
        importer.start(List.of(zip), root, 2, true, false);
        awaitEnd(importer);

        // The sidecar date picks the year/month folder: 2021-03-15 gives 2021/03.
        assertTrue(Files.isRegularFile(root.resolve("2021/03/a.jpg")));
        // The album name "Vacances" does not decide the folder; the sidecar date 2019-07 does.
        assertTrue(Files.isRegularFile(root.resolve("2019/07/b.jpg")));
        // Without a sidecar the photo goes under unknown/ and keeps its album folder name.
        assertTrue(Files.isRegularFile(root.resolve("unknown/Vacances/sans-date.jpg")));
        // copie.jpg is skipped because its content matches old.jpg, which was indexed before the
        // run.
        assertFalse(Files.exists(root.resolve("2020/06/copie.jpg")), "same bytes as old.jpg: not copied twice");
        // Thumbnails mirror the photo's relative path under vignettes/.
        assertTrue(Files.isRegularFile(root.resolve("vignettes/2021/03/a.jpg")));
        // A new store on the same file shows the stats were written to disk, not just held in
        // memory.
        SyncStats stats = new SyncStatsStore(tmp.resolve("data/takeout-stats.xml")).read();
        // Four discovered counts media only, not the three sidecars: three copied, one skipped
        // (copie.jpg), none failed.
        assertEquals(List.of(4L, 3L, 1L, 0L),
                List.of(stats.getTotalDiscovered(), stats.getDownloaded(), stats.getSkipped(), stats.getFailed()));
        TakeoutSummary summary = importer.getLastSummary();
        // bySidecar is 3 because a, b and copie all had sidecars, even though copie was then
        // skipped as a duplicate.
        assertEquals(List.of(3L, 1L, 1L), List.of(summary.bySidecar(), summary.noDate(), summary.duplicate()));
        assertTrue(importer.isLastCompleted());
        assertTrue(Files.readString(importer.getLastReport()).startsWith("IMPORT TAKEOUT"));
    }

    /** Issue 6 item 4: once stop() is asked, the copies still queued end without copying. */
    @Test
    void stopEndsTheQueuedCopies() throws Exception {
        // A plain folder export rather than a zip, with 200 files in one album.
        Path source = Files.createDirectories(tmp.resolve("export/Album"));
        for (int i = 0; i < 200; i++) {
            // Each file's first byte is i cast to a byte, so all 200 contents differ and none is
            // skipped as a duplicate.
            Files.write(source.resolve("f" + i + ".jpg"), new byte[]{(byte) i, 1, 2});
        }
        Path root = tmp.resolve("photos");
        AtomicInteger copied = new AtomicInteger();
        // A one-element array lets the listener lambda reach the importer that the same statement
        // creates.
        TakeoutImporter[] importer = new TakeoutImporter[1];
        importer[0] = importer(m -> {
            // Asked from the copy worker itself after its third copy, so the stop comes before the next task.
            if (m.startsWith("Importé") && copied.incrementAndGet() == 3) {
                importer[0].stop();
            }
        });
        importer[0].start(List.of(tmp.resolve("export")), root, 1, true, false);
        awaitEnd(importer[0]);
        // A pause after the run ends, so any copy still running late would show up in the count
        // below.
        Thread.sleep(500);
        // The files have no sidecars, so they land under unknown/Album.
        try (Stream<Path> files = Files.list(root.resolve("unknown/Album"))) {
            // At most four: the three logged copies plus one that may already be in flight when
            // stop() arrives.
            assertTrue(files.count() <= 4, "copies went on after stop()");
        }
    }

    /** Issue 10: a stop lets the copies in flight finish before the zip is closed, and is no error. */
    @Test
    void stopWaitsForTheCopyInFlightAndIsNoError() throws Exception {
        Path zip = tmp.resolve("takeout-001.zip");
        zip(zip, Map.of("Takeout/Google Photos/Album/a.jpg", jpeg(0xff0000),
                "Takeout/Google Photos/Album/b.jpg", jpeg(0x00ff00)));
        Path root = tmp.resolve("photos");
        List<String> logs = new CopyOnWriteArrayList<>();
        // copying tells the test the worker has reached its first "Importé" log; release lets the
        // worker go on.
        CountDownLatch copying = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        TakeoutImporter importer = importer(m -> {
            logs.add(m);
            if (m.startsWith("Importé")) {
                // The copy worker holds here, its task still running, until released.
                copying.countDown();
                try {
                    // A bounded wait, so a worker can never stay stuck past 30 s if the release
                    // never comes.
                    release.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that catching the exception cleared.
                    Thread.currentThread().interrupt();
                }
            }
        });
        importer.start(List.of(zip), root, 1, true, false);
        // From here a copy is known to be in flight and held.
        assertTrue(copying.await(30, TimeUnit.SECONDS));
        importer.stop();
        Thread.sleep(500);
        // After 500 ms with the worker still held, the run must not have finished its listing, so
        // stop() is waiting for the copy.
        assertFalse(importer.getStats().isListingComplete(), "the run ended with a copy still running");
        // Letting the held copy finish allows the run to close the zip and end.
        release.countDown();
        awaitEnd(importer);

        // The stop must log no "Erreur" line; on failure the assertion message lists every log
        // line.
        assertTrue(logs.stream().noneMatch(l -> l.startsWith("Erreur")), logs::toString);
        assertEquals(0, importer.getStats().getFailed());
    }
}
