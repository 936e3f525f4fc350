/*
 * Checks the library helpers in SyncSupport and the persistence in SyncStatsStore on a temporary
 * root. It covers the year/month layout with unknown for a missing date, and the partial hash
 * taken from a file or from a stream of known or unknown size. It also covers which paths count as
 * work folders and how file names are sanitised. Finally it checks a stats round trip and the
 * fallback to zero on a corrupt file.
 */
package com.selvavia.syncgooglephoto.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The library rules the sync, the Takeout import and the library views share. */
class SyncSupportTest {

    @TempDir
    Path root;

    @Test
    void layoutHashesAndWorkPaths() throws Exception {
        // Built in the system zone, so the expected 2023/07 holds in whatever zone the test runs.
        Instant july = ZonedDateTime.of(2023, 7, 9, 12, 0, 0, 0, ZoneId.systemDefault()).toInstant();
        assertEquals(root.resolve("2023").resolve("07"), SyncSupport.dateDirectory(july, root));
        assertEquals(root.resolve("unknown"), SyncSupport.dateDirectory(null, root));

        // A file downloaded by the sync and the same bytes read from a zip stream hash alike,
        // whether the stream's size is known or not; other bytes past the head differ by size.
        byte[] bytes = new byte[200_000];
        // Seeded so that every run hashes the same bytes.
        new Random(1).nextBytes(bytes);
        Path file = Files.write(root.resolve("a.jpg"), bytes);
        String hash = SyncSupport.partialHash(file);
        assertEquals(hash, SyncSupport.partialHash(new ByteArrayInputStream(bytes), bytes.length));
        // A size of 0 stands for an unknown size and must still give the file's hash.
        assertEquals(hash, SyncSupport.partialHash(new ByteArrayInputStream(bytes), 0));
        // Dropping the last byte leaves 199,999 bytes and gives a different hash.
        assertNotEquals(hash, SyncSupport.partialHash(new ByteArrayInputStream(bytes, 0, 199_999), 0));

        // Only vignettes, _doublons and _corrompus directly under the root are work folders; a
        // .part file or a vignettes folder deeper down is not.
        assertTrue(SyncSupport.isWorkPath(root, root.resolve("vignettes/2023/07/a.jpg")));
        assertTrue(SyncSupport.isWorkPath(root, root.resolve("_doublons/a.jpg")));
        assertTrue(SyncSupport.isWorkPath(root, root.resolve("_corrompus/a.jpg")));
        assertFalse(SyncSupport.isWorkPath(root, root.resolve("2023/07/a.jpg.part")));
        assertFalse(SyncSupport.isWorkPath(root, root.resolve("2023/vignettes/a.jpg")));
        // The slash and the colon become underscores, and a name made only of dots and spaces
        // falls back to the default given.
        assertEquals("a_b_.jpg", SyncSupport.sanitizeFilename("a/b:.jpg", "x"));
        assertEquals("x", SyncSupport.sanitizeFilename(" .. ", "x"));
    }

    @Test
    void statsRoundTripAndUnreadableFile() throws Exception {
        // Reading a missing file gives zeroed stats.
        SyncStatsStore store = new SyncStatsStore(root.resolve("data/stats.xml"));
        assertEquals(0, store.read().getDownloaded());
        SyncStats stats = new SyncStats();
        stats.setDownloaded(3);
        stats.setBytesDownloaded(1234);
        stats.setSessionId("s1");
        // Given two item times, read must return the earlier one as oldest and the later one as
        // newest.
        stats.recordItemTime(Instant.parse("2021-03-01T00:00:00Z"));
        stats.recordItemTime(Instant.parse("2023-07-01T00:00:00Z"));
        store.write(stats, null);
        SyncStats read = store.read();
        assertEquals(3, read.getDownloaded());
        assertEquals(1234, read.getBytesDownloaded());
        assertEquals("s1", read.getSessionId());
        assertEquals(Instant.parse("2021-03-01T00:00:00Z"), read.getOldestItemTime());
        assertEquals(Instant.parse("2023-07-01T00:00:00Z"), read.getNewestItemTime());
        // Unparsable XML falls back to empty stats rather than throwing.
        Files.writeString(root.resolve("data/stats.xml"), "garbage");
        assertEquals(0, store.read().getDownloaded());
    }
}
