/*
 * Opens the duplicates dialog and the backup-check dialog with no owner window on a small library
 * in a temporary folder. Each test finds the shown Stage by its title prefix, presses buttons by
 * their exact text and reads the status from the label with the gallery-counter style class. The
 * callbacks passed to the dialogs are counters, so the tests can check how often a dialog reported
 * a changed library or thumbnail work.
 */
package com.selvavia.syncgooglephoto.ui;

import static com.selvavia.syncgooglephoto.ui.MainWindow.waitFor;
import static com.selvavia.syncgooglephoto.ui.TestLibrary.image;
import static com.selvavia.syncgooglephoto.ui.TestLibrary.jpeg;
import static com.selvavia.syncgooglephoto.ui.TestLibrary.thumb;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 11 and 13: the "Doublons" and "Vérifier la sauvegarde" dialogs on a small library. */
class LibraryDialogsTest {

    /**
     * A fresh library per test.
     */
    @TempDir
    Path root;
    /**
     * Incremented each time a dialog reports that the library changed.
     */
    final AtomicInteger changed = new AtomicInteger();
    final Consumer<String> log = m -> { };

    /**
     * Takes the first showing Stage whose title starts with titleStart and throws if there is
     * none; callers run it on the FX thread.
     */
    static Stage window(String titleStart) {
        return Window.getWindows().stream().filter(w -> w instanceof Stage s && s.isShowing()
                && s.getTitle() != null && s.getTitle().startsWith(titleStart)).map(Stage.class::cast).findFirst().orElseThrow();
    }

    /**
     * Matches the button text exactly and throws if no button matches.
     */
    static Button button(Stage stage, String text) {
        return stage.getScene().getRoot().lookupAll(".button").stream().map(Button.class::cast)
                .filter(b -> b.getText().equals(text)).findFirst().orElseThrow();
    }

    /**
     * The dialogs show their status in a label styled gallery-counter.
     */
    static String status(Stage stage) {
        return ((Label) stage.getScene().lookup(".gallery-counter")).getText();
    }

    @Test
    void duplicatesDialogMovesTheExtraCopiesToDoublons() throws Exception {
        // Two versions of IMG_1: the dated one is the larger and stays in place.
        Path dated = jpeg(root, "2023/07/IMG_1.jpg", 80, 60, 1);
        Path undated = jpeg(root, "unknown/IMG_1.jpg", 60, 45, 2);   // smaller re-encoded copy
        // The undated copy gets a thumbnail, so the test can check that moving it removes the
        // thumbnail too.
        thumb(root, undated);
        Path photo = jpeg(root, "2023/07/IMG_2.jpg", 64, 48, 3);
        // A byte-for-byte copy with a " (1)" suffix makes the second group.
        Files.copy(photo, root.resolve("2023/07/IMG_2 (1).jpg"));
        // IMG_3 has no twin and belongs to no group.
        jpeg(root, "2023/07/IMG_3.jpg", 64, 48, 4);
        Fx.run(() -> new DuplicatesDialog(null, root, log, changed::incrementAndGet).show());
        Stage stage = Fx.call(() -> window("Quasi-doublons"));
        // Two groups (IMG_1 and IMG_2), each with one copy checked for removal.
        waitFor(() -> status(stage).startsWith("2 groupe(s) trouvé(s) · 2 coché(s) · 2 copie(s) à retirer"));

        Fx.run(() -> button(stage, "Retirer les copies sélectionnées").fire());
        waitFor(() -> status(stage).startsWith("2 copie(s) déplacée(s) dans _doublons"));
        // A single change notice for the whole batch of two moves.
        assertEquals(1, changed.get());
        // The moved copy keeps its relative path under _doublons, here unknown/IMG_1.jpg.
        assertTrue(Files.exists(dated) && Files.exists(root.resolve("_doublons/unknown/IMG_1.jpg")) && !Files.exists(undated));
        assertTrue(!Files.exists(root.resolve("vignettes/unknown/IMG_1.jpg")), "thumbnail of the moved copy");
        try (var kept = Files.list(root.resolve("2023/07")); var moved = Files.list(root.resolve("_doublons/2023/07"))) {
            // 2023/07 held IMG_1, IMG_2, "IMG_2 (1)" and IMG_3; one of the IMG_2 pair moved, so
            // three stay and one sits in _doublons.
            assertEquals(List.of(3, 1), List.of((int) kept.count(), (int) moved.count()));
        }
        Fx.run(stage::close);
    }

    @Test
    void integrityDialogFindsAndQuarantinesBrokenFiles() throws Exception {
        // The only sound file that has a thumbnail.
        thumb(root, jpeg(root, "2023/07/good.jpg", 64, 48, 1));
        // A sound file with no thumbnail: the one "sans vignette" in the report.
        jpeg(root, "2023/07/nothumb.jpg", 64, 48, 2);
        Path broken = jpeg(root, "2022/12/broken.jpg", 64, 48, 3);
        // Cut to half its length, so the JPEG is truncated.
        Files.write(broken, Arrays.copyOf(Files.readAllBytes(broken), (int) Files.size(broken) / 2));
        // A zero-byte file, reported as empty.
        Files.write(root.resolve("2023/07/empty.jpg"), new byte[0]);
        // A leftover .part file, reported apart from the verified count.
        Files.write(root.resolve("2023/07/IMG_9.jpg.part"), new byte[100]);
        // PNG bytes under a .jpg name, reported as a wrong extension.
        Path png = Files.write(Files.createDirectories(root.resolve("2021/03")).resolve("scan.jpg"), image(8, 8, "png"));
        thumb(root, png);
        // A file already in _corrompus is not counted among the five verified (good, nothumb,
        // broken, empty and scan).
        Files.write(Files.createDirectories(root.resolve("_corrompus/2020/01")).resolve("old.jpg"), new byte[0]);
        AtomicInteger thumbs = new AtomicInteger();
        Fx.run(() -> new IntegrityDialog(null, root, log, thumbs::incrementAndGet, changed::incrementAndGet).show());
        Stage stage = Fx.call(() -> window("Vérification de la sauvegarde"));
        waitFor(() -> status(stage).contains("fichiers vérifiés"));
        String found = Fx.call(() -> status(stage));
        assertTrue(found.startsWith("5 fichiers vérifiés (") && found.endsWith(" · 1 tronqué(s) · 1 .part · 1 vide(s) · "
                + "1 extension(s) fausse(s) · 1 sans vignette"), found);

        Fx.run(() -> {
            // All four actions run in one FX task, in this order.
            for (String action : List.of("Mettre les fichiers tronqués en quarantaine", "Supprimer les .part",
                    "Corriger les extensions", "Créer les vignettes manquantes")) {
                button(stage, action).fire();
            }
        });
        // The truncated and empty files are moved into _corrompus with their paths kept, the .part
        // file is deleted and scan.jpg is renamed scan.png.
        assertEquals(List.of(true, true, false, false, true, false), List.of(
                Files.exists(root.resolve("_corrompus/2022/12/broken.jpg")), Files.exists(root.resolve("_corrompus/2023/07/empty.jpg")),
                Files.exists(broken), Files.exists(root.resolve("2023/07/IMG_9.jpg.part")),
                Files.exists(root.resolve("2021/03/scan.png")), Files.exists(png)));
        // Three change notices and one thumbnail notice across the four actions, and the dialog is
        // no longer showing after the last action.
        assertEquals(List.of(3, 1, false), List.of(changed.get(), thumbs.get(), Fx.call(stage::isShowing)));
    }
}
