/*
 * Holds the counters, per-year and per-album tallies, and undated samples gathered by one takeout
 * import run, including dry runs, for reporting; the only derived value is the number of files
 * still to copy.
 */
package com.selvavia.syncgooglephoto.takeout;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * Full summary of one takeout import run.
 */
public record TakeoutSummary(
        boolean dryRun,
        List<Path> sources,
        Path downloadDir,
        Path reportFile,
        long total,
        long photos,
        long videos,
        long bytes,
        long edited,
        long bySidecar,
        long byFilename,
        long byExif,
        long noDate,
        long alreadyPresent,
        long duplicate,
        Map<Integer, Long> byYear,
        Map<String, Long> unknownByAlbum,
        List<String> noDateSamples) {

    /**
     * Subtracts files already present and duplicates from the total, clamped at zero: total 100,
     * alreadyPresent 70 and duplicate 40 give 0 rather than -10.
     */
    public long toCopy() {
        return Math.max(0, total - alreadyPresent - duplicate);
    }
}
