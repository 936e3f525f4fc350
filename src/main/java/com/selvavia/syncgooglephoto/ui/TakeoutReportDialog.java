/*
 * Builds a non-modal window that presents a TakeoutSummary as a report: a heading that depends on
 * whether the run was a dry run, the sources and backup folder, a row of key counters, then three
 * cards of horizontal bars for date origin, per-year totals and undated media per album. The
 * constructor reads the summary once and lays everything out, and show() only displays the stage,
 * so the figures are a snapshot. Every bar chart goes through bars(), which scales each row
 * against a given maximum, and the text-file button hands the report path to the caller's
 * consumer.
 */
package com.selvavia.syncgooglephoto.ui;

import com.selvavia.syncgooglephoto.takeout.TakeoutSummary;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/** rapport détaillé d'une analyse/import Takeout dans une fenêtre indépendante :
 *  compteurs (dont doublons), source de la date, répartition par année et par dossier
 *  « sans date » (avec ses exemples), et lien vers le fichier texte du rapport. */
final class TakeoutReportDialog {

    /**
     * One stage per dialog instance, created with the object so the constructor can set owner,
     * modality and scene before show() is called.
     */
    private final Stage stage = new Stage();

    TakeoutReportDialog(Window owner, TakeoutSummary s, Consumer<Path> openFile) {
        // Owned by the caller's window but non-modal, so the main window stays usable while the
        // report is open.
        stage.initOwner(owner);
        stage.initModality(Modality.NONE);
        stage.setTitle((s.dryRun() ? "Analyse Takeout" : "Import Takeout") + " — rapport");

        var title = new Label(s.dryRun() ? "Analyse (aucun fichier copié)" : "Import terminé");
        title.getStyleClass().add("gallery-title");
        // Sources are joined with a middle dot after their count, e.g. two paths give "2 source(s)
        // : a · b"; the backup folder follows on a second line, which is why wrapping is enabled.
        var sources = new Label(s.sources().size() + " source(s) : "
                + String.join(" · ", s.sources().stream().map(Path::toString).toList())
                + "\nDossier de sauvegarde : " + s.downloadDir());
        sources.setWrapText(true);
        sources.getStyleClass().add("muted");

        // ── compteurs-clés ─────────────────────────────────────────────────
        var kpis = new HBox(10,
                kpi(String.format("%,d", s.total()), "médias"),
                kpi(String.format("%,d", s.photos()), "photos"),
                kpi(String.format("%,d", s.videos()), "vidéos"),
                kpi(UiText.formatBytes(s.bytes()), "poids"),
                kpi(String.format("%,d", s.toCopy()), s.dryRun() ? "à copier (au plus)" : "copiés"),
                kpi(String.format("%,d", s.alreadyPresent()), "déjà présents"),
                kpi(String.format("%,d", s.duplicate()), "doublons"));
        // Each tile grows equally, so the seven counters share the row width.
        kpis.getChildren().forEach(n -> HBox.setHgrow(n, Priority.ALWAYS));

        // ── source de la date (qualité de l'import) ────────────────────────
        var dates = card("Date de prise de vue");
        // LinkedHashMap keeps insertion order, so the date-origin bars always appear in this fixed
        // order rather than hash order.
        var origins = new LinkedHashMap<String, Long>();
        origins.put("Sidecar JSON", s.bySidecar());
        origins.put("Nom de fichier", s.byFilename());
        origins.put("EXIF / vidéo", s.byExif());
        origins.put("Sans date", s.noDate());
        // Scaled on the total media count with percentages, so each bar shows that origin's share
        // of all media, e.g. 300 sidecar dates out of 1,200 media give a quarter-width bar
        // labelled 300 (25 %).
        dates.getChildren().add(bars(origins, s.total(), true));
        if (s.edited() > 0) {
            var e = new Label(String.format("%,d version(s) retouchée(s) incluse(s)", s.edited()));
            e.getStyleClass().add("muted");
            dates.getChildren().add(e);
        }

        // ── répartition par année ──────────────────────────────────────────
        var years = card("Par année");
        var byYear = new LinkedHashMap<String, Long>();
        // Years are sorted newest first before becoming string keys, and the LinkedHashMap keeps
        // that order for display.
        s.byYear().entrySet().stream().sorted(Map.Entry.<Integer, Long>comparingByKey().reversed())
                .forEach(en -> byYear.put(String.valueOf(en.getKey()), en.getValue()));
        // Per-year bars are scaled on the largest year rather than on the total, so the busiest
        // year fills its track; orElse(1) is not reached because an empty map shows a text
        // instead.
        years.getChildren().add(byYear.isEmpty() ? muted("Aucun média daté")
                : bars(byYear, byYear.values().stream().mapToLong(Long::longValue).max().orElse(1), false));

        // ── dossiers « sans date » + exemples ──────────────────────────────
        var undated = card("Sans date → unknown/<album>");
        // The card is chosen from the noDate counter, not from the album map; when it is non-zero,
        // the album bars use the largest album as their scale.
        if (s.noDate() == 0) {
            undated.getChildren().add(muted("Tous les médias ont une date."));
        } else {
            undated.getChildren().add(bars(s.unknownByAlbum(),
                    s.unknownByAlbum().values().stream().mapToLong(Long::longValue).max().orElse(1), false));
            // At most 12 samples are shown: subList(0, min(12, size)) takes all of a list of 5 and
            // the first 12 of a list of 40.
            var samples = new Label("Exemples : "
                    + String.join(" · ", s.noDateSamples().subList(0, Math.min(12, s.noDateSamples().size()))));
            samples.setWrapText(true);
            samples.getStyleClass().add("muted");
            undated.getChildren().add(samples);
        }

        var open = new Button("Ouvrir le fichier texte");
        // The button stays enabled even without a report file; a null path makes the click do
        // nothing.
        open.setOnAction(e -> {
            if (s.reportFile() != null) openFile.accept(s.reportFile());
        });
        var close = new Button("Fermer");
        close.setOnAction(e -> stage.close());
        // An empty region that grows horizontally pushes the two buttons to the right edge of the
        // bottom bar.
        var spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        var content = new VBox(12, title, sources, kpis, dates, years, undated);
        content.setPadding(new Insets(14));
        // Only the report content scrolls, and the button bar below stays visible; fitting to
        // width lets the bar tracks stretch with the window.
        var scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.getStyleClass().add("years-scroll");
        var root = new VBox(10, scroll, new HBox(8, spacer, open, close));
        root.setPadding(new Insets(0, 14, 12, 0));
        VBox.setVgrow(scroll, Priority.ALWAYS);

        // Initial size 880×680; the application stylesheet supplies the kpi, card, muted and
        // year-* style classes used here.
        var scene = new Scene(root, 880, 680);
        scene.getStylesheets().add(getClass().getResource("/com/selvavia/syncgooglephoto/styles.css").toExternalForm());
        stage.setScene(scene);
    }

    /**
     * Also brings the stage to the front, so calling it on a dialog that is already open raises
     * it.
     */
    void show() {
        stage.show();
        stage.toFront();
    }

    /**
     * One counter tile: the value label above its caption.
     */
    private static VBox kpi(String value, String label) {
        var v = new Label(value);
        v.getStyleClass().add("kpi-value");
        var l = new Label(label);
        l.getStyleClass().add("kpi-label");
        var box = new VBox(2, v, l);
        box.getStyleClass().add("kpi");
        box.setAlignment(Pos.CENTER_LEFT);
        box.setPadding(new Insets(8, 12, 8, 12));
        return box;
    }

    /**
     * A titled card; callers append their content below the title.
     */
    private static VBox card(String titleText) {
        var t = new Label(titleText);
        t.getStyleClass().add("card-title");
        var box = new VBox(6, t);
        box.getStyleClass().add("card");
        box.setPadding(new Insets(10, 12, 10, 12));
        return box;
    }

    private static Label muted(String text) {
        var l = new Label(text);
        l.getStyleClass().add("muted");
        return l;
    }

    /** barres horizontales libellé · piste · valeur, graduées sur {@code max} ;
     *  {@code percentOfMax} ajoute le pourcentage du max à côté de la valeur. */
    private static GridPane bars(Map<String, Long> values, long max, boolean percentOfMax) {
        var grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(4);
        int row = 0;
        for (var e : values.entrySet()) {
            var label = new Label(e.getKey());
            label.getStyleClass().add("year-label");
            label.setMinWidth(150);

            var track = new StackPane();
            track.getStyleClass().add("year-track");
            track.setMaxWidth(Double.MAX_VALUE);
            track.setMinHeight(14);
            var fill = new Region();
            fill.getStyleClass().add("year-fill");
            StackPane.setAlignment(fill, Pos.CENTER_LEFT);
            // Fraction of the track filled for this row, capped at 1 and zero when max is not
            // positive, e.g. 50 against a max of 200 gives 0.25.
            double share = max > 0 ? Math.min(1.0, e.getValue() / (double) max) : 0;
            // Binding the fill's preferred and maximum width to a fraction of the track width
            // keeps the bar proportional when the window is resized; the max binding stops the
            // StackPane from stretching the fill to the full width.
            fill.prefWidthProperty().bind(track.widthProperty().multiply(share));
            fill.maxWidthProperty().bind(fill.prefWidthProperty());
            track.getChildren().add(fill);
            GridPane.setHgrow(track, Priority.ALWAYS);

            // The percentage is relative to max, so with max equal to the total it reads as a
            // share of all media; when percentOfMax is false, only the grouped count is shown.
            var count = new Label(percentOfMax && max > 0
                    ? String.format("%,d (%.0f %%)", e.getValue(), 100.0 * e.getValue() / max)
                    : String.format("%,d", e.getValue()));
            count.getStyleClass().add("year-count");
            count.setMinWidth(90);
            // The tooltip repeats the key and raw value on the track itself.
            Tooltip.install(track, new Tooltip(e.getKey() + " : " + e.getValue()));

            grid.addRow(row++, label, track, count);
        }
        return grid;
    }
}
