/*
 * Checks FileLog's daily files. Seeding logs/ with old files before init must leave only the files
 * inside the kept window, plus today's file holding a header and the logged message.
 */
package com.selvavia.syncgooglephoto.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: one log file per day under logs/, kept 14 days. */
class FileLogTest {

    @Test
    void writesTodaysFileAndPurgesOlderThanFourteenDays(@TempDir Path dataDir) throws Exception {
        Path logs = Files.createDirectories(dataDir.resolve("logs"));
        LocalDate today = LocalDate.now();
        // The 15-day-old file must go, the 14-day-old file stays on the boundary, and a name that
        // is not a date is kept.
        for (String name : List.of(today.minusDays(15).toString(), today.minusDays(14).toString(), "notes")) {
            Files.writeString(logs.resolve("syncgooglephoto-" + name + ".log"), "old\n");
        }
        // A fresh process: no log file opened yet by an earlier test in this JVM.
        Field writer = FileLog.class.getDeclaredField("writer");
        // FileLog keeps its writer in a static field; clearing it makes init open today's file as
        // a fresh start would.
        writer.setAccessible(true);
        writer.set(null, null);
        FileLog.init(dataDir);
        FileLog.info("hello");
        try (Stream<Path> files = Files.list(logs)) {
            assertEquals(List.of("syncgooglephoto-" + today.minusDays(14) + ".log",
                    "syncgooglephoto-" + today + ".log", "syncgooglephoto-notes.log"),
                    files.map(p -> p.getFileName().toString()).sorted().toList());
        }
        String log = Files.readString(logs.resolve("syncgooglephoto-" + today + ".log"));
        // Today's file must contain the header written on opening and the logged line.
        assertTrue(log.contains("=== Sync Google Photo") && log.contains("] hello"), log);
    }
}
