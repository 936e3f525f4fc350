/*
 * Opens one main window for the whole class over a library built once in @BeforeAll, then drives
 * the Galerie, Couverture and Statistiques tabs. Each test selects its tab through the TabPane and
 * reads nodes on the FX thread. Because home and view are static, tests share state: coverage
 * marks written to disk and the tab left selected carry over to later tests. The library holds six
 * counted files (five photos and one video) plus a .part file and a copy under _doublons, which
 * the counts leave out.
 */
package com.selvavia.syncgooglephoto.ui;

import static com.selvavia.syncgooglephoto.ui.MainWindow.waitFor;
import static com.selvavia.syncgooglephoto.ui.TestLibrary.jpeg;
import static com.selvavia.syncgooglephoto.ui.TestLibrary.thumb;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvavia.syncgooglephoto.coverage.SelectionPlan;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 10, 12 and 14: the Galerie, Couverture and Statistiques tabs of the started main view. */
class LibraryTabsTest {

    /**
     * Static, so one directory serves every test of the class.
     */
    @TempDir
    static Path home;
    static Parent view;

    @BeforeAll
    static void start() throws Exception {
        Path lib = home.resolve("photos");
        // Two dated July 2023 photos with thumbnails, one landscape and one portrait.
        thumb(lib, jpeg(lib, "2023/07/IMG_1.jpg", 80, 60, 1));
        thumb(lib, jpeg(lib, "2023/07/IMG_2.jpg", 60, 80, 2));
        // 64 bytes named .mp4, counted as a video by its name.
        Files.write(lib.resolve("2023/07/clip.mp4"), new byte[64]);
        // A .part file, absent from every count below.
        Files.write(lib.resolve("2023/07/IMG_5.jpg.part"), new byte[64]);
        jpeg(lib, "2022/12/IMG_3.jpg", 90, 60, 3);
        jpeg(lib, "2021/03/scan.jpg", 64, 48, 0);
        jpeg(lib, "unknown/IMG_4.jpg", 64, 48, 0);
        // Under _doublons, so left out of the gallery, the coverage and the stats.
        jpeg(lib, "_doublons/2023/07/old.jpg", 64, 48, 0);
        // The orientation fix has run: no background refresh replaces the views mid-test.
        Files.writeString(lib.resolve("vignettes/.orientation-v1"), "done");
        // Keeps only the scene root; every lookup in the tests starts from it.
        view = MainWindow.open(home, "").stage.getScene().getRoot();
    }

    static TabPane tabs() {
        return (TabPane) view.lookup("#mainTabPane");
    }

    /**
     * Selects by exact tab text and throws if no tab matches; called on the FX thread.
     */
    static void select(String tab) {
        tabs().getSelectionModel().select(tabs().getTabs().stream()
                .filter(t -> tab.equals(t.getText())).findFirst().orElseThrow());
    }

    static List<Label> labels(Node root, String styleClass) {
        return root.lookupAll(styleClass).stream().map(Label.class::cast).toList();
    }

    /**
     * A synthetic primary single click with stillSincePress set, fired straight at the node.
     */
    static void click(Node node) {
        node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null));
    }

    /**
     * The first entry of the coverage plan's ListView, read as a SelectionPlan.Range.
     */
    static String firstGap(Parent coverage) {
        return ((SelectionPlan.Range) ((ListView<?>) coverage.lookup(".list-view")).getItems().get(0)).label();
    }

    /**
     * Finds the plan row by its range label, then the button with the given text among that row's
     * children.
     */
    static Button planButton(Parent coverage, String range, String text) {
        Parent row = labels(coverage, ".cov-plan-label").stream().filter(l -> range.equals(l.getText()))
                .findFirst().orElseThrow().getParent();
        return row.getChildrenUnmodifiable().stream().filter(n -> n instanceof Button b && text.equals(b.getText()))
                .map(Button.class::cast).findFirst().orElseThrow();
    }

    @Test
    void galleryShowsMonthsSearchesAndOpensTheLightbox() throws Exception {
        Node gallery = Fx.call(() -> {
            select("Galerie");
            return view.lookup(".gallery-root");
        });
        Label counter = (Label) gallery.lookup(".gallery-counter");
        // Waits for the background load before reading the counts.
        waitFor(() -> counter.getText().startsWith("6 "));
        // IMG_1, IMG_2, IMG_3, scan and IMG_4 are the five photos and clip.mp4 the one video.
        assertEquals("6 éléments · 5 photos · 1 vidéos", Fx.call(counter::getText));
        // Newest month first, undated files last.
        assertEquals(List.of("Juillet 2023", "Décembre 2022", "Mars 2021", "Date inconnue"),
                Fx.call(() -> labels(gallery, ".gallery-month").stream().map(Label::getText).toList()));

        // " img_3", with a leading space and lower case, still finds IMG_3.jpg.
        Fx.run(() -> ((TextField) gallery.lookup(".gallery-search")).setText(" img_3"));
        // The counter changes at once; the tiles follow later, hence the wait below.
        assertEquals("1 éléments · 1 photos · 0 vidéos", Fx.call(counter::getText));
        waitFor(() -> gallery.lookupAll(".gallery-tile").size() == 1);
        Fx.run(() -> click(gallery.lookup(".gallery-tile")));
        String caption = Fx.call(() -> labels(gallery, ".gallery-lightbox-caption").get(0).getText());
        // The caption starts with the file name and ends with its position in the filtered list, 1
        // of 1.
        assertTrue(caption.startsWith("IMG_3.jpg  ·  ") && caption.endsWith("1 / 1"), caption);
        // "Ouvrir dans l'application" hands the original to the desktop and the window stays live.
        Fx.run(() -> ((Button) gallery.lookup(".gallery-lightbox-open")).fire());
        // The flush proves the FX thread still runs posted events after the open.
        Fx.flush();
    }

    @Test
    void coverageCountsMonthsPlansTheGapsAndShowsAMonth() throws Exception {
        Parent coverage = Fx.call(() -> {
            select("Couverture");
            return (Parent) view.lookup("#coverageContainer");
        });
        // The plan rows appear once the background count has finished.
        waitFor(() -> coverage.lookupAll(".cov-plan-label").size() > 0);
        String summary = Fx.call(() -> labels(coverage, ".label").stream().map(Label::getText)
                .filter(t -> t.startsWith("Du ")).findFirst().orElseThrow());
        // Three months have files (2021-03, 2022-12 and 2023-07); the undated file counts among
        // the six files but in no month.
        assertTrue(summary.startsWith("Du mars 2021 au ") && summary.contains(" : 6 fichiers, 3 mois avec des fichiers, "),
                summary);
        // The whole year fits beside the plan: the "Total" column is inside the grid's viewport.
        assertTrue(Fx.call(() -> {
            // A layout pass makes the bounds read below current.
            view.layout();
            Node total = labels(coverage, ".cov-head").stream().filter(l -> "Total".equals(l.getText())).findFirst().orElseThrow();
            Node grid = coverage.lookup(".page-scroll");
            // Compares the right edges in scene coordinates, since the two nodes have different
            // parents.
            return total.localToScene(total.getBoundsInLocal()).getMaxX()
                    <= grid.localToScene(grid.getBoundsInLocal()).getMaxX();
        }));

        // "Rien" marks the first gap as nothing to recover; the plan moves on to the next one.
        assertEquals("avr. 2021 – nov. 2022", Fx.call(() -> firstGap(coverage)));
        // Marks every month of the gap as nothing to recover; the properties file shows its first
        // and last month.
        Fx.run(() -> planButton(coverage, "avr. 2021 – nov. 2022", "Rien").fire());
        assertEquals("janv. – juin 2023", Fx.call(() -> firstGap(coverage)));
        String marks = Files.readString(home.resolve(".syncgooglephoto/coverage-marks.properties"));
        assertTrue(marks.contains("2021-04=nothing") && marks.contains("2022-11=nothing"), marks);

        // "Picker" copies the month for the Picker search and goes to the sync tab.
        waitFor(() -> coverage.lookupAll(".cov-plan-label").stream().anyMatch(l -> "janv. – juin 2023".equals(((Label) l).getText())));
        Fx.run(() -> planButton(coverage, "janv. – juin 2023", "Picker").fire());
        // The clipboard gets the first month of the range, January 2023.
        assertEquals("janvier 2023", Fx.call(() -> Clipboard.getSystemClipboard().getString()));
        // Index 0 is the sync tab.
        assertEquals(0, Fx.call(() -> tabs().getSelectionModel().getSelectedIndex()));

        // A click on a month with files shows it in the gallery.
        Fx.run(() -> click(labels(coverage, ".cov-detail").stream()
                .filter(l -> "2p 1v".equals(l.getText())).findFirst().orElseThrow()));
        assertEquals("Galerie", Fx.call(() -> tabs().getSelectionModel().getSelectedItem().getText()));
    }

    @Test
    void localStatsCountTheLibraryAndDrawTheYears() throws Exception {
        // The refresh recomputes the local stats in the background, hence the waits below.
        Fx.run(() -> ((Button) view.lookup("#refreshLocalStatsButton")).fire());
        waitFor(() -> "6".equals(((Label) view.lookup("#kpiFilesValue")).getText()));
        // Five of six is 83 % and one of six is 17 %, rounded.
        assertEquals(List.of("5", "1", "Photos 83 % · Vidéos 17 %"), Fx.call(() -> List.of(
                ((Label) view.lookup("#kpiPhotosValue")).getText(), ((Label) view.lookup("#kpiVideosValue")).getText(),
                ((Label) view.lookup("#ratioLabel")).getText())));
        // Three years; the undated file adds no year label.
        waitFor(() -> labels(view, ".year-label").size() == 3);
        assertEquals(List.of("2023", "2022", "2021"),
                Fx.call(() -> labels(view, ".year-label").stream().map(Label::getText).toList()));
        // The stats are also saved as JSON in the app's data folder.
        assertTrue(Files.readString(home.resolve(".syncgooglephoto/local-stats.json")).contains("\"totalFiles\" : 6"));
    }
}
