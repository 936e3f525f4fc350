/*
 * Checks that retrying failed downloads does not reset the trial count. The test seeds a client
 * secret, an account and a config naming both, then starts a trial licence on the FX thread,
 * records 100 downloads and puts one failed item in the coordinator before running onRetryFailed.
 * Once the retry reports progress it is stopped, and the trial count must still be 100 in memory
 * and in the saved file.
 */
package com.selvavia.syncgooglephoto.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selvavia.syncgooglephoto.config.ConfigStore;
import com.selvavia.syncgooglephoto.google.PickedMediaItem;
import com.selvavia.syncgooglephoto.licence.TrialGuard;
import com.selvavia.syncgooglephoto.sync.SyncCoordinator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Issue 6 item 2: "Réessayer les échecs" keeps the trial count of the earlier sync. */
class RetryFailedTrialTest {

    @TempDir
    Path home;

    @Test
    @Timeout(60)
    void retryFailedKeepsTrialCount() throws Exception {
        Path dataDir = Files.createDirectories(home.resolve(".syncgooglephoto"));
        Files.writeString(dataDir.resolve("client_secret.json"), "{\"installed\":{\"client_id\":\"id\"}}");
        // An account entry whose email matches auth.last.account below, with an access and a
        // refresh token.
        Files.writeString(dataDir.resolve("accounts.json"),
                "[{\"email\":\"ana@example.com\",\"accessToken\":\"a\",\"refreshToken\":\"r\"}]");
        try (MainWindow w = MainWindow.open(home, "auth.last.account=ana@example.com\nauth.client.secret.path="
                + dataDir.resolve("client_secret.json") + "\n")) {
            SyncCoordinator coordinator = w.get("coordinator");
            Fx.call(() -> {
                // A trial licence (as checkAccessAsync sets it), then a sync that downloaded 100 media
                // (onStart, then onStatsUpdated) and left one failure.
                w.<TrialGuard>get("trialGuard").configure(true, 500);
                w.controller.trialSessionStarted();
                // Counts 100 downloads against the trial, as the first sync would have done.
                w.controller.enforceTrial(100, () -> { });
                PickedMediaItem item = new PickedMediaItem();
                item.setId("x");
                // failedItems is private to the coordinator, so it is reached by reflection; the
                // single item gives the retry something to do.
                MainWindow.<List<SyncCoordinator.FailedItem>>field(coordinator, "failedItems")
                        .add(new SyncCoordinator.FailedItem(item, "x.jpg", "Erreur download: 500"));
                // handle must run on the FX thread, hence inside Fx.call.
                return w.handle("onRetryFailed");
            });
            // The retry's first stats update has reached the FX thread once the progress shows its total.
            Label progress = w.get("progressLabel");
            // Waits up to 100 × 50 ms = 5 s for "Total: 1"; it stops polling without failing when
            // that text never appears.
            for (int i = 0; i < 100 && !Fx.call(progress::getText).contains("Total: 1"); i++) {
                Thread.sleep(50);
            }
            // The coordinator is stopped and awaited so nothing can change the trial count during
            // the asserts.
            coordinator.stop();
            MainWindow.waitFor(() -> !coordinator.isRunning());
            assertEquals(100, w.controller.config().getTrialUsed());
            // A separate ConfigStore on the file proves the value was persisted, not only held by
            // the controller.
            assertEquals(100, new ConfigStore(dataDir.resolve("config.properties")).load().getTrialUsed());
        }
    }
}
