package com.selvavia.syncgooglephoto.dedupe;

import com.selvavia.syncgooglephoto.sync.SyncSupport;
import com.selvavia.syncgooglephoto.util.MediaTypeUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Recherche les quasi-doublons d'une photothèque.
 *
 * <p>Deux fichiers sont suspects s'ils partagent la même clé de nom
 * (nom de base sans extension, suffixes de copie retirés —
 * {@code " (1)"}, {@code "- Copie"}, {@code "- Copy"} — insensible à la
 * casse). Ils sont ensuite séparés par :
 * <ul>
 *   <li>format (rapport largeur/hauteur), les vidéos formant un seul format</li>
 *   <li>dossier mensuel {@code YYYY/MM} distinct</li>
 *   <li>tailles de fichier des vidéos écartées de plus de 1,5×</li>
 * </ul>
 * Les fichiers non rangés en {@code YYYY/MM} sont rapprochés du groupe
 * mensuel dont la taille est la plus proche, à 3× près. Au sein d'un
 * groupe, le fichier gardé est celui de plus grande résolution, puis de
 * plus grande taille, puis celui déjà rangé en {@code YYYY/MM}.
 */
public final class NearDuplicateFinder {

    /** Sous-dossier des vignettes. */
    public static final String THUMB_DIR = "vignettes";

    /** Sous-dossier de la corbeille des doublons déplacés ({@code _doublons}). */
    public static final String TRASH_DIR = "_doublons";

    /**
     * The trailing + strips stacked suffixes, e.g. "IMG_1 (1) - Copie" becomes "IMG_1".
     */
    private static final Pattern COPY_SUFFIX = Pattern.compile(
            "(?:\\s*\\(\\d+\\)|\\s*-\\s*copie|\\s*-\\s*copy)+$",
            Pattern.CASE_INSENSITIVE);

    /** Écart de taille maximal (rapport) entre deux vidéos d'un même groupe. */
    static final double VIDEO_SIZE_RATIO = 1.5;

    /**
     * Fichier candidat : largeur et hauteur valent 0 pour une vidéo ;
     * {@code dated} indique un classement en {@code YYYY/MM}.
     */
    public record Candidate(Path path, long size, int width, int height, String hash,
                            boolean dated) {
        /** Résolution lisible ({@code "4032×3024"}) ou {@code "-"} pour les vidéos. */
        public String dimensions() {
            return width > 0 ? width + "×" + height : "-";
        }
    }

    /** Un quasi-doublon : fichiers jugés identiques, {@code keep} = l'index du fichier à garder. */
    public record Group(String name, List<Candidate> files, int keep, boolean identical) {
        /** Octets libérables en ne gardant que le fichier {@code keep}. */
        public long reclaimableBytes() {
            // Example: sizes 5, 3 and 2 MB with keep = 0 give 5 MB.
            long total = 0;
            for (int i = 0; i < files.size(); i++) {
                if (i != keep) {
                    total += files.get(i).size();
                }
            }
            return total;
        }
    }

    /**
     * @param root     dossier de destination
     * @param log      journal (lectures en erreur) — peut être {@code null}
     * @param progress progression (fichiers lus, total) — peut être {@code null}
     */
    public List<Group> find(Path root,
                            Consumer<String> log,
                            BiConsumer<Integer, Integer> progress) throws IOException {
        // 1) Collecte par clé de nom, hors dossiers de travail
        Map<String, List<Path>> byName = new HashMap<>();
        Path thumbDir = root.resolve(THUMB_DIR);
        Path trashDir = root.resolve(TRASH_DIR);
        try (Stream<Path> walk = Files.walk(root)) {
            // The name key ignores the folder, so files anywhere under root, except work paths,
            // can meet in one list.
            walk.filter(Files::isRegularFile)
                    .filter(MediaTypeUtil::isMediaFile)
                    .filter(file -> !SyncSupport.isWorkPath(root, file))
                    .forEach(file -> byName.computeIfAbsent(nameKey(file), k -> new ArrayList<>()).add(file));
        }

        // 2) Métadonnées des candidats
        List<List<Path>> clusters = byName.values().stream().filter(l -> l.size() > 1).toList();
        // The total is fixed before reading, so progress reaches it even when some files fail.
        int total = clusters.stream().mapToInt(List::size).sum();
        int done = 0;
        List<Group> groups = new ArrayList<>();
        for (List<Path> cluster : clusters) {
            List<Candidate> candidates = new ArrayList<>();
            for (Path p : cluster) {
                try {
                    // Videos get 0×0, which aspectKey turns into the single "video" format.
                    int[] dims = MediaTypeUtil.isVideoFile(p) ? new int[]{0, 0} : readDimensions(p);
                    String hash = SyncSupport.partialHash(p);
                    // A file that throws is logged and left out of its cluster; the remaining
                    // files are still grouped.
                    candidates.add(new Candidate(p, Files.size(p), dims[0], dims[1], hash, isDated(root, p)));
                } catch (IOException e) {
                    if (log != null) {
                        log.accept("Doublons : fichier illisible " + p.getFileName()
                                + " (" + e.getMessage() + ")");
                    }
                }
                done++;
                if (progress != null) {
                    progress.accept(done, total);
                }
            }
            // 3) Sous-groupes de même format et de même mois
            Map<String, List<Candidate>> byAspect = new HashMap<>();
            for (Candidate c : candidates) {
                byAspect.computeIfAbsent(aspectKey(c), k -> new ArrayList<>()).add(c);
            }
            for (List<Candidate> sameAspect : byAspect.values()) {
                for (List<Candidate> same : splitByMonth(root, sameAspect)) {
                    // A subgroup reduced to one file is not a duplicate.
                    if (same.size() < 2) continue;
                    // Index 0 after sorting is the kept file: most pixels, then largest, then
                    // dated; the path makes the order deterministic.
                    same.sort(Comparator
                            .comparingLong((Candidate c) -> (long) c.width() * c.height())
                            .reversed()
                            .thenComparing(Comparator.comparingLong(Candidate::size).reversed())
                            // à égalité, le fichier déjà rangé en YYYY/MM passe devant
                            .thenComparing(c -> c.dated() ? 0 : 1)
                            .thenComparing(c -> c.path().toString()));
                    // identical only when every partial hash equals the kept file's.
                    groups.add(new Group(same.get(0).path().getFileName().toString(), List.copyOf(same), 0,
                            same.stream().allMatch(c -> c.hash().equals(same.get(0).hash()))));
                }
            }
        }

        // 4) Plus gros gains d'abord
        groups.sort(Comparator.comparingLong(Group::reclaimableBytes).reversed());
        return groups;
    }

    /** Sépare les candidats de même format en sous-groupes de même dossier mensuel. */
    static List<List<Candidate>> splitByMonth(Path root, List<Candidate> candidates) {
        Map<String, List<Candidate>> byMonth = new HashMap<>();
        List<Candidate> undated = new ArrayList<>();
        for (Candidate c : candidates) {
            if (c.dated()) {
                // isDated guarantees at least three name elements, so elements 0 and 1 are the
                // year and month folders.
                Path rel = root.relativize(c.path());
                byMonth.computeIfAbsent(rel.getName(0) + "/" + rel.getName(1),
                        k -> new ArrayList<>()).add(c);
            } else {
                undated.add(c);
            }
        }
        List<List<Candidate>> result = new ArrayList<>(byMonth.values());
        List<Candidate> undatedOnly = new ArrayList<>();
        // Each undated file joins the dated group holding the closest-size file. Example: 10 MB
        // against 4 MB gives 2.5 and joins; against 3 MB it gives 3.33 and stays undated.
        for (Candidate u : undated) {
            List<Candidate> best = null;
            double bestRatio = Double.MAX_VALUE;
            // Only dated groups are compared here, because undatedOnly is added to result after
            // this loop.
            for (List<Candidate> month : result) {
                for (Candidate m : month) {
                    double ratio = sizeRatio(u.size(), m.size());
                    if (ratio < bestRatio) {
                        bestRatio = ratio;
                        best = month;
                    }
                }
            }
            // On equal ratios, the first group met in HashMap order wins, since the comparison is
            // strict.
            if (best != null && bestRatio <= 3.0) {
                best.add(u);
            } else {
                undatedOnly.add(u);
            }
        }
        if (!undatedOnly.isEmpty()) {
            result.add(undatedOnly);
        }

        // Vidéos : tailles regroupées à 1.5× près (les photos sont déjà
        // séparées par format).
        List<List<Candidate>> out = new ArrayList<>();
        for (List<Candidate> l : result) {
            // Width 0 covers videos and also images whose header could not be read.
            boolean video = l.stream().anyMatch(c -> c.width() == 0);
            if (!video) {
                out.add(l);
                continue;
            }
            List<Candidate> sorted = new ArrayList<>(l);
            sorted.sort(Comparator.comparingLong(Candidate::size));
            List<Candidate> run = new ArrayList<>();
            for (Candidate c : sorted) {
                // Each file is compared only with its predecessor, so runs chain. Example: 100,
                // 140, 200, 400 gives {100, 140, 200} and {400}, even though 200/100 is 2.
                if (!run.isEmpty() && sizeRatio(c.size(), run.get(run.size() - 1).size()) > VIDEO_SIZE_RATIO) {
                    out.add(run);
                    run = new ArrayList<>();
                }
                run.add(c);
            }
            out.add(run);
        }
        return out;
    }

    /** Clé de format : rapport L/H à deux décimales, ou {@code "video"}. */
    static String aspectKey(Candidate c) {
        // Unreadable images (0×0) fall into "video" too.
        if (c.width() <= 0 || c.height() <= 0) {
            return "video";
        }
        // Example: 4032/3024 gives "1.33"; the portrait 3024/4032 gives "0.75", a different
        // format.
        return String.format(Locale.ROOT, "%.2f", (double) c.width() / c.height());
    }

    private static double sizeRatio(long a, long b) {
        // A zero or negative size never matches anything by size.
        if (a <= 0 || b <= 0) {
            return Double.MAX_VALUE;
        }
        return (double) Math.max(a, b) / Math.min(a, b);
    }

    /** Nom de base clé : sans extension ni suffixe de copie, en minuscules. */
    static String nameKey(Path path) {
        String name = path.getFileName().toString();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps names that start with a dot whole.
        String base = dot > 0 ? name.substring(0, dot) : name;
        // Suffixes are removed after the extension, so "a (1).jpg" and "a.JPG" share the key "a".
        base = COPY_SUFFIX.matcher(base).replaceAll("");
        return base.toLowerCase(Locale.ROOT);
    }

    /** Vrai si le fichier est rangé en {@code YYYY/MM/...} sous {@code root}. */
    static boolean isDated(Path root, Path file) {
        Path rel = root.relativize(file);
        // Only digit counts are checked, so "2015/13/x.jpg" also counts as dated.
        return rel.getNameCount() >= 3
                && rel.getName(0).toString().matches("\\d{4}")
                && rel.getName(1).toString().matches("\\d{2}");
    }

    /** Dimensions sans décodage : métadonnées d'en-tête uniquement ({0,0} si illisible). */
    static int[] readDimensions(Path file) {
        try (ImageInputStream in = ImageIO.createImageInputStream(file.toFile())) {
            if (in == null) {
                return new int[]{0, 0};
            }
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                return new int[]{0, 0};
            }
            ImageReader reader = readers.next();
            try {
                // Forward-only reading without metadata: only the header is needed for width and
                // height.
                reader.setInput(in, true, true);
                return new int[]{reader.getWidth(0), reader.getHeight(0)};
            } finally {
                reader.dispose();
            }
        } catch (Exception e) {
            // Any failure gives {0,0}, which makes aspectKey treat the file as a video.
            return new int[]{0, 0};
        }
    }
}
