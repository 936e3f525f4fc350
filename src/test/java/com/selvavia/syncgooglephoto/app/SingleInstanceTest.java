/*
 * Checks the hand-over between launches sharing one data folder. The first acquire owns
 * instance.port, later acquires return false and make the first run its show callback, and only
 * the owner's release removes the port file.
 */
package com.selvavia.syncgooglephoto.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Job 1 (issue 6 item 1): later launches hand over to the first, even after one of them quit. */
@Timeout(20)
class SingleInstanceTest {

    @Test
    void laterLaunchesHandOverToTheFirst(@TempDir Path dataDir) throws Exception {
        Semaphore shown = new Semaphore(0);
        SingleInstance first = new SingleInstance(dataDir);
        assertTrue(first.acquire(shown::release));
        // Saved to prove that a later launch's release leaves the owner's port file untouched.
        String port = Files.readString(dataDir.resolve("instance.port"));
        try {
            SingleInstance second = new SingleInstance(dataDir);
            assertFalse(second.acquire(() -> { }));
            // The semaphore gets one permit per show callback, so each later launch must release
            // it once.
            assertTrue(shown.tryAcquire(5, TimeUnit.SECONDS), "first window brought forward");
            // As SyncGooglePhotoApp.stop after the hand-over: the first's port file stays.
            second.release();
            assertEquals(port, Files.readString(dataDir.resolve("instance.port")));
            assertFalse(new SingleInstance(dataDir).acquire(() -> { }), "third launch hands over");
            assertTrue(shown.tryAcquire(5, TimeUnit.SECONDS));
        } finally {
            first.release();
        }
        // Once the owner releases, the port file is gone.
        assertFalse(Files.exists(dataDir.resolve("instance.port")));
    }
}
