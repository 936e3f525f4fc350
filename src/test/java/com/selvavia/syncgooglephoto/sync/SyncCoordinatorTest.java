/*
 * Drives SyncCoordinator against a StubServer that serves a media folder's files as the picked
 * items, using one account connected through AuthManagerTest.connect. A Recorder listener collects
 * logs, states and block announcements, and tests block on its queue because runs happen on the
 * coordinator's own threads. The first test downloads everything into year/month folders, then
 * restarts with a restored, chained session that skips all of it. The second stops a run during
 * its last page and expects the selection to be kept. The third retries a failure carried over
 * from an earlier run, which must end at once with a 404.
 */
package com.selvavia.syncgooglephoto.sync;

import static com.selvavia.syncgooglephoto.ui.TestLibrary.image;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selvavia.syncgooglephoto.app.StubServer;
import com.selvavia.syncgooglephoto.auth.AccountStore;
import com.selvavia.syncgooglephoto.auth.AuthManager;
import com.selvavia.syncgooglephoto.auth.AuthManagerTest;
import com.selvavia.syncgooglephoto.config.AppConfig;
import com.selvavia.syncgooglephoto.config.ConfigStore;
import com.selvavia.syncgooglephoto.google.PickedMediaItem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 6 and 7: picker session and sync download through SyncCoordinator, against the Google stand-in. */
@Timeout(90)
class SyncCoordinatorTest {
    static final String EMAIL = "ana@example.com";

    /**
     * Holds the media folder, client_secret.json and each test's data folders, and is shared by
     * all tests.
     */
    @TempDir
    static Path dir;
    static StubServer google;
    /**
     * One connected AuthManager serves every test, all on the same accounts.json under data.
     */
    static AuthManager auth;

    @BeforeAll
    static void connect() throws Exception {
        // The picked media: two photos and a video, dated (createTime = mtime) mid-month at noon UTC.
        Path media = Files.createDirectories(dir.resolve("media"));
        // A landscape JPEG and a portrait JPEG from TestLibrary.
        Files.write(media.resolve("a.jpg"), image(64, 48, "jpg"));
        Files.write(media.resolve("b.jpg"), image(48, 64, "jpg"));
        // Needs ffmpeg on the PATH to render one second of a test pattern as MPEG-4 into c.mp4;
        // any exit code other than zero fails the setup.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25",
                "-t", "1", "-c:v", "mpeg4", "-q:v", "2", media.resolve("c.mp4").toString()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        // Each file gets a different year and month, which the library layout turns into 2021/03,
        // 2022/11 and 2023/07.
        Files.setLastModifiedTime(media.resolve("a.jpg"), FileTime.from(Instant.parse("2021-03-15T12:00:00Z")));
        Files.setLastModifiedTime(media.resolve("b.jpg"), FileTime.from(Instant.parse("2022-11-15T12:00:00Z")));
        Files.setLastModifiedTime(media.resolve("c.mp4"), FileTime.from(Instant.parse("2023-07-15T12:00:00Z")));
        google = new StubServer("GoogleStub", StubServer.GOOGLE_PORT, media, EMAIL, dir.resolve("client_secret.json"));
        auth = new AuthManager(new AccountStore(dir.resolve("data/accounts.json")));
        auth.loadClientConfig(dir.resolve("client_secret.json"));
        // Runs the OAuth flow once, so that every test can get tokens for EMAIL.
        AuthManagerTest.connect(auth);
    }

    @AfterAll
    static void stopStub() throws InterruptedException {
        google.close();
    }

    /** Records what the coordinator reports to MainController. */
    static class Recorder implements SyncListener {
        /**
         * Thread-safe collections, because callbacks arrive from the coordinator's threads while
         * the test thread reads them.
         */
        final List<String> logs = new CopyOnWriteArrayList<>();
        /**
         * States and "block n" entries share one queue, so await sees them in arrival order.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        /**
         * Volatile so that the test thread sees the latest value a worker thread wrote.
         */
        volatile String pickerUri;
        volatile String status;
        volatile SyncStats stats;

        public void onLog(String message) { logs.add(message); }
        public void onStatsUpdated(SyncStats s) { stats = s; }
        public void onStateChanged(String state) { events.add(state); }
        public void onPickerUri(String uri) { pickerUri = uri; }
        public void onSessionStatus(String message) { status = message; }
        public void onNextBlockReady(String uri, int index, String range) { events.add("block " + index); }

        /**
         * Skips events until the wanted one arrives. Each poll waits up to 60 seconds, and a null
         * result, meaning nothing arrived in that time, fails with "no <event>".
         */
        void await(String event) throws InterruptedException {
            String e;
            while (!event.equals(e = events.poll(60, TimeUnit.SECONDS))) {
                assertTrue(e != null, "no " + event);
            }
        }
    }

    @Test
    void syncDownloadsPickedMediaIntoMonthFoldersOnceThenSkipsThem() throws Exception {
        Path data = dir.resolve("data");
        Path library = dir.resolve("library");
        ConfigStore configStore = new ConfigStore(data.resolve("config.properties"));
        AppConfig config = configStore.load();
        config.setDownloadDir(library);
        // Off for the first run, so the run ends after one selection and reports stopped.
        config.setChainSessions(false);
        SyncStatsStore statsStore = new SyncStatsStore(data.resolve("stats.xml"));
        Recorder listener = new Recorder();
        SyncCoordinator coordinator = new SyncCoordinator(auth, configStore, statsStore, listener, new ThumbnailService());

        // Creating the session reports its picker URI, and opening that URI plays the user
        // confirming the selection.
        coordinator.createPickerSession(config, EMAIL);
        AuthManagerTest.open(listener.pickerUri);
        // start returns at once; the run is over when the listener reports "stopped".
        coordinator.start(config, EMAIL);
        listener.await("stopped");
        for (String file : List.of("2021/03/a.jpg", "2022/11/b.jpg", "2023/07/c.mp4")) {
            assertTrue(Files.size(library.resolve(file)) > 0, file);
            // Thumbnails mirror the file's path under vignettes with a .jpg extension, the video
            // included, so c.mp4 gives vignettes/2023/07/c.jpg.
            assertTrue(Files.isRegularFile(library.resolve("vignettes").resolve(file.replaceAll("\\.\\w+$", ".jpg"))), file);
        }
        // The stats store must record 3 downloads, split into 2 photos and 1 video, with no
        // failures.
        SyncStats saved = statsStore.read();
        assertEquals(List.of(3L, 2L, 1L, 0L), List.of(saved.getDownloaded(), saved.getPhotosDownloaded(),
                saved.getVideosDownloaded(), saved.getFailed()));
        // Each file is indexed by its Picker id and by its content hash.
        assertEquals(6, Files.readAllLines(data.resolve("sync-index.txt")).size());

        // Next program start: the new selection is restored, and a chained run skips every file,
        // then waits on block 2 until stopped.
        coordinator.createPickerSession(config, EMAIL);
        // Confirming a second session before the restart means the saved last session id names an
        // already validated selection.
        AuthManagerTest.open(listener.pickerUri);
        AppConfig restored = configStore.load();
        String firstSession = restored.getLastSessionId();
        // A new coordinator on the same stores, as at the next program start.
        SyncCoordinator restarted = new SyncCoordinator(auth, configStore, statsStore, listener, new ThumbnailService());
        restarted.restoreSession(restored, EMAIL);
        assertTrue(listener.status.startsWith("Session restaurée, sélection déjà validée"), listener.status);
        // Chaining makes the run go on to block 2 instead of stopping after this selection.
        restored.setChainSessions(true);
        restarted.start(restored, EMAIL);
        listener.await("block 2");
        // All 3 files of the restored selection are skipped and none is downloaded.
        assertEquals(List.of(0L, 3L), List.of(listener.stats.getDownloaded(), listener.stats.getSkipped()));
        // Stopped while it polls block 2's session: a stop, not an error.
        while (!"En attente de la sélection dans le Picker...".equals(listener.status)) {
            // Waits for the polling status, so that the stop lands while block 2 waits rather than
            // before it starts.
            Thread.sleep(10);
        }
        restarted.stop();
        listener.await("stopped");
        // Block 2 saved its own session id, so the saved id differs from the restored one.
        assertNotEquals(firstSession, configStore.load().getLastSessionId());
        assertTrue(listener.logs.stream().noneMatch(l -> l.startsWith("Erreur")), "stop reported as an error");
    }

    /** Issue 10: a stop during the last page of a selection keeps that selection for the next start. */
    @Test
    void stopDuringTheLastPageKeepsTheSelection() throws Exception {
        // Uses its own config, library and stats under cut.
        ConfigStore configStore = new ConfigStore(dir.resolve("cut/config.properties"));
        AppConfig config = configStore.load();
        config.setDownloadDir(dir.resolve("cut/library"));
        config.setChainSessions(false);
        // Counted down once the coordinator logs the stop request, which releases the listing
        // thread.
        CountDownLatch stopAsked = new CountDownLatch(1);
        // A one-slot array, so that the anonymous listener can reach the coordinator created after
        // it.
        SyncCoordinator[] coordinator = new SyncCoordinator[1];
        Recorder listener = new Recorder() {
            @Override
            public void onLog(String message) {
                super.onLog(message);
                try {
                    if (message.startsWith("Page items=")) {
                        // The listing thread, before it queues the items of the selection's only, so last, page.
                        new Thread(coordinator[0]::stop).start();
                        // Waits up to 30 seconds for the stopper to log its request, so the stop
                        // is in effect before the listing thread goes on.
                        assertTrue(stopAsked.await(30, TimeUnit.SECONDS));
                    } else if (message.equals("Arrêt demandé...")) {
                        // Holds the stopper back until the run ends: the listing thread sees the stop by its flag alone.
                        stopAsked.countDown();
                        // This loop runs on the stopper's thread, and the listing thread has
                        // already been released to finish the run.
                        while (coordinator[0].isRunning()) {
                            Thread.sleep(10);
                        }
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag instead of swallowing it.
                    Thread.currentThread().interrupt();
                }
            }
        };
        coordinator[0] = new SyncCoordinator(auth, configStore, new SyncStatsStore(dir.resolve("cut/stats.xml")),
                listener, new ThumbnailService());
        coordinator[0].createPickerSession(config, EMAIL);
        AuthManagerTest.open(listener.pickerUri);
        // The id of the session just created, which the stopped run must leave saved.
        String session = config.getLastSessionId();

        coordinator[0].start(config, EMAIL);
        listener.await("stopped");
        // The saved session is unchanged, so the next start can restore this selection; no
        // completion log may appear.
        assertEquals(session, configStore.load().getLastSessionId());
        assertTrue(listener.logs.stream().noneMatch(l -> l.equals("Synchronisation terminée")), listener.logs::toString);
    }

    @Test
    void nonRetryableDownloadStatusIsNotRetried() throws Exception {
        ConfigStore configStore = new ConfigStore(dir.resolve("retry/config.properties"));
        AppConfig config = configStore.load();
        config.setDownloadDir(dir.resolve("retry/library"));
        Recorder listener = new Recorder();
        SyncCoordinator coordinator = new SyncCoordinator(auth, configStore,
                new SyncStatsStore(dir.resolve("retry/stats.xml")), listener, new ThumbnailService());
        // A failure kept from an earlier run, whose media the stand-in no longer has (404).
        PickedMediaItem gone = new ObjectMapper().readValue("{\"id\":\"gone\",\"mediaFile\":{\"baseUrl\":"
                + "\"http://127.0.0.1:" + StubServer.GOOGLE_PORT + "/media/Z29uZQ\",\"mimeType\":\"image/jpeg\","
                + "\"filename\":\"gone.jpg\"}}", PickedMediaItem.class);
        // failedItems is private, so reflection seeds it, and the cast below is unchecked.
        var failed = SyncCoordinator.class.getDeclaredField("failedItems");
        failed.setAccessible(true);
        ((List<SyncCoordinator.FailedItem>) failed.get(coordinator)).add(new SyncCoordinator.FailedItem(gone, "gone.jpg", "?"));

        // Timing proves there was no backoff: a 404 must fail at once, well under 2 seconds.
        long started = System.nanoTime();
        coordinator.retryFailed(config, EMAIL);
        listener.await("stopped");
        assertTrue(System.nanoTime() - started < 2_000_000_000L, "waited for a retry");
        // No log starts with "Tentative", so no retry attempt was announced.
        assertTrue(listener.logs.stream().noneMatch(l -> l.startsWith("Tentative")), listener.logs::toString);
        // The item stays in the failed list, now carrying the 404 error.
        assertEquals("Erreur download: 404", coordinator.getFailedItems().get(0).error());
    }
}
