package com.selvavia.syncgooglephoto.coverage;

import java.time.YearMonth;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Rapport de couverture photo mensuelle d'une photothèque locale : le
 * comptage des fichiers média de chaque mois (classés en
 * {@code YYYY/MM/...}). Produit par {@link CoverageScanner}.
 */
public final class CoverageReport {

    /** Compteurs d'un mois : photos et vidéos, et la taille disque. */
    public static final class MonthStats {
        private long photos;
        private long videos;
        private long bytes;

        public long getPhotos() { return photos; }
        public long getVideos() { return videos; }
        public long getBytes() { return bytes; }
        public long getTotal() { return photos + videos; }

        void add(boolean video, long size) {
            if (video) videos++; else photos++;
            bytes += size;
        }
    }

    /**
     * TreeMap keeps months in chronological order, which getFirst, getLast and SelectionPlan rely
     * on.
     */
    private final TreeMap<YearMonth, MonthStats> months = new TreeMap<>();
    private long unknownCount;
    private long unknownBytes;

    /**
     * A month is only created here when a file is counted, so every stored MonthStats has a total
     * of at least 1.
     */
    void add(YearMonth month, boolean video, long size) {
        months.computeIfAbsent(month, m -> new MonthStats()).add(video, size);
    }

    void addUnknown(long size) {
        unknownCount++;
        unknownBytes += size;
    }

    /** Mois présents sur disque, du plus ancien au plus récent. */
    public Map<YearMonth, MonthStats> getMonths() {
        return Collections.unmodifiableMap(months);
    }

    public MonthStats get(YearMonth month) {
        return months.get(month);
    }

    /** Premier mois rencontré, ou {@code null} si la photothèque est vide. */
    public YearMonth getFirst() {
        return months.isEmpty() ? null : months.firstKey();
    }

    /** Dernier mois rencontré, ou {@code null} si la photothèque est vide. */
    public YearMonth getLast() {
        return months.isEmpty() ? null : months.lastKey();
    }

    /** Fichiers médias sans mois connu (dossier {@code unknown}). */
    public long getUnknownCount() {
        return unknownCount;
    }

    public long getUnknownBytes() {
        return unknownBytes;
    }

    /**
     * Files without a month count in this total but in no month.
     */
    public long getTotalFiles() {
        return months.values().stream().mapToLong(MonthStats::getTotal).sum()
                + unknownCount;
    }

    /** Total mensuel le plus élevé. */
    public long getMaxMonthTotal() {
        // Returns 0 when no month is present.
        return months.values().stream().mapToLong(MonthStats::getTotal).max().orElse(0);
    }
}
