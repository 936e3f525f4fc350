/*
 * Shows a non-modal window that scans a backup folder for groups of near-duplicate files on a
 * background thread. The user ticks groups and picks which file in each to keep, then the other
 * copies are moved through the resolver on a second background thread. Per-group choices live in
 * two maps keyed by group. List cells read those maps when drawn and write them on clicks, and
 * refreshSummary rebuilds the status line from them. The constructor only builds the scene: show
 * must be called to display it and start the scan.
 */
package com.selvavia.syncgooglephoto.ui;

import com.selvavia.syncgooglephoto.dedupe.NearDuplicateFinder;
import com.selvavia.syncgooglephoto.dedupe.NearDuplicateResolver;
import com.selvavia.syncgooglephoto.sync.ThumbnailService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Dialog for near-duplicate files: groups shown side by side with the file
 * to keep pre-selected, moves performed through {@link NearDuplicateResolver}.
 */
final class DuplicatesDialog {

    private final Stage stage = new Stage();
    private final Path root;
    private final Consumer<String> log;
    private final Runnable onChanged;

    /**
     * Initial text stays visible until the scan task binds the label to its own message.
     */
    private final Label status = new Label("Analyse du dossier…");
    private final ProgressBar progress = new ProgressBar(0);
    private final ObservableList<NearDuplicateFinder.Group> groups = FXCollections.observableArrayList();
    private final ListView<NearDuplicateFinder.Group> list = new ListView<>(groups);
    /**
     * Index into group.files() of the file to keep. It is filled with g.keep() after a scan and
     * changed by the radio buttons, and every read falls back to g.keep().
     */
    private final Map<NearDuplicateFinder.Group, Integer> keepChoice = new HashMap<>();
    /**
     * Whether a group is ticked; every read uses getOrDefault(true), so a group missing from the
     * map counts as ticked.
     */
    private final Map<NearDuplicateFinder.Group, Boolean> selected = new HashMap<>();
    private final Button applyButton = new Button("Retirer les copies sélectionnées");

    DuplicatesDialog(Window owner, Path root, Consumer<String> log, Runnable onChanged) {
        this.root = root;
        this.log = log;
        this.onChanged = onChanged;

        // Non-modal, so the owner window stays usable while the dialog is open.
        stage.initOwner(owner);
        stage.initModality(Modality.NONE);
        stage.setTitle("Quasi-doublons — " + root);
        build();
    }

    private void build() {
        status.getStyleClass().add("gallery-counter");
        progress.setMaxWidth(Double.MAX_VALUE);
        Label intro = new Label("Même nom et mêmes dimensions, mais des octets différents : en général une copie " +
                "recompressée par Google (albums Takeout, photos sans date). La copie la plus lourde est proposée ; " +
                "les autres sont déplacées dans le dossier « _doublons » du dossier de sauvegarde, jamais supprimées.");
        intro.setWrapText(true);
        intro.getStyleClass().add("muted");

        // Cells rebuild their whole graphic in updateItem, so list.refresh() is what makes changes
        // to the two maps appear on screen.
        list.setCellFactory(lv -> new GroupCell());
        list.setPlaceholder(new Label("Aucun quasi-doublon trouvé."));
        VBox.setVgrow(list, Priority.ALWAYS);

        applyButton.getStyleClass().add("gold");
        // Stays disabled until a scan returns at least one group.
        applyButton.setDisable(true);
        applyButton.setOnAction(e -> apply());

        Button selectAll = new Button("Tout cocher");
        selectAll.setOnAction(e -> {
            // Only the map changes here; the refresh redraws every checkbox from it.
            groups.forEach(g -> selected.put(g, true));
            list.refresh();
        });
        Button selectNone = new Button("Tout décocher");
        selectNone.setOnAction(e -> {
            groups.forEach(g -> selected.put(g, false));
            list.refresh();
        });
        Button close = new Button("Fermer");
        close.setOnAction(e -> stage.close());

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox actions = new HBox(8, selectAll, selectNone, spacer, applyButton, close);
        actions.setAlignment(Pos.CENTER_RIGHT);

        // This local root is the layout box and shadows the folder field of the same name.
        VBox root = new VBox(10, intro, status, progress, list, actions);
        root.setPadding(new Insets(14));

        Scene scene = new Scene(root, 1040, 720);
        scene.getStylesheets().add(getClass().getResource("/com/selvavia/syncgooglephoto/styles.css").toExternalForm());
        stage.setScene(scene);
    }

    void show() {
        stage.show();
        // Scanning starts after the window is shown, so its progress is visible in the open
        // dialog.
        scan();
    }

    private void scan() {
        Task<List<NearDuplicateFinder.Group>> task = new Task<>() {
            @Override
            protected List<NearDuplicateFinder.Group> call() throws Exception {
                // find runs off the FX thread, so log messages are posted back with
                // Platform.runLater; updateProgress and updateMessage are Task methods meant to be
                // called from the worker thread.
                return new NearDuplicateFinder().find(root,
                        m -> Platform.runLater(() -> log.accept(m)),
                        (done, total) -> {
                            // Keeps the maximum at least 1, so a folder with zero candidates
                            // reports 0 of 1.
                            updateProgress(done, Math.max(1, total));
                            updateMessage("Analyse : " + done + " / " + total + " fichiers candidats");
                        });
            }
        };
        // Both bindings must be removed in the handlers before setText or setProgress, because
        // setting a bound property throws.
        progress.progressProperty().bind(task.progressProperty());
        status.textProperty().bind(task.messageProperty());
        task.setOnSucceeded(e -> {
            progress.progressProperty().unbind();
            status.textProperty().unbind();
            // Maps are cleared and refilled so each new group starts ticked, with the finder's
            // suggested file to keep.
            groups.setAll(task.getValue());
            keepChoice.clear();
            selected.clear();
            for (NearDuplicateFinder.Group g : groups) {
                keepChoice.put(g, g.keep());
                selected.put(g, true);
            }
            // Set only after unbinding, so the bar shows complete whatever the last reported
            // fraction was.
            progress.setProgress(1);
            refreshSummary();
            applyButton.setDisable(groups.isEmpty());
        });
        task.setOnFailed(e -> {
            progress.progressProperty().unbind();
            status.textProperty().unbind();
            Throwable err = task.getException();
            // On failure the apply button keeps its disabled state from the build step.
            status.setText("Erreur : " + (err != null ? err.getMessage() : "inconnue"));
        });
        Thread t = new Thread(task, "duplicates-scan");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Counts ticked groups and, within them, every file except the kept index. Example: a group of
     * sizes 5, 4, 3 MB keeping index 0 plus a group of 2, 1 MB keeping index 1 gives 2 ticked, 3
     * copies, 9 MB recoverable.
     */
    private void refreshSummary() {
        long copies = 0;
        long bytes = 0;
        int checked = 0;
        for (NearDuplicateFinder.Group g : groups) {
            if (!selected.getOrDefault(g, true)) continue;
            checked++;
            int keep = keepChoice.getOrDefault(g, g.keep());
            for (int i = 0; i < g.files().size(); i++) {
                if (i == keep) continue;
                copies++;
                bytes += g.files().get(i).size();
            }
        }
        status.setText(String.format("%,d groupe(s) trouvé(s) · %,d coché(s) · %,d copie(s) à retirer · %s récupérables",
                groups.size(), checked, copies, UiText.formatBytes(bytes)));
    }

    private void apply() {
        // Snapshot of ticked groups taken on the FX thread; the task iterates this list, not the
        // live observable list.
        List<NearDuplicateFinder.Group> todo = new ArrayList<>();
        for (NearDuplicateFinder.Group g : groups) {
            if (selected.getOrDefault(g, true)) todo.add(g);
        }
        // With nothing ticked the button is left enabled and nothing runs.
        if (todo.isEmpty()) return;
        // Disabled while moving so the same groups cannot be submitted twice.
        applyButton.setDisable(true);
        NearDuplicateResolver resolver = new NearDuplicateResolver(
                root, m -> Platform.runLater(() -> log.accept(m)));
        Task<int[]> task = new Task<>() {
            @Override
            protected int[] call() throws Exception {
                int moved = 0;
                int relocated = 0;
                long bytes = 0;
                int n = 0;
                // Groups are resolved one at a time. An exception stops the loop and goes to
                // onFailed, and then no group is removed from the list, including those already
                // handled.
                for (NearDuplicateFinder.Group g : todo) {
                    NearDuplicateResolver.Result r = resolver.resolve(g,
                            keepChoice.getOrDefault(g, g.keep()));
                    moved += r.moved();
                    relocated += r.relocated();
                    bytes += r.bytes();
                    n++;
                    updateProgress(n, todo.size());
                    updateMessage("Retrait : " + n + " / " + todo.size() + " groupes");
                }
                // Returns moved count, relocated count and whole mebibytes; bytes are divided by
                // 1,048,576 and truncated, so 5,500,000 bytes reports 5.
                return new int[]{moved, relocated, (int) (bytes / (1024 * 1024))};
            }
        };
        progress.progressProperty().bind(task.progressProperty());
        status.textProperty().bind(task.messageProperty());
        task.setOnSucceeded(e -> {
            progress.progressProperty().unbind();
            status.textProperty().unbind();
            int[] r = task.getValue();
            // Only the processed groups leave the list; groups unticked before applying stay.
            groups.removeAll(todo);
            status.setText(String.format("%,d copie(s) déplacée(s) dans %s (%,d Mo), %,d fichier(s) remis à leur place datée. %s",
                    r[0], "_doublons", r[2], r[1],
                    groups.isEmpty() ? "" : groups.size() + " groupe(s) restant(s)."));
            // Called directly because success handlers run on the FX thread.
            log.accept("Quasi-doublons : " + r[0] + " copie(s) retirée(s), " + r[1] + " déplacée(s) vers un dossier daté");
            applyButton.setDisable(groups.isEmpty());
            // Tells the caller that files under the folder have moved.
            onChanged.run();
        });
        task.setOnFailed(e -> {
            progress.progressProperty().unbind();
            status.textProperty().unbind();
            Throwable err = task.getException();
            status.setText("Erreur : " + (err != null ? err.getMessage() : "inconnue"));
            // Re-enabled so the user can retry after an error.
            applyButton.setDisable(false);
        });
        Thread t = new Thread(task, "duplicates-apply");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Holds no state of its own; each update reads the tick and keep choice from the dialog's
     * maps.
     */
    private final class GroupCell extends ListCell<NearDuplicateFinder.Group> {

        @Override
        protected void updateItem(NearDuplicateFinder.Group group, boolean empty) {
            super.updateItem(group, empty);
            // Cells are reused, so an empty cell must drop the graphic of its previous group.
            if (empty || group == null) {
                setGraphic(null);
                return;
            }
            CheckBox check = new CheckBox();
            check.setSelected(selected.getOrDefault(group, true));
            check.setOnAction(e -> {
                // Writes the choice back to the map before recomputing the summary, which reads
                // only the maps.
                selected.put(group, check.isSelected());
                refreshSummary();
            });
            Label name = new Label(group.name());
            name.getStyleClass().add("card-title");
            Label verdict = new Label(group.identical() ? "copies identiques" : "octets différents (recompression probable)");
            verdict.getStyleClass().add("muted");
            HBox head = new HBox(10, check, name, verdict);
            head.setAlignment(Pos.CENTER_LEFT);

            // A fresh toggle group per cell keeps the radio buttons exclusive within one group
            // only.
            ToggleGroup toggles = new ToggleGroup();
            HBox cards = new HBox(12);
            int keep = keepChoice.getOrDefault(group, group.keep());
            for (int i = 0; i < group.files().size(); i++) {
                NearDuplicateFinder.Candidate c = group.files().get(i);
                // i == keep marks the one card whose radio starts selected.
                cards.getChildren().add(candidateCard(group, c, i, i == keep, toggles));
            }

            VBox box = new VBox(6, head, cards);
            box.setPadding(new Insets(6, 4, 10, 4));
            setGraphic(box);
        }

        private VBox candidateCard(NearDuplicateFinder.Group group, NearDuplicateFinder.Candidate c, int index,
                                   boolean keep, ToggleGroup toggles) {
            ImageView view = new ImageView();
            view.setFitWidth(180);
            view.setFitHeight(135);
            view.setPreserveRatio(true);
            // A null image leaves the view blank instead of failing the cell.
            Image image = thumbnailFor(c.path());
            if (image != null) view.setImage(image);

            // Short path relative to the folder is shown; the full path goes in the tooltip.
            Label path = new Label(root.relativize(c.path()).toString());
            path.setWrapText(true);
            path.setMaxWidth(240);
            path.getStyleClass().add("muted");
            Label info = new Label(UiText.formatBytes(c.size()) + " · " + c.dimensions()
                    + (c.dated() ? "" : " · sans date"));

            RadioButton radio = new RadioButton("Garder celle-ci");
            radio.setToggleGroup(toggles);
            radio.setSelected(keep);
            radio.setOnAction(e -> {
                // The card's index is captured here, so choosing this card stores its position in
                // group.files().
                keepChoice.put(group, index);
                refreshSummary();
            });

            VBox card = new VBox(4, view, info, path, radio);
            card.setPadding(new Insets(8));
            card.getStyleClass().add("card");
            card.setPrefWidth(256);
            Tooltip.install(card, new Tooltip(c.path().toString()));
            return card;
        }

        /** Uses the cached thumbnail when present, otherwise loads the original in the background. */
        private Image thumbnailFor(Path original) {
            try {
                // Looks for a thumbnail with the same base name plus .jpg; IMG_1.HEIC maps to
                // IMG_1.jpg, while .hidden (dot at index 0) keeps its whole name and maps to
                // .hidden.jpg.
                Path dir = ThumbnailService.thumbDirFor(original, root);
                String n = original.getFileName().toString();
                int dot = n.lastIndexOf('.');
                Path thumb = dir.resolve((dot > 0 ? n.substring(0, dot) : n) + ".jpg");
                Path source = Files.exists(thumb) ? thumb : original;
                // Requests 240 by 180 with ratio kept and smoothing, and loads in the background
                // so drawing a cell does not wait on disk reads.
                return new Image(source.toUri().toString(), 240, 180, true, true, true);
            } catch (Exception e) {
                return null;
            }
        }
    }
}
