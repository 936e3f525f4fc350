package com.selvavia.syncgooglephoto.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selvavia.syncgooglephoto.app.FileLog;
import com.selvavia.syncgooglephoto.config.ConfigStore;
import com.selvavia.syncgooglephoto.google.PickedMediaItem;
import com.selvavia.syncgooglephoto.licence.TrialGuard;
import com.selvavia.syncgooglephoto.sync.SyncCoordinator;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.stage.Stage;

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
        System.setProperty("user.home", home.toString());
        Path dataDir = Files.createDirectories(home.resolve(".syncgooglephoto"));
        Files.writeString(dataDir.resolve("client_secret.json"), "{\"installed\":{\"client_id\":\"id\"}}");
        Files.writeString(dataDir.resolve("accounts.json"),
                "[{\"email\":\"ana@example.com\",\"accessToken\":\"a\",\"refreshToken\":\"r\"}]");
        Files.writeString(dataDir.resolve("config.properties"), "download.dir=" + home.resolve("photos")
                + "\nonboarding.done=true\nauth.last.account=ana@example.com\nauth.client.secret.path="
                + dataDir.resolve("client_secret.json") + "\n");
        FileLog.init(dataDir);
        MainController controller = Fx.call(() -> {
            FXMLLoader loader = new FXMLLoader(MainController.class.getResource(
                    "/com/selvavia/syncgooglephoto/main-view.fxml"));
            Parent view = loader.load();
            Stage stage = new Stage();
            stage.setScene(new Scene(view, 980, 680));
            stage.show();
            MainController c = loader.getController();
            c.onStageReady(stage);
            return c;
        });
        SyncCoordinator coordinator = (SyncCoordinator) field(controller, "coordinator");
        Fx.run(() -> {
            // A trial licence (as checkAccessAsync sets it), then a sync that downloaded 100 media
            // (onStart, then onStatsUpdated) and left one failure.
            ((TrialGuard) field(controller, "trialGuard")).configure(true, 500);
            controller.trialSessionStarted();
            controller.enforceTrial(100, () -> { });
            PickedMediaItem item = new PickedMediaItem();
            item.setId("x");
            ((List<SyncCoordinator.FailedItem>) field(coordinator, "failedItems"))
                    .add(new SyncCoordinator.FailedItem(item, "x.jpg", "Erreur download: 500"));
            try {
                var retry = MainController.class.getDeclaredMethod("onRetryFailed");
                retry.setAccessible(true);
                retry.invoke(controller);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        // The retry's first stats update has reached the FX thread once the progress shows its total.
        Label progress = (Label) field(controller, "progressLabel");
        for (int i = 0; i < 100 && !Fx.call(progress::getText).contains("Total: 1"); i++) {
            Thread.sleep(50);
        }
        coordinator.stop();
        MainWindow.waitFor(() -> !coordinator.isRunning());
        assertEquals(100, controller.config().getTrialUsed());
        assertEquals(100, new ConfigStore(dataDir.resolve("config.properties")).load().getTrialUsed());
    }

    private static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
