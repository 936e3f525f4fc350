package com.selvavia.syncgooglephoto.ui;

import static com.selvavia.syncgooglephoto.takeout.TakeoutImporterTest.awaitEnd;
import static com.selvavia.syncgooglephoto.takeout.TakeoutImporterTest.jpeg;
import static com.selvavia.syncgooglephoto.takeout.TakeoutImporterTest.sidecar;
import static com.selvavia.syncgooglephoto.takeout.TakeoutImporterTest.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvavia.syncgooglephoto.app.FileLog;
import com.selvavia.syncgooglephoto.takeout.TakeoutSummary;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Job 15 in the main window: new-zip detection for the automatic import, then Analyser and its report. */
@Timeout(60)
class TakeoutPanelTest {

    @TempDir
    Path home;

    /** Polls the condition on the FX thread for up to 10 s (the importer's listener posts its end there). */
    private static boolean within(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (Fx.call(condition)) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    void importedZipsAreNoLongerNewAndAnalyseOpensItsReportWithoutCopying() throws Exception {
        System.setProperty("user.home", home.toString());
        Path dataDir = Files.createDirectories(home.resolve(".syncgooglephoto"));
        Path root = home.resolve("photos");
        Path exports = Files.createDirectories(home.resolve("exports"));
        Path zip1 = exports.resolve("takeout-001.zip");
        zip(zip1, Map.of("Takeout/Google Photos/A/a.jpg", jpeg(0x00ff00),
                "Takeout/Google Photos/A/a.jpg.json", sidecar("a.jpg", "2021-03-15T12:00:00Z")));
        Files.writeString(dataDir.resolve("config.properties"), "download.dir=" + root
                + "\nonboarding.done=true\ntakeout.sources=" + exports + "\n");
        FileLog.init(dataDir);
        FXMLLoader loader = new FXMLLoader(MainController.class.getResource(
                "/com/selvavia/syncgooglephoto/main-view.fxml"));
        Parent view = Fx.call(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene(loader.load(), 980, 680));
            stage.show();
            loader.<MainController>getController().onStageReady(stage);
            return loader.getRoot();
        });
        Field field = MainController.class.getDeclaredField("takeoutPanel");
        field.setAccessible(true);
        TakeoutPanel panel = (TakeoutPanel) field.get(loader.getController());
        // No licence: "Importer" stays disabled.
        assertTrue(Fx.call(() -> view.lookup("#takeoutStartButton").isDisabled()));
        assertEquals(List.of(zip1), Fx.call(panel::newZips));

        // Import behind the licence: started on the panel's importer as TakeoutPanel.start does.
        panel.importer().start(List.of(exports), root, 1, true, false);
        awaitEnd(panel.importer());
        assertTrue(Files.isRegularFile(root.resolve("2021/03/a.jpg")));
        assertTrue(within(() -> panel.newZips().isEmpty()), "imported zip still offered as new");
        Path zip2 = exports.resolve("takeout-002.zip");
        zip(zip2, Map.of("Takeout/Google Photos/B/b.jpg", jpeg(0x0000ff),
                "Takeout/Google Photos/B/b.jpg.json", sidecar("b.jpg", "2019-07-15T12:00:00Z")));
        assertEquals(List.of(zip2), Fx.call(panel::newZips));

        Fx.run(() -> ((Button) view.lookup("#takeoutAnalyseButton")).fire());
        assertTrue(within(() -> Window.getWindows().stream()
                .anyMatch(w -> w instanceof Stage s && "Analyse Takeout — rapport".equals(s.getTitle()))));
        TakeoutSummary summary = panel.importer().getLastSummary();
        assertEquals(List.of(true, 2L, 1L, 1L), List.of(summary.dryRun(), summary.total(),
                summary.alreadyPresent(), summary.toCopy()));
        assertFalse(Files.exists(root.resolve("2019/07/b.jpg")));
        assertEquals(List.of(zip2), Fx.call(panel::newZips));
    }
}
