/*
 * Builds a small library (a finished photo, a ".part" file, a copy under _doublons and the
 * orientation marker) and opens the window with startup launch and a mirror folder set. It then
 * checks the startup checkbox, the saving of auto-import and reminder days, the reminder before
 * and after a recorded backup, and two mirror runs. A last mirror run is made on MirrorService
 * directly with a stop condition.
 */
package com.selvavia.syncgooglephoto.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvavia.syncgooglephoto.config.AppConfig;
import com.selvavia.syncgooglephoto.config.ConfigStore;
import com.selvavia.syncgooglephoto.mirror.MirrorService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Job 16: the settings controls through MainController and SettingsPanel. */
@Timeout(90)
class SettingsTest {

    @TempDir
    Path home;

    @Test
    void startupReminderAutoImportAndMirror() throws Exception {
        Path photos = home.resolve("photos");
        Files.createDirectories(photos.resolve("2023/07"));
        Files.writeString(photos.resolve("2023/07/a.jpg"), "a");
        // A partial download, expected to be left out of the mirror (see the assert after the
        // first run).
        Files.writeString(photos.resolve("2023/07/b.jpg.part"), "b");
        Files.writeString(Files.createDirectories(photos.resolve("_doublons")).resolve("c.jpg"), "c");
        // Marker present, so the start's orientation fix does not write into the library meanwhile.
        Files.writeString(Files.createDirectories(photos.resolve("vignettes")).resolve(".orientation-v1"), "x");
        Path mirror = home.resolve("mirror");

        try (MainWindow w = MainWindow.open(home, "startup.launch=true\nmirror.dir=" + mirror + "\n")) {
            // Off Windows: disabled, showing the saved preference.
            CheckBox startup = w.get("startupCheckBox");
            assertEquals(List.of(true, true), List.of(startup.isDisabled(), startup.isSelected()));

            CheckBox auto = w.get("takeoutAutoCheckBox");
            Spinner<Integer> days = w.get("reminderDaysSpinner");
            Fx.run(() -> {
                auto.setSelected(true);
                // The spinner is set before the toggle handler runs; the assert shows the handler
                // saves both values.
                days.getValueFactory().setValue(7);
            });
            w.fire("onTakeoutAutoToggle");
            AppConfig saved = ConfigStore.defaultStore().load();
            assertEquals(List.of(true, 7), List.of(saved.isTakeoutAuto(), saved.getReminderDays()));

            SettingsPanel settings = w.get("settingsPanel");
            // With no backup recorded, checkReminder returns true and writes the reminder to the
            // log.
            assertTrue(Fx.call(settings::checkReminder));
            assertTrue(((TextArea) w.get("logArea")).getText().contains("Rappel : Aucune sauvegarde enregistrée"));
            // Recording a backup makes the next checkReminder return false and fills the
            // last-backup label.
            Fx.run(w.controller::backupCompleted);
            assertFalse(Fx.call(settings::checkReminder));
            assertTrue(((Label) w.get("lastBackupLabel")).getText().startsWith("· Dernière sauvegarde : "));

            Label mirrorStatus = w.get("mirrorStatusLabel");
            w.fire("onRunMirror");
            MainWindow.waitFor(() -> mirrorStatus.getText().startsWith("Miroir terminé"));
            // The two copies are a.jpg and vignettes/.orientation-v1, the only files left once the
            // .part file and _doublons are excluded.
            assertTrue(mirrorStatus.getText().startsWith("Miroir terminé : 2 copié(s)"), mirrorStatus.getText());
            assertEquals("a", Files.readString(mirror.resolve("2023/07/a.jpg")));
            assertFalse(Files.exists(mirror.resolve("2023/07/b.jpg.part")) || Files.exists(mirror.resolve("_doublons")));
            Fx.run(() -> mirrorStatus.setText(""));
            // The status is cleared first so waitFor sees this run's result, not the previous
            // text.
            w.fire("onRunMirror");
            MainWindow.waitFor(() -> mirrorStatus.getText().startsWith("Miroir terminé"));
            // Nothing changed since the first run, so both files count as up to date and 0 bytes
            // are copied.
            assertTrue(mirrorStatus.getText().contains(": 0 copié(s) (0 o), 2 déjà à jour"), mirrorStatus.getText());
        }
        // Stop, as SettingsPanel passes it: asked after the first file, nothing more is copied.
        AtomicInteger asked = new AtomicInteger();
        // The stop condition returns false on its first call (0 ≥ 1 is false) and true from then
        // on, so exactly one file is copied.
        MirrorService.Result stopped = new MirrorService().mirror(photos, home.resolve("mirror2"), null, null,
                () -> asked.getAndIncrement() >= 1);
        assertEquals(1, stopped.copied());
    }
}
