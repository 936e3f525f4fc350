/*
 * Scans a backup folder on a worker thread, shows the result as a year-by-month grid of file
 * counts, and lists month ranges to fill in with the Google Picker. A scan is started by refresh()
 * or refresh(Path), runs scanner.scan in a Task, and on success stores the report and calls
 * render(). render() rebuilds the grid, the summary labels and the plan list from that report and
 * the marks store. Marking a month from a cell menu or a plan row writes to the marks store and
 * calls render() again on the stored report, without a new scan. The scanning flag drops a refresh
 * request while a scan is already running.
 */
package com.selvavia.syncgooglephoto.ui;

import com.selvavia.syncgooglephoto.coverage.CoverageMarksStore;
import com.selvavia.syncgooglephoto.coverage.CoverageReport;
import com.selvavia.syncgooglephoto.coverage.CoverageScanner;
import com.selvavia.syncgooglephoto.coverage.SelectionPlan;

import java.nio.file.Path;
import java.time.LocalTime;
import java.time.Month;
import java.time.YearMonth;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Onglet « Couverture » : pour chaque mois, le nombre de photos et vidéos déjà dans le dossier de
 * sauvegarde. Le « plan de sélection » produit ignore les mois marqués et indique les périodes à
 * compléter dans le Picker. Clic gauche sur un mois = Galerie, clic droit = menu contextuel.
 */
public final class CoverageView extends VBox {

    /**
     * Read by render() and cell(), written by the cell menus and plan rows; each write is followed
     * by render() so the counts, styles and plan reflect it at once.
     */
    private final CoverageMarksStore marks;
    /**
     * Receives the clipboard confirmation and scan failure messages.
     */
    private final Consumer<String> log;
    /** Complète un mois dans le Picker. */
    private final Consumer<YearMonth> searchInPicker;
    /** Ouvre la Galerie filtrée sur un mois (clic sur une cellule). */
    private final Consumer<YearMonth> openInGallery;
    /**
     * Called only from the worker thread, inside the Task.
     */
    private final CoverageScanner scanner = new CoverageScanner();

    /**
     * Also shows the no-folder and scan-error messages, which replace the summary.
     */
    private final Label summaryLabel = new Label("Aucune donnée. Cliquez Rafraîchir.");
    private final Label unknownLabel = new Label();
    private final GridPane grid = new GridPane();
    /**
     * Backing list of gapsList. render() clears and refills it, and the copy button and getGaps()
     * read it.
     */
    private final ObservableList<SelectionPlan.Range> gaps = FXCollections.observableArrayList();
    private final ListView<SelectionPlan.Range> gapsList = new ListView<>(gaps);
    private final Label planSummary = new Label("");
    private final Button refreshButton = new Button("Rafraîchir");
    private final Button verifyButton = new Button("Vérifier la sauvegarde");
    /**
     * May stay null; the verify button checks it before running.
     */
    private Runnable onVerify;
    private final Label updatedLabel = new Label();

    /**
     * Last path given to refresh(Path), null included. refresh() falls back to it when no supplier
     * is set.
     */
    private Path root;
    /**
     * Last successful scan. A failed scan leaves it in place, so a later mark change re-renders
     * the older result.
     */
    private CoverageReport report;
    private Consumer<CoverageReport> onReport;
    private Supplier<Path> rootSupplier;
    /**
     * Set before the worker starts and cleared in both the success and failure handlers. Those
     * handlers run on the JavaFX Application Thread.
     */
    private boolean scanning;

    /** Source de la racine courante, lue à chaque rafraîchissement. */
    public void setRootSupplier(Supplier<Path> rootSupplier) {
        this.rootSupplier = rootSupplier;
    }

    /** Relance l'analyse de la couverture sur la racine courante. */
    public void refresh() {
        // The supplier, when set, wins over the stored root. With neither, refresh(null) only
        // shows the choose-a-folder message.
        refresh(rootSupplier != null ? rootSupplier.get() : root);
    }

    /** Action du bouton « Vérifier la sauvegarde ». */
    public void setOnVerify(Runnable onVerify) {
        this.onVerify = onVerify;
    }

    /** Compte rendu à chaque scan terminé. */
    public void setOnReport(Consumer<CoverageReport> onReport) {
        this.onReport = onReport;
    }

    /**
     * Détail des mois couverts par le dossier : au plus maxShown mois, puis le nombre de mois
     * restants et le total. Null si aucun mois daté.
     */
    public static String describeMonths(CoverageReport report, int maxShown) {
        // A null report and a report with no dated month both give null rather than an empty
        // string.
        if (report == null || report.getMonths().isEmpty()) {
            return null;
        }
        // Months are listed in the iteration order of getMonths(); no sorting happens here.
        List<YearMonth> months = new ArrayList<>(report.getMonths().keySet());
        StringBuilder sb = new StringBuilder();
        int shown = 0;
        for (YearMonth ym : months) {
            // Stops once maxShown names are written. For example, 5 months with maxShown 3 give
            // three short French month names with their years, then " … +2 (5 mois)".
            if (shown == maxShown) {
                break;
            }
            if (shown > 0) {
                sb.append(", ");
            }
            sb.append(ym.getMonth().getDisplayName(TextStyle.SHORT, Locale.FRENCH))
                    .append(' ').append(ym.getYear());
            shown++;
        }
        if (months.size() > maxShown) {
            sb.append(" … +").append(months.size() - maxShown);
        }
        sb.append(" (").append(months.size()).append(months.size() > 1 ? " mois)" : " mois)");
        return sb.toString();
    }

    public CoverageView(CoverageMarksStore marks, Consumer<String> log,
                        Consumer<YearMonth> searchInPicker, Consumer<YearMonth> openInGallery) {
        this.marks = marks;
        this.log = log;
        this.searchInPicker = searchInPicker;
        this.openInGallery = openInGallery;
        // Built once; the grid stays empty until the first successful scan calls render().
        build();
    }

    private void build() {
        setSpacing(10);
        getStyleClass().add("page");
        setPadding(new Insets(10, 12, 10, 12));

        Label title = new Label("Couverture du dossier de sauvegarde");
        title.getStyleClass().add("card-title");
        summaryLabel.getStyleClass().add("muted");
        summaryLabel.setWrapText(true);
        unknownLabel.getStyleClass().add("muted");

        // Uses the no-argument refresh so the root supplier is read again on each click.
        refreshButton.setOnAction(e -> refresh());

        HBox legend = new HBox(8,
                legendChip("0", "cov-0"), legendChip("peu", "cov-1"),
                legendChip("moyen", "cov-2"), legendChip("beaucoup", "cov-3"),
                legendChip("complet ✓", "cov-complete"), legendChip("rien —", "cov-nothing"));
        legend.setAlignment(Pos.CENTER_LEFT);

        Label hint = new Label(
                "Clic gauche sur un mois : voir ses photos dans la Galerie. Clic droit : marquer "
                        + "complet / rien à récupérer, ou copier « mois année » et ouvrir le Picker "
                        + "pour le compléter. Google ne fournit pas le nombre réel de photos : "
                        + "les trous signalés sont les mois vides entre votre première et votre "
                        + "dernière photo.");
        hint.getStyleClass().add("muted");
        hint.setWrapText(true);

        updatedLabel.getStyleClass().add("muted");
        verifyButton.setTooltip(new Tooltip(
                "Fichiers tronqués, téléchargements interrompus, fichiers vides, vignettes manquantes : "
                        + "contrôle local, sans réseau."));
        verifyButton.setOnAction(e -> { if (onVerify != null) onVerify.run(); });
        HBox header = new HBox(10, title, new Region(), updatedLabel, verifyButton, refreshButton);
        // Index 1 is the empty Region. Growing it pushes the time label and buttons to the right,
        // so reordering the children at the line above breaks this.
        HBox.setHgrow(header.getChildren().get(1), Priority.ALWAYS);
        header.setAlignment(Pos.CENTER_LEFT);

        VBox top = new VBox(6, header, summaryLabel, unknownLabel, legend, hint);
        top.getStyleClass().add("card");

        // Grille : ligne d'en-têtes (mois), une ligne par année (la plus récente en haut), colonne
        // de totaux annuels.
        grid.setHgap(4);
        grid.setVgap(4);
        grid.setPadding(new Insets(4));
        ScrollPane gridScroll = new ScrollPane(grid);
        gridScroll.setFitToWidth(true);
        gridScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        gridScroll.getStyleClass().add("page-scroll");
        VBox gridCard = new VBox(6, gridScroll);
        gridCard.getStyleClass().add("card");
        VBox.setVgrow(gridScroll, Priority.ALWAYS);

        // Plan de sélection : périodes à compléter via le Picker.
        Label gapsTitle = new Label("Plan de sélection Picker");
        gapsTitle.getStyleClass().add("card-title");
        planSummary.getStyleClass().add("muted");
        planSummary.setWrapText(true);
        // Wraps at about the width of a plan row; the month grid takes the rest of the width.
        planSummary.setPrefWidth(360);
        gapsList.setPlaceholder(new Label("Rien à récupérer : aucun mois vide."));
        // The grid card grows and this list does not, so the plan keeps its width.
        gapsList.setPrefWidth(320);
        gapsList.setCellFactory(lv -> new PlanCell());
        Button copyPlan = new Button("Copier le plan");
        // Builds the text from the current plan at click time. An empty plan copies only the
        // heading line.
        copyPlan.setOnAction(e -> {
            StringBuilder sb = new StringBuilder("Périodes à sélectionner dans le Picker Google :\n");
            gaps.forEach(r -> sb.append("- ").append(r.label()).append('\n'));
            ClipboardContent content = new ClipboardContent();
            content.putString(sb.toString());
            Clipboard.getSystemClipboard().setContent(content);
            log.accept("Plan de sélection copié dans le presse-papiers");
        });
        VBox gapsCard = new VBox(6, gapsTitle, planSummary, gapsList, copyPlan);
        gapsCard.getStyleClass().add("card");
        gapsCard.setMinWidth(Region.USE_PREF_SIZE); // on narrow windows the grid gives way
        VBox.setVgrow(gapsList, Priority.ALWAYS);

        HBox center = new HBox(10, gridCard, gapsCard);
        HBox.setHgrow(gridCard, Priority.ALWAYS);
        VBox.setVgrow(center, Priority.ALWAYS);

        getChildren().addAll(top, center);
    }

    private Label legendChip(String text, String styleClass) {
        Label chip = new Label(text);
        chip.getStyleClass().addAll("cov-chip", styleClass);
        return chip;
    }

    /** Analyse asynchrone du dossier et reconstruction de la grille + du plan. */
    public void refresh(Path downloadRoot) {
        // Stored before the null and scanning checks, so a dropped call still updates the root
        // used by the next refresh().
        this.root = downloadRoot;
        if (downloadRoot == null) {
            summaryLabel.setText("Choisissez d'abord un dossier de sauvegarde (onglet Synchronisation).");
            return;
        }
        // A request made during a scan is dropped, not queued.
        if (scanning) {
            return;
        }
        scanning = true;
        refreshButton.setDisable(true);
        updatedLabel.setText("Analyse…");
        // The scan runs off the UI thread. Both handlers below run on the JavaFX Application
        // Thread, where touching the grid is allowed.
        Task<CoverageReport> task = new Task<>() {
            @Override
            protected CoverageReport call() throws Exception {
                return scanner.scan(downloadRoot);
            }
        };
        task.setOnSucceeded(e -> {
            scanning = false;
            // Replaced before render(), which reads this field.
            report = task.getValue();
            render();
            refreshButton.setDisable(false);
            // Nanoseconds are dropped, so the label reads like "Mis à jour à 14:03:27".
            updatedLabel.setText("Mis à jour à " + LocalTime.now().withNano(0));
            if (onReport != null) {
                onReport.accept(report);
            }
        });
        // On failure the previous report and grid stay; only the summary, log and status label
        // change.
        task.setOnFailed(e -> {
            scanning = false;
            Throwable error = task.getException();
            summaryLabel.setText("Erreur d'analyse: " + (error != null ? error.getMessage() : "inconnue"));
            log.accept("Couverture: " + (error != null ? error.getMessage() : "erreur"));
            refreshButton.setDisable(false);
            updatedLabel.setText("");
        });
        Thread worker = new Thread(task, "coverage-scan");
        // A daemon thread, so an unfinished scan does not keep the JVM running at exit.
        worker.setDaemon(true);
        worker.start();
    }

    private void render() {
        // render() runs after every scan and every mark change, so all children, column
        // constraints and plan entries are cleared first to avoid duplicates.
        grid.getChildren().clear();
        grid.getColumnConstraints().clear();
        gaps.clear();

        // A null first month means no dated file. The unknown count is still reported in that
        // case.
        if (report == null || report.getFirst() == null) {
            summaryLabel.setText("Aucun fichier daté dans le dossier de sauvegarde.");
            unknownLabel.setText(report != null && report.getUnknownCount() > 0
                    ? report.getUnknownCount() + " fichier(s) sans date dans 'unknown'." : "");
            return;
        }

        YearMonth first = report.getFirst();
        YearMonth now = YearMonth.now();
        // The grid runs at least to the current month, so recent months with no files show as
        // empty. A report whose last month is after now keeps that later end.
        YearMonth last = report.getLast().isAfter(now) ? report.getLast() : now;
        // At least 1, so log1p(max) is above zero and levelClass never divides by zero.
        long max = Math.max(1, report.getMaxMonthTotal());

        // Largeurs : colonne année, 12 mois partagés, colonne Total.
        ColumnConstraints yearCol = new ColumnConstraints();
        yearCol.setMinWidth(56);
        grid.getColumnConstraints().add(yearCol);
        for (int m = 1; m <= 12; m++) {
            ColumnConstraints col = new ColumnConstraints();
            col.setHgrow(Priority.ALWAYS);
            // 12 × 6.6 = 79.2 % of the width goes to months; the rest goes to the year and total
            // columns with their minimum widths.
            col.setPercentWidth(6.6);
            grid.getColumnConstraints().add(col);
        }
        ColumnConstraints totalCol = new ColumnConstraints();
        totalCol.setMinWidth(70);
        grid.getColumnConstraints().add(totalCol);

        // En-têtes de colonnes.
        Label corner = new Label("");
        grid.add(corner, 0, 0);
        for (int m = 1; m <= 12; m++) {
            Label head = new Label(Month.of(m).getDisplayName(TextStyle.SHORT, Locale.FRENCH));
            head.getStyleClass().add("cov-head");
            head.setMaxWidth(Double.MAX_VALUE);
            head.setAlignment(Pos.CENTER);
            grid.add(head, m, 0);
        }
        Label totalHead = new Label("Total");
        totalHead.getStyleClass().add("cov-head");
        grid.add(totalHead, 13, 0);

        int emptyMonths = 0;
        int completeMonths = 0;
        int coveredMonths = 0;
        int row = 1;
        // Newest year first, starting at row 1 under the header row.
        for (int year = last.getYear(); year >= first.getYear(); year--) {
            Label yearLabel = new Label(String.valueOf(year));
            yearLabel.getStyleClass().add("cov-year");
            GridPane.setValignment(yearLabel, VPos.CENTER);
            grid.add(yearLabel, 0, row);
            long yearTotal = 0;
            for (int m = 1; m <= 12; m++) {
                YearMonth ym = YearMonth.of(year, m);
                // Months before the first file or after the end get a blank cell and are not
                // counted in any total.
                if (ym.isBefore(first) || ym.isAfter(last)) {
                    StackPane blank = new StackPane();
                    blank.getStyleClass().add("cov-blank");
                    grid.add(blank, m, row);
                    continue;
                }
                CoverageReport.MonthStats stats = report.get(ym);
                long total = stats != null ? stats.getTotal() : 0;
                yearTotal += total;
                CoverageMarksStore.Mark mark = marks.get(ym);
                if (mark == CoverageMarksStore.Mark.COMPLETE) {
                    completeMonths++;
                }
                // A month with files counts as covered. An empty month counts as to-check only if
                // it is not marked "nothing". Complete marks are counted apart, so a complete
                // month with no files counts both as complete and as empty.
                if (total > 0) {
                    coveredMonths++;
                } else if (mark != CoverageMarksStore.Mark.NOTHING) {
                    emptyMonths++;
                }
                grid.add(cell(ym, stats, mark, max), m, row);
            }
            // %,d groups digits with the default locale's separator.
            Label totalLabel = new Label(String.format("%,d", yearTotal));
            totalLabel.getStyleClass().add("cov-year-total");
            grid.add(totalLabel, 13, row);
            row++;
        }

        summaryLabel.setText(String.format("Du %s au %s"
                        + " : %,d fichiers, %d mois avec des fichiers, %d mois vides à vérifier, "
                        + "%d mois marqués complets.",
                label(first), label(last), report.getTotalFiles(),
                coveredMonths, emptyMonths, completeMonths));

        // The plan comes from the report, every stored mark and the current month. totalMonths
        // gives the month count shown beside the number of ranges.
        gaps.setAll(SelectionPlan.compute(report, marks.all(), now));
        int planMonths = SelectionPlan.totalMonths(gaps);
        planSummary.setText(gaps.isEmpty()
                ? "Tous les mois entre votre première et votre dernière photo ont des fichiers. "
                + "Marquez « complet » ceux que vous avez entièrement récupérés."
                : String.format("%d mois à récupérer, en %d sélection(s). Pour chaque période : "
                        + "« Picker » copie le mois et ouvre la sélection ; choisissez tout ce que "
                        + "Google montre pour cette période, puis « Terminé ».",
                planMonths, gaps.size()));
        unknownLabel.setText(report.getUnknownCount() > 0
                ? report.getUnknownCount() + " fichier(s) sans date de prise de vue rangés dans 'unknown'."
                : "");
    }

    private StackPane cell(YearMonth ym, CoverageReport.MonthStats stats, CoverageMarksStore.Mark mark, long max) {
        long total = stats != null ? stats.getTotal() : 0;
        StackPane cell = new StackPane();
        cell.getStyleClass().addAll("cov-cell", levelClass(total, max));
        if (mark == CoverageMarksStore.Mark.COMPLETE) {
            cell.getStyleClass().add("cov-complete");
        } else if (mark == CoverageMarksStore.Mark.NOTHING) {
            cell.getStyleClass().add("cov-nothing");
        }
        // An empty month shows "—" when marked "nothing", otherwise "0".
        Label count = new Label(total == 0
                ? (mark == CoverageMarksStore.Mark.NOTHING ? "—" : "0")
                : String.format("%,d", total));
        count.getStyleClass().add("cov-count");
        // Shows for example "12p 3v ✓" for a complete month with files, or just "✓" for a complete
        // month without files.
        Label detail = new Label(stats != null && total > 0
                ? stats.getPhotos() + "p " + stats.getVideos() + "v"
                + (mark == CoverageMarksStore.Mark.COMPLETE ? " ✓" : "")
                : (mark == CoverageMarksStore.Mark.COMPLETE ? "✓" : ""));
        detail.getStyleClass().add("cov-detail");
        VBox box = new VBox(0, count, detail);
        box.setAlignment(Pos.CENTER);
        cell.getChildren().add(box);
        cell.setMinHeight(44);
        cell.setPrefHeight(48);

        // With non-null stats the tooltip shows counts and size even when the total is 0. Only
        // missing stats give "aucun fichier".
        String tip = label(ym) + "\n"
                + (stats != null
                ? String.format("%,d photos, %,d vidéos, %s", stats.getPhotos(), stats.getVideos(),
                formatBytes(stats.getBytes()))
                : "aucun fichier")
                + (mark == CoverageMarksStore.Mark.COMPLETE ? "\nMarqué complet" : "")
                + (mark == CoverageMarksStore.Mark.NOTHING ? "\nMarqué : rien à récupérer" : "")
                + "\nClic gauche : voir les photos · clic droit : options";
        Tooltip.install(cell, new Tooltip(tip));

        // Built with the mark as it is at render time; since each mark change re-renders, the menu
        // labels stay current.
        ContextMenu menu = buildMenu(ym, mark);
        cell.setOnMouseClicked(event -> {
            // A left click opens the Gallery only for a month with files and a gallery callback;
            // otherwise it opens the same menu as a right click.
            if (event.getButton() == MouseButton.PRIMARY) {
                if (total > 0 && openInGallery != null) {
                    openInGallery.accept(ym);
                } else {
                    menu.show(cell, event.getScreenX(), event.getScreenY());
                }
            } else if (event.getButton() == MouseButton.SECONDARY) {
                menu.show(cell, event.getScreenX(), event.getScreenY());
            }
        });
        return cell;
    }

    private ContextMenu buildMenu(YearMonth ym, CoverageMarksStore.Mark current) {
        ContextMenu menu = new ContextMenu();
        MenuItem view = new MenuItem("Voir les photos de " + label(ym) + " dans la Galerie");
        view.setOnAction(e -> {
            if (openInGallery != null) {
                openInGallery.accept(ym);
            }
        });
        menu.getItems().add(view);
        MenuItem search = new MenuItem("Compléter dans le Picker (copie « " + label(ym) + " »)");
        // Unlike openInGallery, this callback is called without a null check.
        search.setOnAction(e -> searchInPicker.accept(ym));
        MenuItem complete = new MenuItem(current == CoverageMarksStore.Mark.COMPLETE
                ? "Retirer la marque « complet »" : "Marquer « complet »");
        complete.setOnAction(e -> {
            // Setting null clears the mark, so the item toggles "complete" on and off.
            marks.set(ym, current == CoverageMarksStore.Mark.COMPLETE ? null : CoverageMarksStore.Mark.COMPLETE);
            render();
        });
        MenuItem nothing = new MenuItem(current == CoverageMarksStore.Mark.NOTHING
                ? "Retirer la marque « rien à récupérer »" : "Marquer « rien à récupérer »");
        nothing.setOnAction(e -> {
            // Same toggle for "nothing": null clears it, otherwise the month gets NOTHING.
            marks.set(ym, current == CoverageMarksStore.Mark.NOTHING ? null : CoverageMarksStore.Mark.NOTHING);
            render();
        });
        menu.getItems().addAll(search, new SeparatorMenuItem(), complete, nothing);
        return menu;
    }

    private static String levelClass(long total, long max) {
        if (total <= 0) {
            return "cov-0";
        }
        // Log scale, so a few busy months do not flatten the rest. With max 1000: total 5 gives
        // 0.26 → cov-1, 10 gives 0.35 → cov-2, 100 gives 0.668 → cov-2, 200 gives 0.77 → cov-3.
        double ratio = Math.log1p(total) / Math.log1p(max);
        if (ratio < 0.34) {
            return "cov-1";
        }
        if (ratio < 0.67) {
            return "cov-2";
        }
        return "cov-3";
    }

    public static String label(YearMonth ym) {
        return ym.getMonth().getDisplayName(TextStyle.FULL, Locale.FRENCH) + " " + ym.getYear();
    }

    /**
     * Divides by 1024 until the value is under 1024 or the unit is "To". For example, 1536 gives
     * "1.5 Ko" and 5 × 1024³ gives "5.0 Go"; the decimal separator follows the default locale.
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " o";
        }
        double value = bytes;
        String[] units = {"Ko", "Mo", "Go", "To"};
        int idx = -1;
        while (value >= 1024 && idx < units.length - 1) {
            value /= 1024;
            idx++;
        }
        return String.format("%.1f %s", value, units[idx]);
    }

    /** Périodes du plan courant (libellés). */
    public List<String> getGaps() {
        // Returns a new list of labels, so later renders do not change it.
        List<String> out = new ArrayList<>();
        gaps.forEach(r -> out.add(r.label()));
        return out;
    }

    /**
     * Builds fresh nodes on each updateItem, because ListView reuses cells for different ranges.
     */
    private final class PlanCell extends ListCell<SelectionPlan.Range> {
        @Override
        protected void updateItem(SelectionPlan.Range range, boolean empty) {
            super.updateItem(range, empty);
            // Clearing the graphic keeps a reused, now empty cell from showing an older range.
            if (empty || range == null) {
                setGraphic(null);
                setText(null);
                return;
            }
            Label text = new Label(range.label());
            text.getStyleClass().add("cov-plan-label");
            Label months = new Label(range.months() > 1 ? range.months() + " mois" : "1 mois");
            months.getStyleClass().add("muted");
            Region spacer = new Region();
            HBox.setHgrow(spacer, Priority.ALWAYS);
            Button picker = new Button("Picker");
            picker.getStyleClass().add("gold");
            picker.setTooltip(new Tooltip("Copie « " + range.searchTerm()
                    + " » et ouvre le Picker Google"));
            // Opens the Picker on the first month of the range; the tooltip shows the range's
            // searchTerm.
            picker.setOnAction(e -> searchInPicker.accept(range.from()));
            Button nothing = new Button("Rien");
            nothing.setTooltip(new Tooltip("Il n'y a rien sur Google pour cette période : la retirer du plan"));
            nothing.setOnAction(e -> {
                // Marks each month from from to to, both ends included. render() then recomputes
                // the plan, so the range drops out of the list.
                for (YearMonth ym = range.from(); !ym.isAfter(range.to()); ym = ym.plusMonths(1)) {
                    marks.set(ym, CoverageMarksStore.Mark.NOTHING);
                }
                render();
            });
            HBox row = new HBox(8, text, months, spacer, picker, nothing);
            row.setAlignment(Pos.CENTER_LEFT);
            setGraphic(row);
            setText(null);
        }
    }
}
