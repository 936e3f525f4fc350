/*
 * Creates a Takeout zip in a source folder and opens the window with that folder as
 * takeout.sources. The test checks that the zip is offered as new, imports it through the panel's
 * importer, and sees it drop out of the new list. A second zip is then analysed through the
 * Analyser button: the report window opens, the summary is a dry run, nothing is copied, and the
 * second zip stays new.
 */
package com.selvavia.syncgooglephoto.ui;

import static com.selvavia.syncgooglephoto.takeout.TakeoutImporterTest.awaitEnd;
import static com.selvavia.syncgooglephoto.takeout.TakeoutImporterTest.jpeg;
import static com.selvavia.syncgooglephoto.takeout.TakeoutImporterTest.sidecar;
import static com.selvavia.syncgooglephoto.takeout.TakeoutImporterTest.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvavia.syncgooglephoto.takeout.TakeoutSummary;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javafx.scene.control.Button;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Job 15 in the main window: new-zip detection for the automatic import, then Analyser and its report. */
@Timeout(60)
class TakeoutPanelTest {

    @TempDir
    Path home;

    @Test
    void importedZipsAreNoLongerNewAndAnalyseOpensItsReportWithoutCopying() throws Exception {
        Path root = home.resolve("photos");
        Path exports = Files.createDirectories(home.resolve("exports"));
        Path zip1 = exports.resolve("takeout-001.zip");
        // One photo with its JSON sidecar dated 2021-03-15, which the import files under 2021/03.
        zip(zip1, Map.of("Takeout/Google Photos/A/a.jpg", jpeg(0x00ff00),
                "Takeout/Google Photos/A/a.jpg.json", sidecar("a.jpg", "2021-03-15T12:00:00Z")));
        try (MainWindow w = MainWindow.open(home, "takeout.sources=" + exports + "\n")) {
            TakeoutPanel panel = w.get("takeoutPanel");
            // No licence: "Importer" stays disabled.
            Button start = w.get("takeoutStartButton");
            // The seeded config has no licence, so the import button stays disabled.
            assertTrue(Fx.call(start::isDisabled));
            assertEquals(List.of(zip1), Fx.call(panel::newZips));

            // Import behind the licence: started on the panel's importer as TakeoutPanel.start does.
            panel.importer().start(List.of(exports), root, 1, true, false);
            awaitEnd(panel.importer());
            assertTrue(Files.isRegularFile(root.resolve("2021/03/a.jpg")));
            // The imported zip is no longer offered as new.
            MainWindow.waitFor(() -> panel.newZips().isEmpty());
            Path zip2 = exports.resolve("takeout-002.zip");
            // A second photo dated July 2019, which would land under 2019/07 if copied.
            zip(zip2, Map.of("Takeout/Google Photos/B/b.jpg", jpeg(0x0000ff),
                    "Takeout/Google Photos/B/b.jpg.json", sidecar("b.jpg", "2019-07-15T12:00:00Z")));
            assertEquals(List.of(zip2), Fx.call(panel::newZips));

            // The button is fired on the FX thread, then the report window is found by its title.
            Fx.run(((Button) w.get("takeoutAnalyseButton"))::fire);
            MainWindow.waitFor(() -> Window.getWindows().stream()
                    .anyMatch(win -> win instanceof Stage s && "Analyse Takeout — rapport".equals(s.getTitle())));
            TakeoutSummary summary = panel.importer().getLastSummary();
            // Analysing both zips gives a dry run with 2 media: a.jpg already present and b.jpg to
            // copy.
            assertEquals(List.of(true, 2L, 1L, 1L), List.of(summary.dryRun(), summary.total(),
                    summary.alreadyPresent(), summary.toCopy()));
            // The analysis copies nothing and does not count as an import, so zip2 is still
            // offered as new.
            assertFalse(Files.exists(root.resolve("2019/07/b.jpg")));
            assertEquals(List.of(zip2), Fx.call(panel::newZips));
        }
    }
}
