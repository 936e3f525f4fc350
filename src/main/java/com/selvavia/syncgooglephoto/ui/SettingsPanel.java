/*
 * Handles the settings tab: it restores each control from AppConfig, and every change the user
 * makes is written back at once through host.configStore().save. The reminder logic compares the
 * age of the saved last-backup timestamp with the reminder threshold. runMirror checks its
 * preconditions, then runs a JavaFX Task on a daemon thread, with the task's progress and message
 * bound to the bar and status label. stopMirror only raises the shared cancel flag that the task
 * reads through a supplier. The task's success and failure handlers unbind the controls and clear
 * mirrorRunning.
 */
package com.selvavia.syncgooglephoto.ui;

import com.selvavia.syncgooglephoto.app.WindowsStartup;
import com.selvavia.syncgooglephoto.config.AppConfig;
import com.selvavia.syncgooglephoto.mirror.MirrorService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.stage.DirectoryChooser;

import org.controlsfx.control.Notifications;

/** Onglet Paramètres : démarrage Windows, import automatique, rappel de sauvegarde, miroir. */
final class SettingsPanel {

    private final PanelHost host;
    private final Nodes n;

    /**
     * Set by stopMirror on the UI side and read by the worker through mirrorCancel::get; runMirror
     * resets it to false before each run.
     */
    private final AtomicBoolean mirrorCancel = new AtomicBoolean(false);
    /**
     * Guards against starting a second mirror; it is set in runMirror and cleared only by the
     * unbind step in the task's completion handlers.
     */
    private volatile boolean mirrorRunning;

    SettingsPanel(PanelHost host, Nodes nodes) {
        this.host = host;
        this.n = nodes;
    }

    /** Câble les contrôles de cet onglet (événements + valeurs restaurées depuis la config). */
    void setup() {
        AppConfig config = host.config();
        // Each control is optional here, and setup skips any that are null.
        if (n.startupCheckBox() != null) {
            boolean supported = WindowsStartup.isSupported();
            n.startupCheckBox().setDisable(!supported);
            // When startup is supported, the checkbox shows the state WindowsStartup reports
            // rather than the saved flag, and it falls back to config.isStartupLaunch() otherwise.
            n.startupCheckBox().setSelected(supported ? WindowsStartup.isEnabled() : config.isStartupLaunch());
            if (!supported) {
                n.startupCheckBox().setText(
                        "Lancer au démarrage de Windows (application installée uniquement)");
            }
        }
        if (n.takeoutAutoCheckBox() != null) {
            n.takeoutAutoCheckBox().setSelected(config.isTakeoutAuto());
        }
        if (n.reminderDaysSpinner() != null) {
            // Allowed range is 0 to 365 days in steps of 5; 0 turns the reminder off because
            // checkReminder returns false when days <= 0.
            n.reminderDaysSpinner().setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(
                    0, 365, config.getReminderDays(), 5));
            // Each spinner change is saved immediately, and the label is redrawn.
            n.reminderDaysSpinner().valueProperty().addListener((obs, oldD, newD) -> {
                host.config().setReminderDays(newD);
                host.configStore().save(host.config());
                refreshLastBackup();
            });
        }
        if (n.mirrorDirField() != null) {
            n.mirrorDirField().setText(config.getMirrorDir() != null ? config.getMirrorDir().toString() : "");
        }
        refreshLastBackup();
    }

    void refreshLastBackup() {
        if (n.lastBackupLabel() == null) {
            return;
        }
        String last = host.config().getLastBackupAt();
        n.lastBackupLabel().setText(last == null
                ? "· Aucune sauvegarde enregistrée"
                : "· Dernière sauvegarde : " + UiText.formatInstant(last));
    }

    /** Enregistre l'heure de la dernière sauvegarde, ce qui réinitialise le rappel. */
    void backupCompleted() {
        // Stored as an ISO-8601 string by Instant.toString so that checkReminder can read it back
        // with Instant.parse.
        host.config().setLastBackupAt(Instant.now().toString());
        host.configStore().save(host.config());
        refreshLastBackup();
    }

    void toggleStartup() {
        boolean wanted = n.startupCheckBox().isSelected();
        // A null result means success; any other value is the error text to log.
        String error = WindowsStartup.setEnabled(wanted);
        if (error != null) {
            host.log("Démarrage Windows : " + error);
            // on rétablit l'état réellement appliqué
            n.startupCheckBox().setSelected(!wanted);
            return;
        }
        host.config().setStartupLaunch(wanted);
        host.configStore().save(host.config());
        host.log(wanted
                ? "SyncGooglePhoto se lancera au démarrage de Windows"
                : "Lancement au démarrage de Windows désactivé");
    }

    void toggleTakeoutAuto() {
        host.config().setTakeoutAuto(n.takeoutAutoCheckBox().isSelected());
        host.configStore().save(host.config());
    }

    /** Émet un rappel visuel/notifié si le dernier backup est plus vieux que le seuil. */
    boolean checkReminder() {
        AppConfig config = host.config();
        int days = config.getReminderDays();
        // No reminder is shown when the threshold is 0 or when no download folder is configured
        // yet.
        if (days <= 0 || config.getDownloadDir() == null) {
            return false;
        }
        long since;
        if (config.getLastBackupAt() == null) {
            since = -1;
        } else {
            try {
                // toDays truncates, so 6 days and 23 hours counts as 6; with a 7-day threshold the
                // check below returns false.
                since = java.time.Duration.between(Instant.parse(config.getLastBackupAt()), Instant.now()).toDays();
            } catch (Exception e) {
                // date illisible : traitée comme une absence de sauvegarde
                since = -1;
            }
        }
        // A value of -1 means the backup time is missing or unreadable, which always triggers the
        // reminder.
        if (since >= 0 && since < days) {
            return false;
        }
        String text = since < 0
                ? "Aucune sauvegarde enregistrée. Lancez une sélection Picker ou un import Takeout."
                : "Aucune sauvegarde depuis " + since + " jours. Vos photos récentes ne sont pas encore chez vous.";
        host.log("Rappel : " + text);
        // The window is brought forward before the notification so that the logged reminder is
        // visible.
        host.showWindow();
        try {
            Notifications.create().title("SyncGooglePhoto").text(text)
                    .hideAfter(javafx.util.Duration.seconds(15)).showWarning();
        } catch (Exception ignored) {
            // notification indicative, le rappel journal suffit en cas d'échec
        }
        return true;
    }

    /** Sélection du dossier miroir (cible), distincte du dossier de sauvegarde. */
    void chooseMirrorDir() {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Dossier miroir (disque externe, NAS)");
        File dir = chooser.showDialog(host.stage());
        if (dir == null) {
            return;
        }
        // Both paths are made absolute and normalized so that startsWith compares whole path
        // components. For example, with source /data/photos, both /data/photos/mirror and /data
        // are rejected, but /data/photos2 is accepted.
        Path chosen = dir.toPath().toAbsolutePath().normalize();
        Path source = host.config().getDownloadDir() == null ? null
                : host.config().getDownloadDir().toAbsolutePath().normalize();
        if (source != null && (chosen.startsWith(source) || source.startsWith(chosen))) {
            n.mirrorStatusLabel().setText("Le miroir ne peut pas être dans le dossier de sauvegarde (ni l'inverse).");
            return;
        }
        host.config().setMirrorDir(chosen);
        host.configStore().save(host.config());
        n.mirrorDirField().setText(chosen.toString());
    }

    /** Lance la copie miroir incrémentale dossier local → dossier miroir, en arrière-plan. */
    void runMirror() {
        // Clicks while a mirror is already running are ignored.
        if (mirrorRunning) {
            return;
        }
        Path source = host.config().getDownloadDir();
        Path target = host.config().getMirrorDir();
        if (source == null || !Files.isDirectory(source)) {
            n.mirrorStatusLabel().setText("Choisissez d'abord le dossier de sauvegarde (onglet Synchronisation).");
            return;
        }
        if (target == null) {
            n.mirrorStatusLabel().setText("Choisissez le dossier miroir.");
            return;
        }
        // The mirror does not start while a sync or import may still be writing into the source
        // folder.
        if (host.isSyncRunning()) {
            n.mirrorStatusLabel().setText("Attendez la fin de la synchronisation ou de l'import.");
            return;
        }
        mirrorRunning = true;
        mirrorCancel.set(false);
        n.mirrorButton().setDisable(true);
        n.mirrorStopButton().setDisable(false);

        Task<MirrorService.Result> task = new Task<>() {
            @Override
            protected MirrorService.Result call() throws Exception {
                updateMessage("Inventaire du dossier de sauvegarde…");
                return new MirrorService().mirror(source, target,
                        m -> Platform.runLater(() -> host.log(m)),
                        (done, total) -> {
                            // Math.max(1, total) keeps the denominator non-zero, so an empty
                            // source shows progress 0/1 instead of an undefined fraction.
                            updateProgress(done, Math.max(1, total));
                            updateMessage("Miroir : " + done + " / " + total + " fichiers");
                        },
                        mirrorCancel::get);
            }
        };
        // The bindings must be removed in unbind before the handlers call setText or setProgress,
        // because JavaFX throws when a bound property is set directly.
        n.mirrorProgressBar().progressProperty().bind(task.progressProperty());
        n.mirrorStatusLabel().textProperty().bind(task.messageProperty());
        Runnable unbind = () -> {
            n.mirrorProgressBar().progressProperty().unbind();
            n.mirrorStatusLabel().textProperty().unbind();
            n.mirrorButton().setDisable(false);
            n.mirrorStopButton().setDisable(true);
            mirrorRunning = false;
        };
        // The Task delivers these handlers on the JavaFX application thread, which makes the
        // direct control updates here valid.
        task.setOnSucceeded(e -> {
            unbind.run();
            MirrorService.Result r = task.getValue();
            String text = String.format(
                    "Miroir %s : %,d copié(s) (%s), %,d déjà à jour, %,d échec(s) → %s",
                    mirrorCancel.get() ? "interrompu" : "terminé",
                    r.copied(), UiText.formatBytes(r.bytes()), r.skipped(), r.failed(), target);
            n.mirrorStatusLabel().setText(text);
            // The bar is reset to 0 after a cancel, or filled to 1 after a full run.
            n.mirrorProgressBar().setProgress(mirrorCancel.get() ? 0 : 1);
            host.log(text);
        });
        task.setOnFailed(e -> {
            unbind.run();
            Throwable err = task.getException();
            n.mirrorStatusLabel().setText("Miroir : " + (err == null ? "erreur" : err.getMessage()));
            n.mirrorProgressBar().setProgress(0);
        });
        Thread t = new Thread(task, "mirror");
        // As a daemon, the mirror thread does not keep the JVM alive when the application exits.
        t.setDaemon(true);
        t.start();
    }

    void stopMirror() {
        // This only raises the flag; mirrorRunning stays true until the task itself returns and
        // its handler runs unbind.
        mirrorCancel.set(true);
    }

    /** Indique si une copie miroir est en cours. */
    boolean isMirrorRunning() {
        return mirrorRunning;
    }

    /** Les contrôles requis par cet onglet. */
    record Nodes(CheckBox startupCheckBox,
                 CheckBox takeoutAutoCheckBox,
                 Spinner<Integer> reminderDaysSpinner,
                 Label lastBackupLabel,
                 TextField mirrorDirField,
                 Button mirrorButton,
                 Button mirrorStopButton,
                 ProgressBar mirrorProgressBar,
                 Label mirrorStatusLabel) {
    }
}
