/*
 * Copies each regular file of the backup tree into a second folder under the same relative path,
 * leaving out .part files and the top-level _doublons and _corrompus folders. The full file list
 * is built before any copy, which fixes the total passed to progress. Each file is then skipped
 * when the mirror copy already matches it, or copied through a temporary .part sibling; a failure
 * on one file is counted and logged and the loop goes on.
 */
package com.selvavia.syncgooglephoto.mirror;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Miroir local de la sauvegarde : recopie l'arbre de sauvegarde (hors {@code _doublons}
 * et {@code _corrompus}) vers un dossier secondaire. Un fichier n'est copié que s'il
 * manque ou a changé (taille ou date de modification) ; attributs conservés.
 */
public final class MirrorService {

    public record Result(long copied, long skipped, long failed, long bytes) {}

    /**
     * Matched only against the first component under the backup root, so a file directly in the
     * root, or a same-named folder deeper down, is still mirrored.
     */
    private static final Set<String> SKIP_DIRS = Set.of("_doublons", "_corrompus");

    /**
     * @param log      journal (peut être null)
     * @param progress progression (faits, total), sur le thread courant
     * @param cancel   évaluée entre deux fichiers (peut être null)
     */
    public Result mirror(Path backup, Path mirror,
                         Consumer<String> log, BiConsumer<Long, Long> progress,
                         BooleanSupplier cancel) throws IOException {
        if (backup == null || mirror == null) {
            throw new IOException("Dossier source ou miroir manquant");
        }
        Path src = backup.toAbsolutePath().normalize();
        Path dst = mirror.toAbsolutePath().normalize();
        // Both paths are absolute and normalized so startsWith compares whole components: a mirror
        // at /data/photos/copy under a backup at /data/photos is rejected, since walking the
        // backup would also list the mirror, while /data/photos2 is accepted.
        if (dst.startsWith(src) || src.startsWith(dst)) {
            throw new IOException("Le miroir ne peut pas être dans le dossier de sauvegarde (ni l'inverse)");
        }
        Files.createDirectories(dst);

        List<Path> files = new ArrayList<>();
        try (Stream<Path> tree = Files.walk(src)) {
            tree.filter(Files::isRegularFile)
                    .filter(file -> !file.getFileName().toString().endsWith(".part"))
                    .filter(file -> {
                        Path rel = src.relativize(file);
                        return rel.getNameCount() < 2 || !SKIP_DIRS.contains(rel.getName(0).toString());
                    })
                    .forEach(files::add);
        }
        long total = files.size(), done = 0, copied = 0, skipped = 0, failed = 0, bytes = 0;

        for (Path file : files) {
            // Cancellation is checked only before each file, so a copy in progress always
            // finishes.
            if (cancel != null && cancel.getAsBoolean()) {
                break;
            }
            Path out = dst.resolve(src.relativize(file));
            try {
                BasicFileAttributes attrs = Files.readAttributes(file, BasicFileAttributes.class);
                boolean unchanged = false;
                if (Files.exists(out)) {
                    BasicFileAttributes outAttrs = Files.readAttributes(out, BasicFileAttributes.class);
                    // Unchanged means equal size and modification times under 2000 ms apart:
                    // 10:00:00.000 against 10:00:01.500 differs by 1500 ms, so the file is
                    // skipped.
                    unchanged = attrs.size() == outAttrs.size()
                            && Math.abs(attrs.lastModifiedTime().toMillis()
                            - outAttrs.lastModifiedTime().toMillis()) < 2000;
                }
                if (unchanged) {
                    skipped++;
                } else {
                    Files.createDirectories(out.getParent());
                    Path part = out.resolveSibling(out.getFileName() + ".part");
                    // COPY_ATTRIBUTES keeps the source modification time, which lets the next run
                    // see this file as unchanged; writing to .part then moving means the final
                    // name only appears once the copy is complete.
                    Files.copy(file, part, StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.COPY_ATTRIBUTES);
                    Files.move(part, out, StandardCopyOption.REPLACE_EXISTING);
                    copied++;
                    bytes += attrs.size();
                }
            } catch (IOException e) {
                failed++;
                if (log != null) {
                    log.accept("Miroir : échec " + src.relativize(file) + " (" + e.getMessage() + ")");
                }
            } finally {
                done++;
                // done counts copied, skipped and failed files alike; 120 files report at 50, 100
                // and 120, and a cancelled run may never report done equal to total.
                if (progress != null && (done % 50 == 0 || done == total)) {
                    progress.accept(done, total);
                }
            }
        }
        return new Result(copied, skipped, failed, bytes);
    }
}
