/*
 * Shows statistics for the local download folder in caller-supplied nodes, any of which may be
 * null and is then skipped. createStore() must run before loadSaved() or refreshAsync() can use
 * the JSON store. loadSaved() shows the last saved snapshot at once. refreshAsync() rescans the
 * folder on a daemon thread, saves the result and shows it, with a flag that ignores new requests
 * while a scan runs. updateYearBars() is fed separately from a coverage report rather than from
 * the scan.
 */
package com.selvavia.syncgooglephoto.ui;

import com.selvavia.syncgooglephoto.coverage.CoverageReport;
import com.selvavia.syncgooglephoto.sync.LocalStats;
import com.selvavia.syncgooglephoto.sync.LocalStatsStore;

import java.nio.file.Path;
import java.util.Comparator;
import java.util.TreeMap;

import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Panneau des statistiques locales : scanne l'arborescence téléchargée et rend
 * les compteurs, le ratio photos/vidéos et la barre par année.
 */
final class LocalStatsPanel {

    private final PanelHost host;

    /**
     * Null until createStore(); loadSaved() then does nothing.
     */
    private LocalStatsStore store;
    /**
     * Set and cleared on the JavaFX thread, and read at the start of every refreshAsync() call to
     * drop overlapping requests.
     */
    private volatile boolean inProgress;

    /** Nœuds que le panneau met à jour. */
    record Nodes(Label filesValue, Label photosValue, Label photosSub, Label videosValue,
                 Label videosSub, Label bytesValue, HBox ratioBar, Label ratioLabel,
                 VBox yearsBox, Label updatedLabel, Button refreshButton) {
    }

    private final Nodes nodes;

    LocalStatsPanel(PanelHost host, Nodes nodes) {
        this.host = host;
        this.nodes = nodes;
    }

    void createStore(Path dataDir) {
        store = new LocalStatsStore(dataDir.resolve("local-stats.json"));
    }

    /** Affiche les stats persistées (instantané) ; à appeler depuis le thread JavaFX. */
    void loadSaved() {
        if (store != null) {
            show(store.read());
        }
    }

    /** Lance un scan de l'arborescence en arrière-plan puis l'affiche. */
    void refreshAsync() {
        if (inProgress) {
            return;
        }
        // With no configuration or no download folder, zeroed stats are shown and no scan starts.
        Path root = host.config() != null ? host.config().getDownloadDir() : null;
        if (root == null) {
            show(new LocalStats());
            return;
        }
        // Set before the task starts, and cleared in both completion handlers so a failed scan
        // does not block later refreshes.
        inProgress = true;
        if (nodes.refreshButton() != null) nodes.refreshButton().setDisable(true);
        Task<LocalStats> task = new Task<>() {
            @Override
            protected LocalStats call() throws Exception {
                // Relies on createStore() having been called, since the store is used from the
                // worker thread.
                return store.scanAndSave(root);
            }
        };
        task.setOnSucceeded(e -> {
            show(task.getValue());
            inProgress = false;
            if (nodes.refreshButton() != null) nodes.refreshButton().setDisable(false);
        });
        task.setOnFailed(e -> {
            inProgress = false;
            if (nodes.refreshButton() != null) nodes.refreshButton().setDisable(false);
            Throwable error = task.getException();
            host.log("Erreur stats dossier: " + (error != null ? error.getMessage() : "inconnue"));
        });
        Thread worker = new Thread(task, "local-stats-scan");
        worker.setDaemon(true);
        worker.start();
    }

    private void show(LocalStats stats) {
        if (nodes.updatedLabel() != null) {
            // An empty or blank timestamp, as in a fresh LocalStats, clears the label instead of
            // showing a date.
            nodes.updatedLabel().setText(stats.getUpdatedAt() != null && !stats.getUpdatedAt().isBlank()
                    ? "Analysé le " + UiText.formatInstant(stats.getUpdatedAt()) : "");
        }
        if (nodes.filesValue() != null) nodes.filesValue().setText(String.format("%,d", stats.getTotalFiles()));
        // The sub-labels are not null-checked; they are assumed present whenever the matching
        // value label is.
        if (nodes.photosValue() != null) {
            nodes.photosValue().setText(String.format("%,d", stats.getPhotoCount()));
            nodes.photosSub().setText("Photos · " + UiText.formatBytes(stats.getPhotoBytes()));
        }
        if (nodes.videosValue() != null) {
            nodes.videosValue().setText(String.format("%,d", stats.getVideoCount()));
            nodes.videosSub().setText("Vidéos · " + UiText.formatBytes(stats.getVideoBytes()));
        }
        if (nodes.bytesValue() != null) nodes.bytesValue().setText(UiText.formatBytes(stats.getTotalBytes()));
        updateRatioBar(stats.getPhotoCount(), stats.getVideoCount());
    }

    private void updateRatioBar(long photos, long videos) {
        if (nodes.ratioBar() == null) {
            return;
        }
        // The bar is rebuilt on every call: old segments are cleared first, and with zero media
        // only the label text is updated.
        long total = photos + videos;
        nodes.ratioBar().getChildren().clear();
        if (total == 0) {
            nodes.ratioLabel().setText("Aucun média pour l'instant");
            return;
        }
        // Widths follow the bar width through bindings. Example: 300 photos and 100 videos give a
        // share of 0.75, so the segments take 75 % and 25 % and the label reads "Photos 75 % ·
        // Vidéos 25 %".
        double photoShare = (double) photos / total;
        Region p = new Region();
        p.getStyleClass().add("ratio-photos");
        Region v = new Region();
        v.getStyleClass().add("ratio-videos");
        p.prefWidthProperty().bind(nodes.ratioBar().widthProperty().multiply(photoShare));
        v.prefWidthProperty().bind(nodes.ratioBar().widthProperty().multiply(1 - photoShare));
        // A zero minimum lets a very small share shrink to its bound width instead of a computed
        // minimum.
        p.setMinWidth(0);
        v.setMinWidth(0);
        nodes.ratioBar().getChildren().addAll(p, v);
        nodes.ratioLabel().setText(String.format("Photos %.0f %% · Vidéos %.0f %%",
                photoShare * 100, (1 - photoShare) * 100));
    }

    /** Barres par année à partir du rapport de couverture ; thread JavaFX. */
    void updateYearBars(CoverageReport report) {
        if (nodes.yearsBox() == null) {
            return;
        }
        nodes.yearsBox().getChildren().clear();
        if (report == null || report.getMonths().isEmpty()) {
            Label none = new Label("Aucun fichier daté");
            none.getStyleClass().add("muted");
            nodes.yearsBox().getChildren().add(none);
            return;
        }
        // Regroupe les compteurs du rapport mensuel par année.
        TreeMap<Integer, long[]> byYear = new TreeMap<>(Comparator.reverseOrder());
        // acc holds photos, videos and bytes in that order, summed over every month of the same
        // year; the reverse comparator lists the newest year first.
        for (var entry : report.getMonths().entrySet()) {
            long[] acc = byYear.computeIfAbsent(entry.getKey().getYear(), y -> new long[3]);
            acc[0] += entry.getValue().getPhotos();
            acc[1] += entry.getValue().getVideos();
            acc[2] += entry.getValue().getBytes();
        }
        // Bars are scaled against the busiest year by photos plus videos. Example: 400 in 2023 and
        // 100 in 2022 fill 100 % and 25 % of their tracks.
        long max = byYear.values().stream().mapToLong(a -> a[0] + a[1]).max().orElse(1);
        for (var entry : byYear.entrySet()) {
            long total = entry.getValue()[0] + entry.getValue()[1];
            Label year = new Label(String.valueOf(entry.getKey()));
            year.getStyleClass().add("year-label");
            StackPane track = new StackPane();
            track.getStyleClass().add("year-track");
            track.setMaxWidth(Double.MAX_VALUE);
            Region fill = new Region();
            fill.getStyleClass().add("year-fill");
            fill.setMaxWidth(Double.MAX_VALUE);
            StackPane.setAlignment(fill, Pos.CENTER_LEFT);
            fill.prefWidthProperty().bind(track.widthProperty().multiply((double) total / max));
            // Capping the maximum width at the bound preferred width keeps the StackPane from
            // stretching the fill across the whole track.
            fill.maxWidthProperty().bind(fill.prefWidthProperty());
            track.getChildren().add(fill);
            HBox.setHgrow(track, Priority.ALWAYS);
            Label count = new Label(String.format("%,d · %s", total, UiText.formatBytes(entry.getValue()[2])));
            count.getStyleClass().add("year-count");
            HBox row = new HBox(year, track, count);
            row.getStyleClass().add("year-row");
            Tooltip.install(row, new Tooltip(entry.getKey() + " : "
                    + entry.getValue()[0] + " photos, " + entry.getValue()[1] + " vidéos"));
            nodes.yearsBox().getChildren().add(row);
        }
    }
}
