/*
 * Drives the Google Takeout import screen. It keeps an observable list of source paths (zip files
 * or folders) that is written back to the config on every change, plus a registry file of zip
 * signatures already imported, so newZips offers only archives not seen before. createImporter
 * must run before start, pause, resume, stopRequested, indexExisting or tickWorkers can reach the
 * importer. setup binds the list and checkbox to the config and drops sources that overlap the
 * backup folder. The inner Listener receives importer callbacks and runs its UI work through
 * Platform.runLater; when a completed run stops, it records that run's zips.
 */
package com.selvavia.syncgooglephoto.ui;

import com.selvavia.syncgooglephoto.sync.SyncListener;
import com.selvavia.syncgooglephoto.sync.SyncStats;
import com.selvavia.syncgooglephoto.sync.SyncStatsStore;
import com.selvavia.syncgooglephoto.sync.ThreadPoolStats;
import com.selvavia.syncgooglephoto.sync.ThumbnailService;
import com.selvavia.syncgooglephoto.sync.WorkerStatus;
import com.selvavia.syncgooglephoto.takeout.TakeoutImporter;
import com.selvavia.syncgooglephoto.takeout.TakeoutScanner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TitledPane;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

/**
 * Panneau Google Takeout : liste de sources (zips ou dossiers), câblage du TakeoutImporter et du
 * guide repliable. Le rapport ouvre la modale {@link TakeoutReportDialog}.
 */
final class TakeoutPanel {

    private final PanelHost host;
    private final Nodes n;
    /**
     * Backs the list view directly. Adding, removing or clearing entries here is what persists
     * them, through the listener installed in setup.
     */
    private final ObservableList<String> sources = FXCollections.observableArrayList();
    private TakeoutImporter importer;
    /**
     * Remembers the mode of the last start call. The Listener uses it to skip trial enforcement
     * and to decide whether to open the report.
     */
    private boolean dryRun;
    /**
     * Stays null until createImporter runs. Until then readRegistry returns an empty set and
     * recordImported does nothing.
     */
    private Path importedRegistry;

    TakeoutPanel(PanelHost host, Nodes nodes) {
        this.host = host;
        this.n = nodes;
    }

    /**
     * Every file the importer uses sits under dataDir or logDir. The registry path is fixed here
     * too, so newZips depends on this having run.
     */
    void createImporter(ThumbnailService thumbnailService, Path dataDir, Path logDir) {
        this.importer = new TakeoutImporter(
            new Listener(), thumbnailService,
            new SyncStatsStore(dataDir.resolve("takeout-stats.xml")),
            dataDir.resolve("sync-index.txt"), logDir);
        this.importedRegistry = dataDir.resolve("takeout-imported.txt");
    }

    /** Identité d'un zip pour le registre : chemin absolu normalisé + taille. */
    private static String signature(Path zip) {
        try {
            return zip.toAbsolutePath().normalize() + "|" + Files.size(zip);
        } catch (IOException e) {
            return zip.toAbsolutePath().normalize() + "|?";
        }
    }

    /**
     * A missing registry and a read failure both yield an empty set, so every zip then counts as
     * new.
     */
    private Set<String> readRegistry() {
        try {
            return importedRegistry != null && Files.exists(importedRegistry)
                ? new HashSet<>(Files.readAllLines(importedRegistry)) : new HashSet<>();
        } catch (IOException e) {
            return new HashSet<>();
        }
    }

    /** Enregistre les zips importés avec succès pour ne plus les proposer. */
    private void recordImported(List<Path> zips) {
        if (importedRegistry == null || zips.isEmpty()) {
            return;
        }
        Set<String> all = readRegistry();
        zips.forEach(z -> all.add(signature(z)));
        try {
            Files.write(importedRegistry, new ArrayList<>(all));
        } catch (IOException e) {
            host.log("Registre des zips importés non enregistré : " + e.getMessage());
        }
    }

    /**
     * Zips non déjà importés parmi les sources (zips des dossiers listés ou zips ajoutés directement).
     */
    List<Path> newZips() {
        Set<String> done = readRegistry();
        List<Path> out = new ArrayList<>();
        for (String src : sources) {
            Path p = Paths.get(src);
            try {
                if (Files.isDirectory(p)) {
                    for (Path z : TakeoutScanner.listZips(p)) {
                        if (!done.contains(signature(z))) {
                            out.add(z);
                        }
                    }
                } else if (Files.isRegularFile(p) && !done.contains(signature(p))) {
                    out.add(p);
                }
            } catch (IOException ignored) {
                // source inaccessible : ignorée à la proposition
            }
        }
        return out;
    }

    TakeoutImporter importer() {
        return importer;
    }

    boolean isImporting() {
        return importer != null && importer.isRunning();
    }

    void stop() {
        if (isImporting()) {
            importer.stop();
        }
    }

    /**
     * Without a list view the method returns before binding anything, including the checkbox and
     * the buttons.
     */
    void setup() {
        if (n.sourcesList() == null) {
            return;
        }
        // Retire du remplissage les sources situées dans le dossier de sauvegarde (ou qui l'englobent).
        // L'ajout et le démarrage sont aussi refusés (méthodes ci-dessous).
        List<String> saved = new ArrayList<>(host.config().getTakeoutSources());
        if (host.config().getDownloadDir() != null) {
            Path root = host.config().getDownloadDir().toAbsolutePath().normalize();
            // Path.startsWith compares whole name elements, so /d/backup2 is kept when the root is
            // /d/backup. A source is removed when it is the root, lies inside it, or contains it.
            saved.removeIf(src -> {
                Path abs = Paths.get(src).toAbsolutePath().normalize();
                return abs.startsWith(root) || root.startsWith(abs);
            });
        }
        sources.setAll(saved);
        n.sourcesList().setItems(sources);
        n.sourcesList().setPlaceholder(new Label("Aucune source. Ajoutez des zips Takeout ou un dossier."));
        // The listener is added after setAll, so the filtered list is not saved until the next
        // change to the sources.
        sources.addListener((ListChangeListener<String>) c -> {
            host.config().setTakeoutSources(new ArrayList<>(sources));
            host.configStore().save(host.config());
        });
        if (n.includeEditedCheckBox() != null) {
            n.includeEditedCheckBox().setSelected(host.config().isTakeoutIncludeEdited());
            n.includeEditedCheckBox().selectedProperty()
                .addListener((obs, oldValue, newValue) -> {
                    host.config().setTakeoutIncludeEdited(newValue);
                    host.configStore().save(host.config());
                });
        }
        if (n.guidePane() != null) {
            // The guide opens only when no source remains after filtering.
            n.guidePane().setExpanded(sources.isEmpty());
        }
        updateButtons();
    }

    /**
     * Start is blocked while an import or a Picker sync runs, or while access is not allowed.
     * Pause and resume each need a running import in the matching paused state. Report is enabled
     * only once the importer has a last report.
     */
    void updateButtons() {
        boolean importing = isImporting();
        boolean paused = importer != null && importer.isPaused();
        boolean syncing = host.isSyncRunning();
        setDisable(n.startButton(), importing || syncing || !host.isAccessAllowed());
        setDisable(n.pauseButton(), !importing || paused);
        setDisable(n.resumeButton(), !importing || !paused);
        setDisable(n.stopButton(), !importing);
        setDisable(n.indexButton(), importing || syncing);
        setDisable(n.analyseButton(), importing || syncing);
        setDisable(n.reportButton(), importer == null || importer.getLastReport() == null);
    }

    private static void setDisable(Button button, boolean disable) {
        if (button != null) {
            button.setDisable(disable);
        }
    }

    /** Rafraîchit le libellé du pool d'import et renvoie l'instantané des workers. */
    List<WorkerStatus> tickWorkers() {
        if (importer == null) {
            return List.of();
        }
        ThreadPoolStats t = importer.getThreadPoolStats();
        if (n.threadStatsLabel() != null) {
            n.threadStatsLabel().setText(String.format("pool=%d, actifs=%d, file=%d, finis=%d",
                t.getPoolSize(), t.getActiveCount(), t.getQueueSize(), t.getCompletedTaskCount()));
        }
        return importer.getWorkerSnapshot();
    }

    /**
     * Chosen zips are not checked against the backup folder here; start rejects overlapping
     * sources later. Paths already in the list are skipped.
     */
    void addZips() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Zips Google Takeout");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Archives zip", "*.zip"));
        List<java.io.File> files = chooser.showOpenMultipleDialog(host.stage());
        if (files == null) {
            return;
        }
        for (java.io.File file : files) {
            String path = file.getAbsolutePath();
            if (!sources.contains(path)) {
                sources.add(path);
            }
        }
        if (n.guidePane() != null && !sources.isEmpty()) {
            n.guidePane().setExpanded(false);
        }
    }

    void addFolder() {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Dossier Takeout (zips ou export décompressé)");
        java.io.File dir = chooser.showDialog(host.stage());
        if (dir == null) {
            return;
        }
        // Refuse le dossier de sauvegarde ou un dossier qui le contient.
        if (host.config().getDownloadDir() != null) {
            // For example, with the root at /d/backup, both /d and /d/backup/2024 are refused.
            Path abs = dir.toPath().toAbsolutePath().normalize();
            Path root = host.config().getDownloadDir().toAbsolutePath().normalize();
            if (abs.startsWith(root) || root.startsWith(abs)) {
                host.log("Refusé: " + dir + " est le dossier de sauvegarde (ou le contient). Choisissez le dossier des zips Takeout.");
                UiText.setStatus(n.statusLabel(), "Ce dossier est le dossier de sauvegarde : choisissez le dossier des zips Takeout", "err");
                return;
            }
        }
        String path = dir.getAbsolutePath();
        if (!sources.contains(path)) {
            sources.add(path);
        }
        if (n.guidePane() != null) {
            n.guidePane().setExpanded(false);
        }
    }

    void removeSelected() {
        String selected = n.sourcesList() != null
            ? n.sourcesList().getSelectionModel().getSelectedItem() : null;
        if (selected != null) {
            sources.remove(selected);
        }
    }

    void clearSources() {
        sources.clear();
    }

    void openReport() {
        // Relies on getLastSummary, while the report button's enabled state checks getLastReport.
        if (importer != null && importer.getLastSummary() != null) {
            new TakeoutReportDialog(host.stage(), importer.getLastSummary(), host::openWithDesktop).show();
        } else {
            host.log("Aucun rapport Takeout pour l'instant");
        }
    }

    /**
     * The guards run in a fixed order, and each logs and returns on failure. A dry run skips both
     * the access check and the trial check.
     */
    void start(boolean dryRun) {
        if (!dryRun && !host.isAccessAllowed()) {
            host.log("Accès non validé");
            return;
        }
        if (host.config().getDownloadDir() == null) {
            host.log("Choisissez d'abord le dossier de sauvegarde (onglet Synchronisation)");
            return;
        }
        if (sources.isEmpty()) {
            host.log("Ajoutez au moins un zip ou dossier Takeout");
            return;
        }
        if (host.isSyncRunning()) {
            host.log("Une synchronisation Picker est en cours");
            return;
        }
        // Vérifie que chaque source existe et n'est ni le dossier de sauvegarde ni un de ses parents.
        List<Path> paths = sources.stream().map(Paths::get).toList();
        Path downloadRoot = host.config().getDownloadDir().toAbsolutePath().normalize();
        // Aborts on the first missing or overlapping source, so no import starts with a partial
        // list.
        for (Path source : paths) {
            Path abs = source.toAbsolutePath().normalize();
            if (!Files.exists(abs)) {
                host.log("Source introuvable: " + source);
                UiText.setStatus(n.statusLabel(), "Source introuvable: " + source.getFileName(), "err");
                return;
            }
            if (abs.startsWith(downloadRoot) || downloadRoot.startsWith(abs)) {
                host.log("Source refusée (dossier de sauvegarde ou parent): " + source);
                UiText.setStatus(n.statusLabel(), "La source ne doit pas être le dossier de sauvegarde ni le contenir", "err");
                return;
            }
        }
        if (!dryRun && host.trialExhausted()) {
            return;
        }
        // The current thread count is saved to the config before it is read back and passed to the
        // importer.
        host.config().setThreadCount(host.threadCount());
        host.configStore().save(host.config());
        if (!dryRun) {
            host.trialSessionStarted();
        }
        this.dryRun = dryRun;
        try {
            // When no checkbox exists, edited versions are included.
            importer.start(paths, host.config().getDownloadDir(),
                host.config().getThreadCount(), n.includeEditedCheckBox() == null
                || n.includeEditedCheckBox().isSelected(), dryRun);
        } catch (IllegalStateException e) {
            host.log(e.getMessage());
        }
        host.updateSyncButtons();
    }

    /**
     * These three handlers call the importer without a null check, so they assume createImporter
     * has already run.
     */
    void pause() {
        importer.pause();
        host.updateSyncButtons();
    }

    void resume() {
        importer.resume();
        host.updateSyncButtons();
    }

    void stopRequested() {
        importer.stop();
        host.updateSyncButtons();
    }

    void indexExisting() {
        if (host.config().getDownloadDir() == null) {
            host.log("Choisissez d'abord le dossier de sauvegarde");
            return;
        }
        Path root = host.config().getDownloadDir();
        setDisable(n.indexButton(), true);
        if (n.statusLabel() != null) {
            n.statusLabel().setText("Indexation des fichiers existants...");
        }
        // The indexing runs on a separate daemon thread, so it neither blocks the FX thread nor
        // keeps the JVM alive. Task delivers the succeeded and failed handlers on the FX thread.
        Task<Integer> task = new Task<>() {
            @Override
            protected Integer call() throws Exception {
                return importer.indexExistingFiles(root);
            }
        };
        task.setOnSucceeded(event -> {
            host.log("Indexation terminée: " + task.getValue() + " fichier(s) ajouté(s) à l'index");
            if (n.statusLabel() != null) {
                n.statusLabel().setText("Index à jour (" + task.getValue() + " ajoutés)");
            }
            // This re-enables the index button that was disabled before the task started.
            updateButtons();
        });
        task.setOnFailed(event -> {
            Throwable error = task.getException();
            host.log("Erreur indexation: " + (error != null ? error.getMessage() : "inconnue"));
            if (n.statusLabel() != null) {
                n.statusLabel().setText("Erreur indexation");
            }
            updateButtons();
        });
        Thread worker = new Thread(task, "takeout-index");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Components may be null so that a layout can omit them. setup and setDisable null-check
     * before use.
     */
    record Nodes(ListView<String> sourcesList, CheckBox includeEditedCheckBox, TitledPane guidePane,
                 Button startButton, Button pauseButton, Button resumeButton, Button stopButton,
                 Button indexButton, Button analyseButton, Button reportButton, Label statusLabel,
                 ProgressBar progressBar, Label progressLabel, Label threadStatsLabel) {
    }

    private final class Listener implements SyncListener {

        @Override
        public void onLog(String message) {
            Platform.runLater(() -> host.log(message));
        }

        @Override
        public void onStatsUpdated(SyncStats stats) {
            Platform.runLater(() -> {
                if (!dryRun) {
                    // Only real imports count against the trial. Passing importer::stop lets the
                    // host halt the import once the downloaded count exceeds the allowance.
                    host.enforceTrial(stats.getDownloaded(), importer::stop);
                }
                if (n.progressBar() == null || n.progressLabel() == null) {
                    return;
                }
                long total = stats.getTotalDiscovered();
                // For example, 200 found with 120 downloaded, 20 skipped and 10 failed gives done
                // 150, progress 0.75, shown as "75%".
                long done = stats.getDownloaded() + stats.getSkipped() + stats.getFailed();
                double progress = total > 0 ? (double) done / total : 0.0;
                // The bar is indeterminate only while the listing is still running and nothing has
                // been found yet. A finished listing with zero items shows 0.
                if (!stats.isListingComplete() && total == 0) {
                    n.progressBar().setProgress(ProgressBar.INDETERMINATE_PROGRESS);
                } else {
                    n.progressBar().setProgress(progress);
                }
                n.progressLabel().setText(String.format(
                    "%d%% | Importés: %d (%d photos, %d vidéos) | Doublons ignorés: %d | Échecs: %d | Trouvés: %d | Poids: %s",
                    (int) Math.round(progress * 100),
                    stats.getDownloaded(), stats.getPhotosDownloaded(), stats.getVideosDownloaded(),
                    stats.getSkipped(), stats.getFailed(), total,
                    UiText.formatBytes(stats.getBytesDownloaded())));
            });
        }

        @Override
        public void onStateChanged(String state) {
            Platform.runLater(() -> {
                host.updateSyncButtons();
                // Zips are recorded only when the run completed, so stopped or failed runs offer
                // the same zips again. The report opens automatically only when both this panel
                // and the summary flag a dry run.
                if ("stopped".equalsIgnoreCase(state)) {
                    if (importer.isLastCompleted()) {
                        recordImported(importer.getLastZips());
                        host.backupCompleted();
                    }
                    if (dryRun && importer.getLastSummary() != null && importer.getLastSummary().dryRun()) {
                        openReport();
                    }
                    host.refreshLibraryViews();
                }
            });
        }

        @Override
        public void onPickerUri(String pickerUri) {
            // non utilisé par Takeout
        }

        @Override
        public void onSessionStatus(String message) {
            // The status text is shortened to 120 characters, and its level is derived from the
            // message itself.
            Platform.runLater(() -> UiText.setStatus(
                n.statusLabel(), UiText.shortStatus(message, 120), UiText.statusLevel(message)));
        }

        @Override
        public void onNextBlockReady(String pickerUri, int blockIndex, String coveredRange) {
            // non utilisé par Takeout
        }
    }
}
