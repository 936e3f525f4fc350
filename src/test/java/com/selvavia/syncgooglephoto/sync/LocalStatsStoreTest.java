/*
 * Writes a tiny library and checks LocalStatsStore. read() of a missing or unparsable file yields
 * a default LocalStats. scanAndSave counts the files and persists the result, and a new store
 * reads the same counts and timestamp back.
 */
package com.selvavia.syncgooglephoto.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What job 14 (local stats) counts, and its saved copy shown at the next start. */
class LocalStatsStoreTest {

    @TempDir
    Path dir;

    static List<Long> counts(LocalStats s) {
        return List.of(s.getTotalFiles(), s.getTotalBytes(), s.getPhotoCount(), s.getPhotoBytes(),
                s.getVideoCount(), s.getVideoBytes());
    }

    @Test
    void countsEveryFileOutsideWorkFoldersAndReadsItBack() throws Exception {
        // Creates lib/2023/07, then climbs back to lib to use it as the library root.
        Path root = Files.createDirectories(dir.resolve("lib/2023/07")).getParent().getParent();
        Files.write(root.resolve("2023/07/a.jpg"), new byte[100]);
        Files.write(root.resolve("2023/07/b.MOV"), new byte[300]);
        Files.write(root.resolve("2023/07/a.json"), new byte[7]);
        Files.write(root.resolve("2023/07/c.jpg.part"), new byte[50]);
        Files.write(Files.createDirectories(root.resolve("vignettes/2023/07")).resolve("a.jpg"), new byte[20]);
        Path file = dir.resolve("data/local-stats.json");
        // With no file yet, read gives the defaults.
        assertEquals(counts(new LocalStats()), counts(new LocalStatsStore(file).read()));

        LocalStats scanned = new LocalStatsStore(file).scanAndSave(root);
        // Three files count, 100 + 300 + 7 = 407 bytes. The .json file counts only in the totals;
        // the .part file and the vignettes thumbnail are not counted, and the photo and video
        // tallies get one each.
        assertEquals(List.of(3L, 407L, 1L, 100L, 1L, 300L), counts(scanned));
        LocalStats read = new LocalStatsStore(file).read();
        assertEquals(List.of(counts(scanned), scanned.getUpdatedAt()), List.of(counts(read), read.getUpdatedAt()));
        // Corrupt JSON falls back to the defaults instead of failing.
        Files.writeString(file, "{broken");
        assertEquals(counts(new LocalStats()), counts(new LocalStatsStore(file).read()));
    }
}
