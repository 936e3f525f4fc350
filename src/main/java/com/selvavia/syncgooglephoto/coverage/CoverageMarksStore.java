package com.selvavia.syncgooglephoto.coverage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.YearMonth;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Mémorise, par mois, une marque de couverture : mois entièrement couvert,
 * ou mois sans aucune photo.
 *
 * <p>Stockées dans un petit fichier de propriétés, sous forme
 * {@code yyyy-MM=complete} ou {@code yyyy-MM=nothing}.
 */
public final class CoverageMarksStore {

    /** Marque possible sur un mois. */
    public enum Mark {
        /** Le mois est complètement couvert. */
        COMPLETE,
        /** Aucune photo sur ce mois-là. */
        NOTHING;

        /**
         * Matching ignores case and surrounding spaces; null or any other value gives null, so
         * load() drops that entry.
         */
        static Mark parse(String value) {
            if (value == null) return null;
            switch (value.trim().toLowerCase()) {
                case "complete": return COMPLETE;
                case "nothing": return NOTHING;
                default: return null;
            }
        }
    }

    private final Path path;
    private final Map<YearMonth, Mark> marks = new HashMap<>();

    public CoverageMarksStore(Path path) {
        this.path = path;
        load();
    }

    private void load() {
        // No file means no marks yet; a file that cannot be read also leaves the store empty.
        if (!Files.exists(path)) return;
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(path)) {
            props.load(in);
        } catch (IOException e) {
            return;
        }
        for (String key : props.stringPropertyNames()) {
            try {
                Mark mark = Mark.parse(props.getProperty(key));
                if (mark != null) {
                    // YearMonth.parse expects yyyy-MM; a malformed key throws and only that entry
                    // is skipped.
                    marks.put(YearMonth.parse(key.trim()), mark);
                }
            } catch (Exception e) {
                // Entrée illisible : on l'ignore.
            }
        }
    }

    public synchronized Mark get(YearMonth month) {
        return marks.get(month);
    }

    /** Copie de toutes les marques, indexées par mois. */
    public synchronized Map<YearMonth, Mark> all() {
        return new HashMap<>(marks);
    }

    /** @param mark {@code null} pour retirer la marque du mois. */
    public synchronized void set(YearMonth month, Mark mark) {
        if (mark == null) {
            marks.remove(month);
        } else {
            marks.put(month, mark);
        }
        // Every change rewrites the whole file; if the write fails, the mark is still kept in
        // memory.
        save();
    }

    private void save() {
        Properties props = new Properties();
        for (Map.Entry<YearMonth, Mark> e : marks.entrySet()) {
            // Lower-case enum names round-trip through Mark.parse.
            props.setProperty(e.getKey().toString(), e.getValue().name().toLowerCase());
        }
        try {
            Files.createDirectories(path.getParent());
            try (OutputStream out = Files.newOutputStream(path)) {
                props.store(out, "Marques de couverture SyncGooglePhoto");
            }
        } catch (IOException e) {
            System.err.println("Marques non sauvegardées: " + e.getMessage());
        }
    }
}
