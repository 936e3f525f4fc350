/*
 * Opens the main window with a thread count of 7 and a saved last tab of 3, then checks the tab
 * titles, the restored tab selection and the thread spinner. The window is closed by
 * try-with-resources.
 */
package com.selvavia.syncgooglephoto.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: the main view loads with its controller and onStageReady restores the saved settings. */
class MainViewStartTest {

    @TempDir
    Path home;

    @Test
    void startRestoresTabsAndSettings() throws Exception {
        // open adds a download folder and onboarding.done, so the wizard does not open over the
        // main view.
        try (MainWindow w = MainWindow.open(home, "thread.count=7\nui.last.tab=3\n")) {
            TabPane tabs = w.get("mainTabPane");
            List<String> titles = tabs.getTabs().stream().map(Tab::getText).toList();
            assertEquals("Synchronisation", titles.get(0));
            assertEquals(List.of(true, true, true), List.of(titles.contains("Galerie"),
                    titles.contains("Couverture"), titles.contains("Tutoriel Google")));
            // The index is zero-based, so ui.last.tab=3 selects the fourth tab.
            assertEquals(3, tabs.getSelectionModel().getSelectedIndex());
            assertEquals(7, ((Spinner<?>) w.get("threadCountSpinner")).getValue());
        }
    }
}
