/*
 * Drives the thumbnail actions of the main window: a full check-and-create pass, a one-time
 * orientation rebuild, and FFmpeg detection and download for video thumbnails. Each action runs a
 * JavaFX Task on a daemon thread and handles its result in the success and failure callbacks on
 * the FX thread, updating the optional widgets in Nodes and logging through the host. One volatile
 * busy flag, shared by the check, orientation and download paths, keeps them from overlapping; a
 * finished download re-runs the check. A marker file in the thumbnail folder records that the
 * orientation pass succeeded.
 */
package com.selvavia.syncgooglephoto.ui;

import com.selvavia.syncgooglephoto.app.FfmpegSupport;
import com.selvavia.syncgooglephoto.sync.ThumbnailCheckResult;
import com.selvavia.syncgooglephoto.sync.ThumbnailService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;

/** Vignettes : scan/création, orientation et vidéos FFmpeg. */
final class ThumbnailPanel {

    /** Boutons/labels/barre de progression propres au groupe « Vignettes » de la fenêtre. */
    record Nodes(Button checkButton, Button videoButton, Label statusLabel, ProgressBar progressBar) {}

    /**
     * File name of the marker written under vignettes/ after a successful orientation pass; when
     * it exists, maybeFixOrientationOnce skips.
     */
    private static final String ORIENTATION_MARKER = ".orientation-v1";

    private final PanelHost host;
    private final Nodes n;
    private final ThumbnailService service;

    /**
     * Defaults to a no-op, so the orientation pass can report progress even if no gallery status
     * sink was set.
     */
    private Consumer<String> galleryStatus = s -> {};
    /**
     * Volatile so that any thread calling isBusy sees the latest value; it is set before a task
     * starts and cleared in both its success and failure handlers.
     */
    private volatile boolean busy;

    ThumbnailPanel(PanelHost host, Nodes n, ThumbnailService service) {
        this.host = host;
        this.n = n;
        this.service = service;
    }

    void setGalleryStatus(Consumer<String> galleryStatus) {
        this.galleryStatus = galleryStatus;
    }

    boolean isBusy() {
        return busy;
    }

    // ── helpers ─────────────────────────────────────────────────────────

    private void setStatus(String text) {
        // Nodes may hold null widgets, so each helper checks before touching one.
        if (n.statusLabel() != null) {
            n.statusLabel().setText(text);
        }
    }

    private void setProgress(double value) {
        if (n.progressBar() != null) {
            // Unbinds first because a running task may have bound the progress property, and a
            // bound property cannot be set directly.
            n.progressBar().progressProperty().unbind();
            n.progressBar().setProgress(value);
        }
    }

    // ── vignettes ───────────────────────────────────────────────────────

    void verifyAndCreateMissing() {
        // A second request while any thumbnail job is running is ignored silently.
        if (busy) {
            return;
        }

        // A missing config and a config without a download folder end with the same status text.
        final Path root = host.config() != null ? host.config().getDownloadDir() : null;
        if (root == null) {
            setStatus("Dossier manquant");
            return;
        }

        busy = true;
        if (n.checkButton() != null) {
            n.checkButton().setDisable(true);
        }
        setStatus("Scan en cours...");
        setProgress(0);

        Task<ThumbnailCheckResult> task = new Task<>() {
            @Override
            protected ThumbnailCheckResult call() throws Exception {
                // The log callback goes through Platform.runLater because the service calls it
                // from the worker; updateProgress is the Task's own thread-safe method and feeds
                // the bound progress bar.
                return service.verifyAndCreateMissing(
                        root,
                        host.config().getThreadCount(),
                        message -> Platform.runLater(() -> host.log(message)),
                        (done, total) -> updateProgress(done, total));
            }
        };

        if (n.progressBar() != null) {
            // Bound so that progress flows from the worker; setProgress later unbinds before
            // writing the final value.
            n.progressBar().progressProperty().bind(task.progressProperty());
        }

        task.setOnSucceeded(e -> {
            ThumbnailCheckResult result = task.getValue();
            setStatus(String.format(
                    "Total: %d | Créées: %d | Skippées: %d | Échecs: %d",
                    result.getTotalMedia(),
                    result.getThumbnailsCreated(),
                    result.getThumbnailsSkipped(),
                    result.getThumbnailsFailed()));
            busy = false;
            // Ends at full progress, or at zero when nothing was scanned.
            setProgress(result.getTotalMedia() > 0 ? 1.0 : 0.0);
            if (n.checkButton() != null) {
                n.checkButton().setDisable(false);
            }
            // de nouvelles miniatures créées deviennent affichables dans la grille
            host.refreshLibraryViews();
        });

        task.setOnFailed(e -> {
            busy = false;
            Throwable error = task.getException();
            setStatus("Erreur vignettes: " + (error != null ? error.getMessage() : "inconnue"));
            setProgress(0);
            if (n.checkButton() != null) {
                n.checkButton().setDisable(false);
            }
        });

        // Daemon, so a scan in progress does not keep the JVM alive on exit.
        Thread thread = new Thread(task, "thumbnail-check");
        thread.setDaemon(true);
        thread.start();
    }

    /** recrée en arrière-plan les vignettes de la médiathèque selon leur orientation via
     *  {@link ThumbnailService#fixOrientation}, puis pose le marqueur dans le dossier des vignettes. */
    void fixOrientation() {
        // Unlike verifyAndCreateMissing, a refused start here is logged.
        if (busy) {
            host.log("Une vérification des vignettes est déjà en cours");
            return;
        }
        final Path root = host.config() != null ? host.config().getDownloadDir() : null;
        // Does nothing when the folder is absent or is not a directory.
        if (root == null || !Files.isDirectory(root)) {
            return;
        }
        busy = true;
        galleryStatus.accept("Orientation des vignettes : scan…");
        Task<Integer> task = new Task<>() {
            @Override
            protected Integer call() throws Exception {
                return service.fixOrientation(
                        root,
                        host.config().getThreadCount(),
                        message -> Platform.runLater(() -> host.log(message)),
                        (done, total) -> {
                            // Sends gallery updates only when done is a multiple of 200 or equals
                            // total, e.g. 450 items give updates at 200, 400 and 450; equals is
                            // used because done and total are objects.
                            if (done % 200 == 0 || done.equals(total)) {
                                Platform.runLater(
                                        () -> galleryStatus.accept("Orientation des vignettes : " + done + "/" + total));
                            }
                        });
            }
        };
        task.setOnSucceeded(e -> {
            busy = false;
            host.log("Vignettes recréées pour l'orientation : " + task.getValue());
            try {
                // The marker is written only after success, under root/vignettes, and holds the
                // current instant; an IOException is swallowed, which leaves the marker absent, so
                // the next maybeFixOrientationOnce call runs the pass again.
                Files.writeString(
                        root.resolve("vignettes").resolve(ORIENTATION_MARKER), Instant.now().toString());
            } catch (IOException ignored) {
            }
            host.refreshLibraryViews();
        });
        task.setOnFailed(e -> {
            busy = false;
            Throwable error = task.getException();
            host.log("Erreur orientation vignettes: " + (error != null ? error.getMessage() : "inconnue"));
            host.refreshLibraryViews();
        });
        Thread thread = new Thread(task, "thumb-orientation");
        thread.setDaemon(true);
        thread.start();
    }

    /** première ouverture de 1.2.1 sur une médiathèque existante (marqueur absent) : recrée en
     *  arrière-plan les vignettes orientées. Sauté si le marqueur existe. */
    void maybeFixOrientationOnce(boolean libraryEmpty, boolean transferRunning) {
        Path root = host.config() != null ? host.config().getDownloadDir() : null;
        // Skips empty libraries, a running job or a running transfer; the marker is checked only
        // after these, so those cases touch no file.
        if (root == null || libraryEmpty || busy || transferRunning) {
            return;
        }
        if (Files.exists(root.resolve("vignettes").resolve(ORIENTATION_MARKER))) {
            return;
        }
        host.log("Première ouverture 1.2.1 : correction de l'orientation des vignettes en arrière-plan");
        fixOrientation();
    }

    // ── vignettes vidéo (ffmpeg) ───────────────────────────────────────────

    /** reflète l'état de FFmpeg dans le bouton : actif, ffmpeg système, ou à télécharger. */
    void refreshVideoButton() {
        if (n.videoButton() == null) {
            return;
        }
        // The probe runs on its own thread so the FFmpeg checks stay off the FX thread; only the
        // button update goes back through Platform.runLater.
        Thread probe = new Thread(
                () -> {
                    boolean available = service.isFfmpegAvailable();
                    boolean local = FfmpegSupport.installedLocally().isPresent();
                    Platform.runLater(() -> {
                        if (available) {
                            // When FFmpeg is available, the button is disabled and only reports
                            // whether the local copy or a system ffmpeg is used; otherwise it
                            // stays clickable.
                            n.videoButton().setText(local ? "Vignettes vidéo : actives" : "Vignettes vidéo : ffmpeg système");
                            n.videoButton().setDisable(true);
                        } else {
                            n.videoButton().setText("Vignettes vidéo (télécharger FFmpeg)");
                            n.videoButton().setDisable(false);
                        }
                    });
                },
                "ffmpeg-probe");
        probe.setDaemon(true);
        probe.start();
    }

    /** propose (avec confirmation) de télécharger FFmpeg dans le dossier de l'application,
     *  puis relance la vérification des vignettes. */
    void installFfmpeg() {
        if (busy) {
            host.log("Une vérification des vignettes est déjà en cours");
            return;
        }
        // Two steps: describe() fetches the download info in the background, then the confirmation
        // dialog runs on the FX thread, and only an OK answer leads to download().
        FfmpegSupport support = new FfmpegSupport();
        n.videoButton().setDisable(true);
        setStatus("Lecture des informations FFmpeg…");

        Task<FfmpegSupport.Download> describe = new Task<>() {
            @Override
            protected FfmpegSupport.Download call() throws Exception {
                return support.describe();
            }
        };
        describe.setOnSucceeded(e -> {
            FfmpegSupport.Download info = describe.getValue();
            // The size is shown rounded to whole megabytes, e.g. 80,000,000 bytes give 76.29,
            // shown as 76 Mo.
            long mb = Math.round(info.sizeBytes() / (1024.0 * 1024.0));
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("Vignettes vidéo");
            alert.setHeaderText("Télécharger FFmpeg " + info.version() + " (" + mb + " Mo) ?");
            alert.setContentText("FFmpeg génère les vignettes des vidéos (et lit les photos HEIC des iPhone). "
                    + "Il sera téléchargé depuis downloads.example dans le dossier de l'application ("
                    + FfmpegSupport.localBinary().getParent() + "), empreinte vérifiée.\n"
                    + "Logiciel libre sous licence " + info.licence()
                    + " (ffmpeg.org), exécuté séparément de SyncGooglePhoto.");
            alert.initOwner(n.videoButton().getScene().getWindow());
            // Any answer other than OK, including closing the dialog, restores the button state
            // and resets the status.
            if (alert.showAndWait().filter(b -> b == ButtonType.OK).isEmpty()) {
                refreshVideoButton();
                setStatus("-");
                return;
            }
            download(support, info);
        });
        describe.setOnFailed(e -> {
            Throwable error = describe.getException();
            host.log("FFmpeg : " + (error != null ? error.getMessage() : "erreur inconnue"));
            setStatus("FFmpeg indisponible : "
                    + (error != null ? error.getMessage() : "erreur"));
            refreshVideoButton();
        });
        Thread thread = new Thread(describe, "ffmpeg-describe");
        thread.setDaemon(true);
        thread.start();
    }

    private void download(FfmpegSupport support, FfmpegSupport.Download info) {
        // busy is set only after confirmation, so the describe step does not block the other jobs.
        busy = true;
        if (n.checkButton() != null) {
            n.checkButton().setDisable(true);
        }
        Task<Path> task = new Task<>() {
            @Override
            protected Path call() throws Exception {
                updateMessage("Téléchargement de FFmpeg…");
                return support.download(info, received -> {
                    // The maximum is at least 1, so a reported size of zero still gives a valid
                    // progress range.
                    updateProgress(received, Math.max(1, info.sizeBytes()));
                    // Integer division shows whole megabytes, e.g. 5,500,000 of 80,000,000 bytes
                    // read "5 / 76 Mo".
                    updateMessage(String.format("FFmpeg : %d / %d Mo",
                            received / (1024 * 1024), info.sizeBytes() / (1024 * 1024)));
                });
            }
        };
        if (n.progressBar() != null) {
            n.progressBar().progressProperty().bind(task.progressProperty());
        }
        if (n.statusLabel() != null) {
            // The status label follows the task message during the download; both callbacks run
            // unbind first, because setStatus and setProgress cannot write to bound properties.
            n.statusLabel().textProperty().bind(task.messageProperty());
        }
        Runnable unbind = () -> {
            if (n.progressBar() != null) {
                n.progressBar().progressProperty().unbind();
            }
            if (n.statusLabel() != null) {
                n.statusLabel().textProperty().unbind();
            }
        };
        task.setOnSucceeded(e -> {
            unbind.run();
            busy = false;
            host.log("FFmpeg installé : " + task.getValue());
            // Resets the service's FFmpeg check before probing the button state again and
            // rerunning the full check, so the new binary is taken into account.
            service.resetFfmpegCheck();
            refreshVideoButton();
            verifyAndCreateMissing();
        });
        task.setOnFailed(e -> {
            unbind.run();
            busy = false;
            Throwable error = task.getException();
            host.log("Téléchargement FFmpeg échoué : " + (error != null ? error.getMessage() : "erreur inconnue"));
            setStatus("FFmpeg : échec, " + (error != null ? error.getMessage() : "erreur"));
            setProgress(0);
            if (n.checkButton() != null) {
                n.checkButton().setDisable(false);
            }
            refreshVideoButton();
        });
        Thread thread = new Thread(task, "ffmpeg-download");
        thread.setDaemon(true);
        thread.start();
    }
}
