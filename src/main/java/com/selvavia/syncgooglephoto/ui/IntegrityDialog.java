/*
 * A modeless window that checks a downloaded backup folder offline with IntegrityChecker and then
 * offers fixes for what it finds. show() opens the window and starts the check on a daemon thread.
 * Progress and status are bound to that task while it runs. When it succeeds, the found issues
 * fill the list and each fix button is enabled only if its kind was found. Each fix goes through
 * apply(), which deletes, renames or moves the files. apply() then removes the handled issues from
 * the shared list, re-evaluates the buttons and runs the onChanged callback.
 */
package com.selvavia.syncgooglephoto.ui;

import com.selvavia.syncgooglephoto.integrity.IntegrityChecker;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.Consumer;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Fenêtre « Vérification » : contrôle de la sauvegarde sans réseau (intégrité
 * d'en-tête, fichiers interrompus, vignettes manquantes) et actions
 * correctives — suppression des {@code .part}, mise en quarantaine des
 * fichiers tronqués, correction des extensions, création des vignettes
 * manquantes.
 */
final class IntegrityDialog {

    /**
     * Folder created directly under root; a quarantined file keeps its path relative to root
     * inside it.
     */
    private static final String QUARANTINE = "_corrompus";

    private final Stage stage = new Stage();
    private final Path root;
    private final Consumer<String> log;
    /**
     * Run by the thumbnails button, which then closes this window instead of fixing files itself.
     */
    private final Runnable onCreateThumbnails;
    /**
     * Run once at the end of every apply() batch, even when nothing was handled.
     */
    private final Runnable onChanged;

    private final Label status = new Label("Vérification…");
    private final ProgressBar progress = new ProgressBar(0);
    /**
     * Backing list shared by the ListView and apply(): removing an issue here removes its row from
     * the view.
     */
    private final ObservableList<IntegrityChecker.Issue> issues = FXCollections.observableArrayList();
    private final ListView<IntegrityChecker.Issue> list = new ListView<>(issues);
    private final Button cleanParts = new Button("Supprimer les .part");
    private final Button quarantine = new Button("Mettre les fichiers tronqués en quarantaine");
    private final Button thumbs = new Button("Créer les vignettes manquantes");
    private final Button rename = new Button("Corriger les extensions");

    IntegrityDialog(Window owner, Path root, Consumer<String> log,
                    Runnable onCreateThumbnails, Runnable onChanged) {
        this.root = root;
        this.log = log;
        this.onCreateThumbnails = onCreateThumbnails;
        this.onChanged = onChanged;
        stage.initOwner(owner);
        // Modeless, so the owner window stays usable while a check runs.
        stage.initModality(Modality.NONE);
        stage.setTitle("Vérification de la sauvegarde — " + root);
        build();
    }

    private void build() {
        Label intro = new Label("Contrôle sans réseau : en-tête et fin de chaque photo ou vidéo "
                + "(fichiers tronqués), téléchargements interrompus (.part), fichiers vides, "
                + "vignettes manquantes. Les fichiers tronqués peuvent être mis en quarantaine "
                + "(dossier « _corrompus ») pour être re-téléchargés : relancez ensuite une "
                + "sélection Picker ou un import Takeout de la période.");
        intro.setWrapText(true);
        intro.getStyleClass().add("muted");

        status.getStyleClass().add("gallery-counter");
        progress.setMaxWidth(Double.MAX_VALUE);

        list.setCellFactory(lv -> new IssueCell());
        list.setPlaceholder(new Label("Aucun problème détecté."));
        VBox.setVgrow(list, Priority.ALWAYS);

        // Each fix button stays disabled until a finished check reports at least one issue it can
        // handle.
        cleanParts.setDisable(true);
        cleanParts.setOnAction(e -> apply(IntegrityChecker.Kind.PART));
        quarantine.setDisable(true);
        quarantine.setOnAction(e -> apply(IntegrityChecker.Kind.TRUNCATED));
        rename.setDisable(true);
        rename.setTooltip(new Tooltip("Google ré-encode souvent HEIC ou PNG en JPEG en gardant "
                + "le nom : le contenu est bon, l'extension est fausse. Renomme avec la bonne "
                + "extension (sans écraser un fichier existant)."));
        rename.setOnAction(e -> apply(IntegrityChecker.Kind.MISMATCH));
        thumbs.setDisable(true);
        // Creating thumbnails is delegated to the caller; the NO_THUMBNAIL rows stay listed
        // because the window closes right away.
        thumbs.setOnAction(e -> {
            onCreateThumbnails.run();
            stage.close();
        });

        Button close = new Button("Fermer");
        close.setOnAction(e -> stage.close());

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox actions = new HBox(8, cleanParts, quarantine, rename, thumbs, spacer, close);
        actions.setAlignment(Pos.CENTER_RIGHT);

        VBox box = new VBox(10, intro, status, progress, list, actions);
        box.setPadding(new Insets(14));

        Scene scene = new Scene(box, 900, 620);
        scene.getStylesheets().add(getClass().getResource("/com/selvavia/syncgooglephoto/styles.css")
                .toExternalForm());
        stage.setScene(scene);
    }

    void show() {
        stage.show();
        // The window is shown first so the bound progress bar and message are visible while the
        // check runs; each call to show() starts a new check.
        run();
    }

    private void run() {
        Task<IntegrityChecker.Result> task = new Task<>() {
            @Override
            protected IntegrityChecker.Result call() throws Exception {
                return new IntegrityChecker().check(root, (done, total) -> {
                    // A total of 0 is clamped to 1 so progress is 0/1 rather than a division by
                    // zero.
                    updateProgress(done, Math.max(1, total));
                    updateMessage("Vérification : " + done + " / " + total + " fichiers");
                });
            }
        };
        // These bindings are removed again in both completion handlers, because a bound property
        // cannot be set directly with setProgress or setText.
        progress.progressProperty().bind(task.progressProperty());
        status.textProperty().bind(task.messageProperty());
        // Runs on the JavaFX thread once call() returns, so touching the controls and the issues
        // list here is allowed.
        task.setOnSucceeded(e -> {
            progress.progressProperty().unbind();
            status.textProperty().unbind();
            IntegrityChecker.Result r = task.getValue();
            issues.setAll(r.issues());
            progress.setProgress(1);
            status.setText(String.format(
                    "%,d fichiers vérifiés (%s) · %,d tronqué(s) · %,d .part · %,d vide(s) · "
                            + "%,d extension(s) fausse(s) · %,d sans vignette",
                    r.filesChecked(), UiText.formatBytes(r.bytes()),
                    r.count(IntegrityChecker.Kind.TRUNCATED), r.count(IntegrityChecker.Kind.PART),
                    r.count(IntegrityChecker.Kind.EMPTY), r.count(IntegrityChecker.Kind.MISMATCH),
                    r.count(IntegrityChecker.Kind.NO_THUMBNAIL)));
            rename.setDisable(r.count(IntegrityChecker.Kind.MISMATCH) == 0);
            cleanParts.setDisable(r.count(IntegrityChecker.Kind.PART) == 0);
            // The quarantine button covers both TRUNCATED and EMPTY files, matching the default
            // branch in apply().
            quarantine.setDisable(r.count(IntegrityChecker.Kind.TRUNCATED)
                    + r.count(IntegrityChecker.Kind.EMPTY) == 0);
            thumbs.setDisable(r.count(IntegrityChecker.Kind.NO_THUMBNAIL) == 0);
            // The summary just written to the status label is reused as the log line.
            log.accept("Vérification de la sauvegarde : " + status.getText());
        });
        task.setOnFailed(e -> {
            progress.progressProperty().unbind();
            status.textProperty().unbind();
            Throwable err = task.getException();
            status.setText("Erreur : " + (err != null ? err.getMessage() : "inconnue"));
        });
        // A daemon thread, so an unfinished check does not keep the JVM alive after the
        // application exits.
        Thread t = new Thread(task, "integrity-check");
        t.setDaemon(true);
        t.start();
    }

    private void apply(IntegrityChecker.Kind kind) {
        // Collected into a separate list first, so issues can be removed from the observable list
        // inside the loop without disturbing the iteration.
        List<IntegrityChecker.Issue> targets = issues.stream()
                .filter(i -> switch (kind) {
                    case PART -> i.kind() == IntegrityChecker.Kind.PART;
                    case MISMATCH -> i.kind() == IntegrityChecker.Kind.MISMATCH;
                    default -> i.kind() == IntegrityChecker.Kind.TRUNCATED
                            || i.kind() == IntegrityChecker.Kind.EMPTY;
                })
                .toList();
        int done = 0;
        for (IntegrityChecker.Issue issue : targets) {
            try {
                if (kind == IntegrityChecker.Kind.PART) {
                    Files.deleteIfExists(issue.path());
                } else if (kind == IntegrityChecker.Kind.MISMATCH) {
                    String name = issue.path().getFileName().toString();
                    // dot > 0 keeps a name that only starts with a dot whole: ".x" becomes
                    // ".x.jpg" rather than ".jpg".
                    int dot = name.lastIndexOf('.');
                    // The new extension is chosen from the start of the issue detail; any detail
                    // not starting with JPEG, PNG or HEIC falls back to mp4. Example: "IMG_1.HEIC"
                    // with detail "JPEG…" becomes "IMG_1.jpg".
                    String ext = issue.detail().startsWith("JPEG") ? "jpg"
                            : issue.detail().startsWith("PNG") ? "png"
                            : issue.detail().startsWith("HEIC") ? "heic" : "mp4";
                    Path target = issue.path().resolveSibling(
                            (dot > 0 ? name.substring(0, dot) : name) + "." + ext);
                    // An existing file is never overwritten; the issue stays listed and is not
                    // counted.
                    if (Files.exists(target)) {
                        log.accept("Vérification : " + target.getFileName()
                                + " existe déjà, " + name + " conservé");
                        continue;
                    }
                    Files.move(issue.path(), target);
                } else {
                    // Example: root/2021/05/a.mp4 moves to root/_corrompus/2021/05/a.mp4.
                    Path target = root.resolve(QUARANTINE).resolve(root.relativize(issue.path()));
                    Files.createDirectories(target.getParent());
                    // A file quarantined earlier under the same relative path is replaced.
                    Files.move(issue.path(), target, StandardCopyOption.REPLACE_EXISTING);
                }
                // Only issues handled without an IOException leave the list; failed ones remain so
                // the action can be retried.
                issues.remove(issue);
                done++;
            } catch (IOException e) {
                log.accept("Vérification : impossible de traiter " + issue.path().getFileName()
                        + " (" + e.getMessage() + ")");
            }
        }
        String what = switch (kind) {
            case PART -> done + " fichier(s) .part supprimé(s)";
            case MISMATCH -> done + " extension(s) corrigée(s)";
            default -> done + " fichier(s) déplacé(s) dans " + QUARANTINE + "/";
        };
        log.accept("Vérification : " + what);
        status.setText(what);
        // Button states are recomputed from what is still listed, so a partly failed batch keeps
        // its button enabled; the thumbnails button is left as it was.
        rename.setDisable(issues.stream()
                .noneMatch(i -> i.kind() == IntegrityChecker.Kind.MISMATCH));
        cleanParts.setDisable(issues.stream()
                .noneMatch(i -> i.kind() == IntegrityChecker.Kind.PART));
        quarantine.setDisable(issues.stream()
                .noneMatch(i -> i.kind() == IntegrityChecker.Kind.TRUNCATED
                        || i.kind() == IntegrityChecker.Kind.EMPTY));
        onChanged.run();
    }

    /**
     * Renders one issue as a coloured kind label, the path relative to root, and the detail with
     * the file size.
     */
    private final class IssueCell extends ListCell<IntegrityChecker.Issue> {

        @Override
        protected void updateItem(IntegrityChecker.Issue issue, boolean empty) {
            super.updateItem(issue, empty);
            // Cells are reused, so an empty or cleared cell must drop the row built for a previous
            // item.
            if (empty || issue == null) {
                setGraphic(null);
                setText(null);
                return;
            }
            String s = switch (issue.kind()) {
                case PART -> ".part";
                case MISMATCH -> "Extension";
                case TRUNCATED -> "Tronqué";
                case EMPTY -> "Vide";
                case NO_THUMBNAIL -> "Vignette";
            };
            Label kind = new Label(s);
            // NO_THUMBNAIL and MISMATCH are shown with the info style, since the file content is
            // intact; the other kinds use the error style.
            kind.getStyleClass().addAll("status-pill",
                    issue.kind() == IntegrityChecker.Kind.NO_THUMBNAIL
                            || issue.kind() == IntegrityChecker.Kind.MISMATCH
                            ? "status-info" : "status-err");
            kind.setMinWidth(70);
            Label path = new Label(root.relativize(issue.path()).toString());
            Label detail = new Label(issue.detail() + " · " + UiText.formatBytes(issue.size()));
            detail.getStyleClass().add("muted");
            Region spacer = new Region();
            HBox.setHgrow(spacer, Priority.ALWAYS);
            HBox row = new HBox(10, kind, path, spacer, detail);
            row.setAlignment(Pos.CENTER_LEFT);
            setGraphic(row);
            setText(null);
        }
    }
}
