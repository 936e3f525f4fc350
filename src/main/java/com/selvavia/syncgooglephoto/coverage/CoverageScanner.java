package com.selvavia.syncgooglephoto.coverage;

import com.selvavia.syncgooglephoto.util.MediaTypeUtil;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.YearMonth;
import java.util.Locale;

/**
 * Compte les fichiers média locaux par mois (arborescence {@code YYYY/MM}),
 * pour le rapport de couverture.
 *
 * <p>Les dossiers techniques ({@code vignettes}) et les fichiers
 * partiels ({@code .part}) sont ignorés : seules les photos et vidéos
 * réellement classées comptent.
 */
public final class CoverageScanner {

    private static final String THUMB_DIR = "vignettes";
    private static final String UNKNOWN_DIR = "unknown";

    /**
     * Scanne l'arborescence {@code root} et compte les fichiers média par
     * mois.
     *
     * @return rapport (vide si {@code root} n'existe pas)
     * @throws IOException si le parcours des dossiers échoue
     */
    public CoverageReport scan(Path root) throws IOException {
        CoverageReport report = new CoverageReport();
        if (root == null || !Files.isDirectory(root)) {
            return report;
        }
        // Seuls les deux niveaux YYYY/MM sont parcourus ; le dossier unknown
        // est compté en entier, sans mois.
        try (DirectoryStream<Path> years = Files.newDirectoryStream(root)) {
            for (Path yearDir : years) {
                if (!Files.isDirectory(yearDir)) continue;
                String yearName = yearDir.getFileName().toString();
                // The thumbnail folder is skipped by name before any numeric parsing.
                if (THUMB_DIR.equalsIgnoreCase(yearName)) continue;
                if (UNKNOWN_DIR.equalsIgnoreCase(yearName)) {
                    countUnknownRecursive(yearDir, report);
                    continue;
                }
                int year;
                try {
                    // Any integer name is accepted as a year, e.g. "0042" gives year 42.
                    year = Integer.parseInt(yearName);
                } catch (NumberFormatException e) {
                    continue; // dossier hors arborescence YYYY/MM
                }
                try (DirectoryStream<Path> months = Files.newDirectoryStream(yearDir)) {
                    for (Path monthDir : months) {
                        if (!Files.isDirectory(monthDir)) continue;
                        int month;
                        try {
                            // "07" and "7" both give July; the range check below rejects 0 and
                            // anything above 12.
                            month = Integer.parseInt(monthDir.getFileName().toString());
                        } catch (NumberFormatException e) {
                            continue;
                        }
                        if (month < 1 || month > 12) continue;
                        // Only files directly inside the month folder count; deeper subfolders are
                        // not visited.
                        countInto(monthDir, report, YearMonth.of(year, month));
                    }
                }
            }
        }
        return report;
    }

    /** Compte tout le sous-arbre {@code dir} comme fichiers sans mois. */
    private void countUnknownRecursive(Path dir, CoverageReport report) throws IOException {
        // Files at this level first, then every subfolder, so the whole unknown tree is counted
        // without a month.
        countInto(dir, report, null);
        try (DirectoryStream<Path> children = Files.newDirectoryStream(dir)) {
            for (Path child : children) {
                if (Files.isDirectory(child)) {
                    countUnknownRecursive(child, report);
                }
            }
        }
    }

    private void countInto(Path dir, CoverageReport report, YearMonth month) throws IOException {
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir)) {
            for (Path file : files) {
                if (!Files.isRegularFile(file)) continue;
                if (!MediaTypeUtil.isMediaFile(file)) continue;
                if (file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".part")) continue;
                long size;
                try {
                    size = Files.size(file);
                } catch (IOException e) {
                    size = 0; // taille illisible : on compte le fichier quand même
                }
                if (month == null) {
                    report.addUnknown(size);
                } else {
                    // MediaTypeUtil.isVideoFile decides which counter is incremented.
                    report.add(month, MediaTypeUtil.isVideoFile(file), size);
                }
            }
        }
    }
}
