package com.selvavia.syncgooglephoto.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selvavia.syncgooglephoto.app.FileLog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: the main view loads with its controller and onStageReady restores the saved settings. */
class MainViewStartTest {

    @TempDir
    Path home;

    @Test
    void startRestoresTabsAndSettings() throws Exception {
        System.setProperty("user.home", home.toString());
        Path dataDir = Files.createDirectories(home.resolve(".syncgooglephoto"));
        Files.writeString(dataDir.resolve("config.properties"), "download.dir=" + home.resolve("photos")
                + "\nthread.count=7\nui.last.tab=3\nonboarding.done=true\n");
        // As SyncGooglePhotoApp.start: the log first, then the view and onStageReady.
        FileLog.init(dataDir);
        Parent root = Fx.call(() -> {
            FXMLLoader loader = new FXMLLoader(MainController.class.getResource(
                    "/com/selvavia/syncgooglephoto/main-view.fxml"));
            Parent view = loader.load();
            Stage stage = new Stage();
            stage.setScene(new Scene(view, 980, 680));
            stage.show();
            MainController controller = loader.getController();
            controller.onStageReady(stage);
            return view;
        });
        TabPane tabs = (TabPane) root.lookup("#mainTabPane");
        List<String> titles = tabs.getTabs().stream().map(Tab::getText).toList();
        assertEquals("Synchronisation", titles.get(0));
        assertEquals(List.of(true, true, true), List.of(titles.contains("Galerie"),
                titles.contains("Couverture"), titles.contains("Tutoriel Google")));
        assertEquals(3, tabs.getSelectionModel().getSelectedIndex());
        assertEquals(7, ((Spinner<?>) root.lookup("#threadCountSpinner")).getValue());
    }
}
