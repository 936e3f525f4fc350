package com.selvavia.syncgooglephoto.dedupe;

import com.selvavia.syncgooglephoto.sync.ThumbnailService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Consumer;

/**
 * Applique la décision « ne garder que ce fichier » sur un {@link NearDuplicateFinder.Group} :
 * déplace les autres versions du groupe — jamais supprimées — vers un
 * miroir du dossier de destination ({@link NearDuplicateFinder#TRASH_DIR}),
 * supprime leurs vignettes, et, si le fichier gardé n'est pas rangé en
 * {@code YYYY/MM} alors qu'un doublon retiré l'était, place le fichier
 * gardé à l'emplacement de ce doublon.
 */
public final class NearDuplicateResolver {

    private final Path root;
    private final Consumer<String> log;

    /** Résultat d'une résolution : fichiers et octets déplacés, fichier gardé reclassé. */
    public record Result(int moved, long bytes, int relocated) {}

    public NearDuplicateResolver(Path root, Consumer<String> log) {
        this.root = root;
        this.log = log;
    }

    /**
     * Garde le fichier {@code keepIndex} du {@code group} et déplace les
     * autres vers la corbeille des doublons.
     *
     * @throws IOException si un déplacement ou le reclassement échoue
     */
    public Result resolve(NearDuplicateFinder.Group group, int keepIndex) throws IOException {
        // keepIndex may differ from group.keep(); an out-of-range index throws before anything is
        // moved.
        NearDuplicateFinder.Candidate keep = group.files().get(keepIndex);
        Path keepPath = keep.path();

        int moved = 0;
        long bytes = 0;
        int relocated = 0;
        Path datedSlot = null;
        for (int i = 0; i < group.files().size(); i++) {
            if (i == keepIndex) {
                continue;
            }
            NearDuplicateFinder.Candidate c = group.files().get(i);
            // Files already gone are skipped and not counted in moved or bytes.
            if (!Files.exists(c.path())) {
                continue;
            }
            // Only the first dated duplicate is remembered, and only when the kept file is
            // undated.
            if (datedSlot == null && !keep.dated() && c.dated()) {
                datedSlot = c.path();
            }
            // The trash mirrors the relative path, e.g. 2015/09/a.jpg goes to
            // _doublons/2015/09/a.jpg; an earlier file already there is overwritten.
            Path target = root.resolve(NearDuplicateFinder.TRASH_DIR).resolve(root.relativize(c.path()));
            Files.createDirectories(target.getParent());
            Files.move(c.path(), target, StandardCopyOption.REPLACE_EXISTING);
            deleteThumbnail(c.path());
            moved++;
            // bytes uses the size recorded at scan time.
            bytes += c.size();
            if (log != null) {
                log.accept("Doublon retiré : " + root.relativize(c.path()) + " → "
                        + NearDuplicateFinder.TRASH_DIR + "/");
            }
        }

        // Le fichier gardé, non rangé, prend la place mensuelle du premier
        // doublon retiré qui l'était.
        if (datedSlot != null && Files.exists(keepPath)) {
            Files.createDirectories(datedSlot.getParent());
            // The slot is free because its file was moved to the trash in the loop above.
            Files.move(keepPath, datedSlot, StandardCopyOption.REPLACE_EXISTING);
            // The thumbnail for the old location is removed; none is created here for the new one.
            deleteThumbnail(keepPath);
            relocated++;
            if (log != null) {
                log.accept("Copie gardée déplacée : " + root.relativize(keepPath)
                        + " → " + root.relativize(datedSlot));
            }
        }

        return new Result(moved, bytes, relocated);
    }

    /** Efface la vignette JPEG associée au fichier déplacé. */
    private void deleteThumbnail(Path original) {
        try {
            Path dir = ThumbnailService.thumbDirFor(original, root);
            String name = original.getFileName().toString();
            int dot = name.lastIndexOf('.');
            // The thumbnail name is the base name plus ".jpg", e.g. IMG_1.HEIC gives IMG_1.jpg.
            Files.deleteIfExists(dir.resolve((dot > 0 ? name.substring(0, dot) : name) + ".jpg"));
        } catch (IOException ignored) {
            // une vignette restante n'est pas bloquante
        }
    }
}
