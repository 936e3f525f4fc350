package com.selvavia.syncgooglephoto.ui;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Ratio largeur/hauteur de chaque photo pour la galerie en mosaïque, mis en cache
 * par chemin de vignette et persisté dans un fichier. Un lecteur d'en-têtes d'image
 * (sans décodage) tourne en arrière-plan et la galerie se réarrange au fil des lots
 * de résultats.
 */
final class AspectRatioCache {

    static final double MIN_RATIO = 0.45;   // plancher pour les images très hautes
    static final double MAX_RATIO = 2.6;    // plafond pour les panoramiques larges

    private final Map<String, Double> ratios = new ConcurrentHashMap<>();
    private final LinkedBlockingQueue<Path> pending = new LinkedBlockingQueue<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "gallery-ratio");
        t.setDaemon(true);
        return t;
    });
    private final AtomicBoolean scheduled = new AtomicBoolean(false);
    private final Runnable onBatchDone;   // exécuté côté FX pendant et après la lecture
    private volatile Path cacheFile;
    private volatile boolean dirty;

    AspectRatioCache(Runnable onBatchDone) {
        this.onBatchDone = onBatchDone;
    }

    /** Charge le cache persistant et le rend utilisé pour les sauvegardes futures. */
    void setCacheFile(Path file) {
        this.cacheFile = file;
        if (file != null && Files.exists(file)) {
            try {
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    // The last tab separates key from ratio, so a path containing tabs still
                    // parses. Lines without a tab, or with an empty key, are skipped.
                    int tab = line.lastIndexOf('\t');
                    if (tab <= 0) continue;
                    try {
                        ratios.put(line.substring(0, tab),
                                Double.parseDouble(line.substring(tab + 1)));
                    } catch (NumberFormatException ignored) {
                        // ligne abîmée, ignorée
                    }
                }
            } catch (IOException ignored) {
                // cache illisible : sera reconstruit au fil de la session
            }
        }
    }

    /**
     * Ratio connu pour cette vignette (1 si inconnu) ; le met en file pour lecture
     * si nécessaire — {@link #onBatchDone} se charge de réarranger la galerie.
     */
    double ratioOf(Path thumbnail) {
        if (thumbnail == null) return 1.0;
        Double known = ratios.get(thumbnail.toString());
        if (known != null) return known;
        pending.add(thumbnail);
        // Only one drain runs at a time. Later calls just enqueue, and duplicates are skipped in
        // drain.
        if (scheduled.compareAndSet(false, true)) {
            executor.submit(this::drain);
        }
        // Unknown images are laid out as squares until their ratio is read.
        return 1.0;
    }

    private void drain() {
        try {
            List<Path> batch = new ArrayList<>();
            long lastNotify = System.currentTimeMillis();
            // Takes at most 500 paths per pass. The isEmpty check keeps looping if items arrive
            // after an empty drainTo.
            while (pending.drainTo(batch, 500) > 0 || !pending.isEmpty()) {
                for (Path p : batch) {
                    String key = p.toString();
                    if (!ratios.containsKey(key)) {
                        // Failures are stored too, as 1.0, so an unreadable file isn't read again,
                        // even across sessions.
                        ratios.put(key, readRatio(p));
                        dirty = true;
                    }
                }
                batch.clear();
                // Rafraîchissement léger et étalé du réarrangement pendant la lecture
                if (System.currentTimeMillis() - lastNotify > 300) {
                    lastNotify = System.currentTimeMillis();
                    Platform.runLater(onBatchDone);
                }
            }
            // Always one final refresh after the loop, even when no batch reached the 300 ms mark.
            Platform.runLater(onBatchDone);
            save();
        } finally {
            scheduled.set(false);
            // Une vignette ajoutée entre la fin de la boucle et le reset doit relancer une passe.
            if (!pending.isEmpty() && scheduled.compareAndSet(false, true)) {
                executor.submit(this::drain);
            }
        }
    }

    /** Ratio largeur/hauteur lu dans l'en-tête de l'image (sans décodage), plafonné. */
    static double readRatio(Path file) {
        try (ImageInputStream in =
                     ImageIO.createImageInputStream(file.toFile())) {
            if (in == null) return 1.0;
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) return 1.0;
            ImageReader reader = readers.next();
            try {
                // Seek-forward-only and ignoring metadata: only the header needed for the
                // dimensions is read.
                reader.setInput(in, true, true);
                int w = reader.getWidth(0);
                int h = reader.getHeight(0);
                if (w <= 0 || h <= 0) return 1.0;
                // Clamping keeps extreme shapes usable in the mosaic. A 4000×1000 panorama (4.0)
                // becomes 2.6, and a 1000×3000 image (0.33) becomes 0.45.
                return Math.max(MIN_RATIO, Math.min(MAX_RATIO, w / (double) h));
            } finally {
                reader.dispose();
            }
        } catch (Exception e) {
            return 1.0;
        }
    }

    private void save() {
        Path file = cacheFile;
        if (file == null || !dirty) return;
        // Cleared before writing. A failed write is retried only after a new ratio is added.
        dirty = false;
        StringBuilder sb = new StringBuilder(ratios.size() * 80);
        for (Map.Entry<String, Double> e : ratios.entrySet()) {
            sb.append(e.getKey()).append('\t')
                    .append(String.format(Locale.ROOT, "%.4f", e.getValue()))
                    .append('\n');
        }
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, sb.toString(), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            // cache best-effort
        }
    }
}
