/*
 * Runs a Google Takeout import or a dry-run analysis on background threads: start resets the
 * counters, builds a copy pool, a thumbnail pool and a single listing thread, then hands runImport
 * to the listing thread. runImport first indexes the sidecar metadata of every zip and extracted
 * folder, then scans each source for media and passes each batch to processEntries, which fans the
 * entries out to the copy pool and waits for all of them. Each copy task either only tallies what
 * would happen (analyseEntry) or hashes, copies and indexes the file and queues a thumbnail
 * (handleEntry). Per-run tallies live in a Report guarded by its own monitor, and live counters
 * live in SyncStats guarded by statsLock. Pause, resume and stop work through shared flags that
 * every stage checks.
 */
package com.selvavia.syncgooglephoto.takeout;

import com.selvavia.syncgooglephoto.sync.PauseController;
import com.selvavia.syncgooglephoto.sync.SyncIndexStore;
import com.selvavia.syncgooglephoto.sync.SyncListener;
import com.selvavia.syncgooglephoto.sync.SyncStats;
import com.selvavia.syncgooglephoto.sync.SyncStatsStore;
import com.selvavia.syncgooglephoto.sync.SyncSupport;
import com.selvavia.syncgooglephoto.sync.ThreadPoolStats;
import com.selvavia.syncgooglephoto.sync.ThumbnailService;
import com.selvavia.syncgooglephoto.sync.WorkerStatus;
import com.selvavia.syncgooglephoto.sync.WorkerThreadFactory;
import com.selvavia.syncgooglephoto.util.MediaTypeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

/**
 * Imports a Google Takeout export: zip files (or extracted folders) in, a normal photo library out. Sidecar JSON
 * metadata restores the photos' capture dates, with the file name and EXIF as fallbacks.
 */
public class TakeoutImporter {

    /** Folder for media whose capture date could not be determined. */
    private static final String UNKNOWN_DIR = "unknown";

    /**
     * Shared by all workers: it holds the sidecar index for a run and resolves dates from file
     * content.
     */
    private final TakeoutScanner scanner = new TakeoutScanner();
    private final SyncListener listener;
    private final ThumbnailService thumbnailService;
    private final SyncStatsStore statsStore;
    private final Path indexPath;
    private final Path reportDir;
    /**
     * Worker threads block in awaitIfPaused while paused; start and stop both resume it so that no
     * thread stays parked.
     */
    private final PauseController pauseController = new PauseController();
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Set by stop and cleared by start; the listing loop, processEntries, queued copy tasks and
     * drainThumbnails all poll it to end the run early.
     */
    private final AtomicBoolean stopRequested = new AtomicBoolean(false);
    /**
     * Keyed by thread name. WorkerThreadFactory receives the map, and handleEntry and the
     * thumbnail tasks look up their own entry by the current thread's name to report progress.
     */
    private final Map<String, WorkerStatus> workerStatusMap = new ConcurrentHashMap<>();
    /**
     * Every read-modify-write of stats happens under this lock, because copy tasks on several
     * threads update the same counters.
     */
    private final Object statsLock = new Object();

    private ExecutorService listingExecutor;
    private ThreadPoolExecutor copyExecutor;
    private ExecutorService thumbnailExecutor;

    private SyncStats stats;
    private SyncIndexStore indexStore;
    /**
     * These results are written by the listing thread and read by callers on other threads, hence
     * volatile; they are replaced only when a run is not stopped.
     */
    private volatile Path lastReport;
    private volatile List<Path> lastZips = List.of();
    private volatile TakeoutSummary lastSummary;
    private volatile boolean lastCompleted;

    public TakeoutImporter(SyncListener listener,
                           ThumbnailService thumbnailService,
                           SyncStatsStore statsStore,
                           Path indexPath,
                           Path reportDir) {
        // All five collaborators are required, so a missing one fails here rather than later on a
        // worker thread.
        this.listener = Objects.requireNonNull(listener, "listener");
        this.thumbnailService = Objects.requireNonNull(thumbnailService, "thumbnailService");
        this.statsStore = Objects.requireNonNull(statsStore, "statsStore");
        this.indexPath = Objects.requireNonNull(indexPath, "indexPath");
        this.reportDir = Objects.requireNonNull(reportDir, "reportDir");
    }

    public boolean isRunning() {
        return running.get();
    }

    public boolean isPaused() {
        return pauseController.isPaused();
    }

    public SyncStats getStats() {
        // Returns null before the first start; each start replaces the instance rather than
        // resetting it.
        return stats;
    }

    /** Report file of the last completed run (dry run or import), or null before the first one. */
    public Path getLastReport() {
        return lastReport;
    }

    /** Whether the last real import (not a dry run) ran to completion. */
    public boolean isLastCompleted() {
        return lastCompleted;
    }

    /** Zip files processed by the last completed run. */
    public List<Path> getLastZips() {
        return lastZips;
    }

    /** Structured result of the last completed run, for on-screen display. */
    public TakeoutSummary getLastSummary() {
        return lastSummary;
    }

    /**
     * Starts an import (or a dry-run analysis) of the given Takeout sources.
     *
     * @param sources zip files and/or extracted Takeout folders
     * @param dryRun  when true nothing is copied, only the analysis report is produced
     */
    public void start(List<Path> sources, Path downloadDir, int threadCount, boolean includeEdited, boolean dryRun) {
        if (running.get()) {
            return;
        }
        if (downloadDir == null) {
            throw new IllegalStateException("Le dossier de sauvegarde est obligatoire");
        }
        if (sources == null || sources.isEmpty()) {
            throw new IllegalStateException("Choisissez au moins un zip ou dossier Takeout");
        }
        // The flags and counters are reset before running is set and before the task is submitted,
        // so the new run never sees state left over from a stopped run.
        stopRequested.set(false);
        pauseController.resume();
        workerStatusMap.clear();
        lastCompleted = false;

        stats = new SyncStats();
        stats.setStartedAt(Instant.now());
        stats.setLastUpdatedAt(Instant.now());
        stats.setListingComplete(false);

        // The index store is opened anew for each run and is shared by all copy tasks through the
        // field.
        indexStore = new SyncIndexStore(indexPath);

        copyExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(
                Math.max(1, threadCount), new WorkerThreadFactory("takeout-worker", workerStatusMap));
        thumbnailExecutor = Executors.newFixedThreadPool(
                Math.max(1, threadCount / 2), new WorkerThreadFactory("takeout-thumb", workerStatusMap));
        listingExecutor = Executors.newSingleThreadExecutor();

        running.set(true);
        listener.onStateChanged("running");
        listener.onLog((dryRun ? "Analyse Takeout: " : "Import Takeout: ") + sources.size() + " source(s)");

        // runImport's finally block is what clears running and shuts these executors down, so this
        // submission must be the last step.
        listingExecutor.submit(() -> runImport(sources, downloadDir, includeEdited, dryRun));
    }

    public void pause() {
        if (!running.get()) {
            return;
        }
        pauseController.pause();
        listener.onStateChanged("paused");
        listener.onLog("Import Takeout en pause");
    }

    public void resume() {
        if (!running.get()) {
            return;
        }
        pauseController.resume();
        listener.onStateChanged("running");
        listener.onLog("Reprise de l'import Takeout");
    }

    /**
     * Resuming the pause controller releases threads waiting in awaitIfPaused so that they can see
     * the stop flag. The shutdown runs on its own daemon thread because shutdownExecutors may wait
     * up to ten seconds for each pool, and the caller must not block on that.
     */
    public void stop() {
        if (!running.get()) {
            return;
        }
        stopRequested.set(true);
        pauseController.resume();
        listener.onLog("Arrêt de l'import demandé...");
        Thread stopper = new Thread(this::shutdownExecutors, "takeout-stopper");
        stopper.setDaemon(true);
        stopper.start();
    }

    public List<WorkerStatus> getWorkerSnapshot() {
        // A copy of the values, so the caller can iterate it while workers keep updating the map.
        return new ArrayList<>(workerStatusMap.values());
    }

    public ThreadPoolStats getThreadPoolStats() {
        // Reads the field once, so all four figures come from the same executor. Before the first
        // start they are all zero.
        ThreadPoolExecutor executor = copyExecutor;
        if (executor == null) {
            return new ThreadPoolStats(0, 0, 0, 0);
        }
        return new ThreadPoolStats(
                executor.getPoolSize(),
                executor.getActiveCount(),
                executor.getQueue().size(),
                executor.getCompletedTaskCount());
    }

    /**
     * Per-run tallies. Every field except plannedTargets is read and written only while
     * synchronized on the Report instance; plannedTargets is a concurrent set, so analyseEntry can
     * add to it outside that lock.
     */
    private static final class Report {
        long total;
        long photos;
        long videos;
        long bytes;
        long edited;
        long bySidecar;
        long byFilename;
        long byExif;
        long noDate;
        long alreadyPresent;
        long duplicate;
        final TreeMap<Integer, Long> byYear = new TreeMap<>();
        final TreeMap<String, Long> unknownByAlbum = new TreeMap<>();
        /**
         * Capped at 40 entries by account, so the report lists examples rather than every undated
         * file.
         */
        final List<String> noDateSamples = new ArrayList<>();
        final java.util.Set<String> plannedTargets = java.util.concurrent.ConcurrentHashMap.newKeySet();
    }

    /**
     * Runs on the listing thread and owns the run from start to end. A normal dry run returns from
     * inside the try block and a stop breaks out of the loops, but the finally block runs in every
     * case, so running is cleared and the stopped state is always announced.
     */
    private void runImport(List<Path> sources, Path downloadDir, boolean includeEdited, boolean dryRun) {
        Report report = new Report();
        try {
            Files.createDirectories(downloadDir);

            List<Path> zips = new ArrayList<>();
            List<Path> dirs = new ArrayList<>();
            for (Path source : sources) {
                // A folder is searched for zips first. Only when it holds none is it scanned as
                // the already-extracted contents of an export.
                if (Files.isDirectory(source)) {
                    List<Path> found = TakeoutScanner.listZips(source);
                    if (found.isEmpty()) {
                        dirs.add(source); // folder without zips: treated as an extracted export
                    } else {
                        zips.addAll(found);
                    }
                } else if (source.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip")) {
                    zips.add(source);
                } else {
                    listener.onLog("Ignoré (ni zip ni dossier): " + source);
                }
            }
            listener.onLog("Zips: " + zips.size() + ", dossiers décompressés: " + dirs.size());

            TakeoutScanner.SidecarIndex index = scanner.newIndex();

            // Index every sidecar of every source first, so a media file can find its sidecar
            // even when it sits in another zip part.
            int n = 0;
            for (Path zipPath : zips) {
                if (stopRequested.get()) {
                    break;
                }
                n++;
                listener.onSessionStatus("Lecture des métadonnées " + n + "/" + zips.size()
                        + " : " + zipPath.getFileName());
                // The zip is opened once for indexing and again for scanning, because the sidecar
                // index must be complete for all parts before any media is matched. A zip that
                // cannot be opened is counted as failed in both passes.
                try (ZipFile zip = new ZipFile(zipPath.toFile(), StandardCharsets.UTF_8)) {
                    scanner.indexZip(zip, index, listener::onLog);
                } catch (IOException e) {
                    listener.onLog("Zip illisible " + zipPath + ": " + e.getMessage());
                    incrementFailed();
                }
            }
            for (Path dir : dirs) {
                if (stopRequested.get()) {
                    break;
                }
                listener.onSessionStatus("Lecture des métadonnées : " + dir.getFileName());
                scanner.indexDirectory(dir, index, listener::onLog);
            }
            listener.onLog("Métadonnées indexées : " + index.getJsonCount() + " sidecars JSON");

            // Second pass: media is scanned zip by zip. Each ZipFile stays open only while
            // processEntries works on its entries.
            n = 0;
            for (Path zipPath : zips) {
                if (stopRequested.get()) {
                    break;
                }
                n++;
                listener.onSessionStatus((dryRun ? "Analyse " : "Zip ") + n + "/" + zips.size()
                        + " : " + zipPath.getFileName());
                listener.onLog("Ouverture " + zipPath);
                try (ZipFile zip = new ZipFile(zipPath.toFile(), StandardCharsets.UTF_8)) {
                    List<TakeoutEntry> entries = scanner.scanZip(zip, includeEdited, index);
                    listener.onLog(zipPath.getFileName() + ": " + entries.size() + " médias");
                    processEntries(entries, downloadDir, dryRun, report);
                } catch (IOException e) {
                    listener.onLog("Zip illisible " + zipPath + ": " + e.getMessage());
                    incrementFailed();
                }
            }
            for (Path dir : dirs) {
                if (stopRequested.get()) {
                    break;
                }
                listener.onSessionStatus((dryRun ? "Analyse : " : "Dossier : ") + dir.getFileName());
                List<TakeoutEntry> entries = scanner.scanDirectory(dir, includeEdited, index);
                listener.onLog(dir + ": " + entries.size() + " médias");
                processEntries(entries, downloadDir, dryRun, report);
            }

            // A stopped run produces no report and leaves the previous lastReport, lastZips and
            // lastSummary in place.
            if (!stopRequested.get()) {
                lastReport = writeReport(report, sources, downloadDir, dryRun);
                lastZips = List.copyOf(zips);
                // True only after a real import that was not stopped; a dry run always leaves it
                // false.
                lastCompleted = !dryRun;
                // Copies the report under its lock. The maps and list are copied so that the
                // summary cannot change afterwards.
                synchronized (report) {
                    lastSummary = new TakeoutSummary(dryRun, List.copyOf(sources), downloadDir, lastReport,
                            report.total, report.photos, report.videos, report.bytes, report.edited,
                            report.bySidecar, report.byFilename, report.byExif, report.noDate,
                            report.alreadyPresent, report.duplicate,
                            new TreeMap<>(report.byYear), new TreeMap<>(report.unknownByAlbum),
                            List.copyOf(report.noDateSamples));
                }
                listener.onLog((dryRun ? "Analyse Takeout terminée" : "Import Takeout terminé")
                        + ", rapport : " + lastReport);
                listener.onLog(summaryLine(report));
                if (dryRun) {
                    listener.onSessionStatus("Analyse terminée — " + summaryLine(report));
                    // For a dry run this return skips the thumbnail message, but the finally block
                    // still runs; with dryRun true it skips the stats store and drainThumbnails.
                    return;
                }
                listener.onLog("Génération des vignettes restantes...");
            }
        } catch (Exception e) {
            // A stop interrupts this thread; that is not an error.
            if (!stopRequested.get()) {
                listener.onLog("Erreur import Takeout: " + e.getMessage());
                listener.onSessionStatus("Erreur: " + e.getMessage());
            }
        } finally {
            // Listing is marked complete even after an error or a stop, so the UI does not wait
            // for more items.
            stats.setListingComplete(true);
            stats.setLastUpdatedAt(Instant.now());
            listener.onStatsUpdated(stats);
            // Persist the counters, also when the run was interrupted.
            if (!dryRun) {
                // Only real imports persist their counters; dry-run numbers describe planned
                // copies and are not written to the stats store.
                statsStore.write(stats, null);
                // Waits for queued thumbnails before the run is reported done; drainThumbnails
                // returns early once stop is requested.
                drainThumbnails();
                if (!stopRequested.get()) {
                    listener.onSessionStatus("Import terminé (vignettes générées) — " + summaryLine(report));
                }
            }
            // Shuts down whatever is left. The copy pool is already idle at this point, because
            // every batch waited on its latch.
            shutdownExecutors();
            running.set(false);
            listener.onStateChanged("stopped");
        }
    }

    /**
     * Adds the batch size to totalDiscovered, then submits one task per entry and blocks until the
     * latch reaches zero. Entries skipped because of a stop count the latch down at once, so the
     * wait still ends. With 10 entries and a stop after 4 submissions, 4 tasks count down in their
     * finally block and 6 in the loop.
     */
    private void processEntries(List<TakeoutEntry> entries, Path downloadDir, boolean dryRun, Report report)
            throws InterruptedException {
        if (entries.isEmpty()) {
            return;
        }
        incrementTotal(entries.size());
        CountDownLatch latch = new CountDownLatch(entries.size());
        for (TakeoutEntry entry : entries) {
            if (stopRequested.get()) {
                latch.countDown();
                continue;
            }
            // Pausing here also stops new submissions, so the copy queue does not fill up while
            // workers are parked.
            pauseController.awaitIfPaused();
            copyExecutor.submit(() -> {
                try {
                    pauseController.awaitIfPaused();
                    // A task queued before a stop ends without copying; finally still counts it down.
                    if (stopRequested.get()) {
                        return;
                    }
                    if (entry.getTakenTime() == null) {
                        // No date from sidecar or name: try the file's own content.
                        scanner.fillDateFromContent(entry);
                    }
                    if (dryRun) {
                        analyseEntry(entry, downloadDir, report);
                    } else {
                        handleEntry(entry, downloadDir, report);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } finally {
                    latch.countDown();
                }
            });
        }
        // Every task for this batch must finish before returning, because the caller closes the
        // ZipFile these entries were scanned from as soon as this method returns. A stop's
        // interrupt does not end this wait; the stop flag ends the run once the batch is done.
        while (true) {
            try {
                latch.await();
                return;
            } catch (InterruptedException e) {
                // interrupted by stop(): keep waiting for the tasks still running
            }
        }
    }

    /** Target file for an entry: date folder from the capture date, or unknown/<album>/. */
    private static Path targetFor(TakeoutEntry entry, Path downloadRoot) {
        String filename = SyncSupport.sanitizeFilename(entry.getFilename(), "takeout");
        if (entry.getTakenTime() != null) {
            return SyncSupport.dateDirectory(entry.getTakenTime(), downloadRoot).resolve(filename);
        }
        String album = SyncSupport.sanitizeFilename(entry.getAlbum(), "divers");
        return downloadRoot.resolve(UNKNOWN_DIR).resolve(album).resolve(filename);
    }

    /**
     * Records one entry in every breakdown of the report in a single locked step. Negative sizes
     * add zero to the byte total. Any date source other than SIDECAR, FILENAME or EXIF counts as
     * undated and is attributed to the entry's album.
     */
    private static void account(TakeoutEntry entry, boolean isVideo, Report report) {
        synchronized (report) {
            report.total++;
            report.bytes += Math.max(0, entry.getSize());
            if (isVideo) {
                report.videos++;
            } else {
                report.photos++;
            }
            if (entry.isEdited()) {
                report.edited++;
            }
            switch (entry.getDateSource()) {
                case SIDECAR -> report.bySidecar++;
                case FILENAME -> report.byFilename++;
                case EXIF -> report.byExif++;
                default -> {
                    report.noDate++;
                    report.unknownByAlbum.merge(entry.getAlbum(), 1L, Long::sum);
                    if (report.noDateSamples.size() < 40) {
                        report.noDateSamples.add(entry.getAlbum() + " / " + entry.getFilename());
                    }
                }
            }
            if (entry.getTakenTime() != null) {
                // The year comes from the system default zone, so an instant close to midnight on
                // New Year's Eve can be counted in either year depending on the machine's zone.
                int year = java.time.LocalDateTime
                        .ofInstant(entry.getTakenTime(), java.time.ZoneId.systemDefault()).getYear();
                report.byYear.merge(year, 1L, Long::sum);
            }
        }
    }

    /**
     * Dry-run version of handleEntry: it copies nothing. A target counts as a duplicate when
     * another entry already planned the same path, compared case-insensitively; otherwise it
     * counts as already present when the file exists. All other entries are counted as downloads
     * in stats, so the live counters show what a real import would copy.
     */
    private void analyseEntry(TakeoutEntry entry, Path downloadRoot, Report report) {
        Path target = targetFor(entry, downloadRoot);
        account(entry, MediaTypeUtil.isVideoFile(target), report);
        // Entries sharing a target path count as duplicates within the export; the real import
        // detects them by content hash instead.
        boolean duplicate = !report.plannedTargets.add(target.toString().toLowerCase(Locale.ROOT));
        boolean present = !duplicate && Files.exists(target);
        synchronized (report) {
            if (duplicate) {
                report.duplicate++;
            } else if (present) {
                report.alreadyPresent++;
            }
        }
        synchronized (statsLock) {
            if (!duplicate && !present) {
                stats.setDownloaded(stats.getDownloaded() + 1);
                stats.setBytesDownloaded(stats.getBytesDownloaded() + Math.max(0, entry.getSize()));
            } else {
                stats.setSkipped(stats.getSkipped() + 1);
            }
            stats.setLastUpdatedAt(Instant.now());
            listener.onStatsUpdated(stats);
        }
    }

    /**
     * Hashes part of the entry's content and skips it when the hash is already indexed (duplicate)
     * or when the target file exists (already present; its hash is added to the index). Otherwise
     * it copies the entry, stamps the file time, indexes the hash, updates stats and queues a
     * thumbnail. An IOException at any step counts as one failure and does not affect the other
     * entries.
     */
    private void handleEntry(TakeoutEntry entry, Path downloadRoot, Report report) {
        Path target = targetFor(entry, downloadRoot);
        Path targetDir = target.getParent();
        boolean isVideo = MediaTypeUtil.isVideoFile(target);
        account(entry, isVideo, report);

        WorkerStatus status = workerStatusMap.get(Thread.currentThread().getName());
        if (status != null) {
            status.setState("import");
            status.setCurrentItem(target.getFileName().toString());
        }
        try {
            String hashId;
            // The entry is opened twice, once to hash and once to copy, because the hash stream is
            // consumed.
            try (InputStream in = entry.open()) {
                hashId = SyncSupport.hashId(SyncSupport.partialHash(in, Math.max(0, entry.getSize())));
            }
            if (indexStore.contains(hashId)) {
                synchronized (report) {
                    report.duplicate++;
                }
                incrementSkipped();
                return;
            }
            Files.createDirectories(targetDir);
            if (Files.exists(target)) {
                // Indexing the existing file's hash means a later entry with the same content is
                // reported as a duplicate rather than as already present.
                indexStore.add(hashId);
                synchronized (report) {
                    report.alreadyPresent++;
                }
                incrementSkipped();
                return;
            }

            // Copying into a .part file and then moving it means the final name only ever appears
            // with complete content. A leftover .part from an earlier attempt is overwritten.
            Path temp = targetDir.resolve(target.getFileName() + ".part");
            try (InputStream in = entry.open()) {
                Files.copy(in, temp, StandardCopyOption.REPLACE_EXISTING);
            }
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            if (entry.getTakenTime() != null) {
                try {
                    // The file's modification time is set to the capture time. A failure here is
                    // ignored, because the copy itself has already succeeded.
                    Files.setLastModifiedTime(target, java.nio.file.attribute.FileTime.from(entry.getTakenTime()));
                } catch (IOException ignored) {
                }
            }
            indexStore.add(hashId);
            // The byte count comes from the file on disk rather than from the entry's declared
            // size, which may be negative.
            long size = Files.size(target);

            synchronized (statsLock) {
                stats.setDownloaded(stats.getDownloaded() + 1);
                stats.setBytesDownloaded(stats.getBytesDownloaded() + size);
                if (isVideo) {
                    stats.setVideosDownloaded(stats.getVideosDownloaded() + 1);
                } else {
                    stats.setPhotosDownloaded(stats.getPhotosDownloaded() + 1);
                }
                stats.setTotalFilesDownloaded(stats.getTotalFilesDownloaded() + 1);
                stats.recordItemTime(entry.getTakenTime());
                stats.setLastUpdatedAt(Instant.now());
                listener.onStatsUpdated(stats);
            }
            listener.onLog("Importé: " + downloadRoot.relativize(target) + " (" + size + " octets)"
                    + (entry.getTakenTime() == null ? " [date inconnue]" : ""));

            submitThumbnailTask(target, downloadRoot, isVideo);
        } catch (IOException e) {
            incrementFailed();
            listener.onLog("Échec import " + entry.describe() + ": " + e.getMessage());
        } finally {
            if (status != null) {
                status.setState("idle");
                status.setCurrentItem("");
            }
        }
    }

    /**
     * Does nothing when no thumbnail pool exists. The worker status is reset in finally even when
     * thumbnail creation throws.
     */
    private void submitThumbnailTask(Path target, Path downloadRoot, boolean isVideo) {
        if (thumbnailExecutor == null) {
            return;
        }
        thumbnailExecutor.submit(() -> {
            WorkerStatus status = workerStatusMap.get(Thread.currentThread().getName());
            if (status != null) {
                status.setState("thumb");
                status.setCurrentItem(target.getFileName().toString());
            }
            try {
                Path thumbDir = thumbnailService.resolveThumbDirForFile(target, downloadRoot);
                thumbnailService.createThumbnailIfMissing(target, thumbDir, isVideo, listener::onLog);
            } finally {
                if (status != null) {
                    status.setState("idle");
                    status.setCurrentItem("");
                }
            }
        });
    }

    /**
     * Divides by 1024 until the value is below 1024 or the largest unit is reached, formatted with
     * one decimal place in French style. Examples: 1023 gives "1023 o", 1536 gives "1,5 Ko", and 5
     * × 1024³ gives "5,0 Go".
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " o";
        }
        double value = bytes;
        String[] units = {"Ko", "Mo", "Go", "To"};
        int idx = -1;
        while (value >= 1024 && idx < units.length - 1) {
            value /= 1024;
            idx++;
        }
        return String.format(java.util.Locale.FRANCE, "%.1f %s", value, units[idx]);
    }

    /**
     * One-line summary used for the log and for status messages. It locks the report because copy
     * tasks may still be updating it.
     */
    private static String summaryLine(Report r) {
        synchronized (r) {
            return String.format(java.util.Locale.FRANCE,
                    "%,d médias (%,d photos, %,d vidéos, %s) · date : %,d sidecar, %,d nom de fichier, %,d EXIF, %,d sans date · déjà présents %,d · doublons %,d",
                    r.total, r.photos, r.videos, formatBytes(r.bytes),
                    r.bySidecar, r.byFilename, r.byExif, r.noDate, r.alreadyPresent, r.duplicate);
        }
    }

    /**
     * Writes a UTF-8 text report to reportDir, named takeout-analyse- or takeout-import- followed
     * by a yyyyMMdd-HHmmss timestamp. The text is built under the report lock, and the file is
     * written after the lock is released.
     */
    private Path writeReport(Report r, List<Path> sources, Path downloadDir, boolean dryRun) throws IOException {
        Files.createDirectories(reportDir);
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        Path file = reportDir.resolve("takeout-" + (dryRun ? "analyse" : "import") + "-" + stamp + ".txt");
        StringBuilder sb = new StringBuilder();
        synchronized (r) {
            sb.append(dryRun ? "ANALYSE TAKEOUT (aucun fichier copié)\n" : "IMPORT TAKEOUT\n");
            sb.append("Date : ").append(java.time.LocalDateTime.now().withNano(0)).append('\n');
            sb.append("Sources :\n");
            for (Path s : sources) {
                sb.append("  - ").append(s).append('\n');
            }
            sb.append("Dossier de sauvegarde : ").append(downloadDir).append("\n\n");
            sb.append(String.format(java.util.Locale.FRANCE,
                    "Médias : %,d (%,d photos, %,d vidéos), %s, dont %,d versions retouchées%n",
                    r.total, r.photos, r.videos, formatBytes(r.bytes), r.edited));
            sb.append(String.format(java.util.Locale.FRANCE,
                    "Date de prise de vue : %,d via sidecar JSON, %,d via le nom de fichier, %,d via EXIF, %,d sans date%n",
                    r.bySidecar, r.byFilename, r.byExif, r.noDate));
            sb.append(String.format(java.util.Locale.FRANCE,
                    "Déjà présents dans le dossier (ignorés) : %,d · doublons internes à l'export (ignorés) : %,d%n",
                    r.alreadyPresent, r.duplicate));
            // The count to copy excludes entries already present and duplicates, and never goes
            // below zero. Example: total 100, present 10, duplicates 5 gives 85. For a dry run
            // this is an upper bound.
            sb.append(String.format(java.util.Locale.FRANCE, dryRun
                            ? "À copier : %,d (au plus : les doublons de contenu sous un autre nom ne sont reconnus qu'à l'import, par empreinte)%n%n"
                            : "Copiés : %,d%n%n",
                    Math.max(0, r.total - r.alreadyPresent - r.duplicate)));
            sb.append("Par année :\n");
            for (Map.Entry<Integer, Long> e : r.byYear.entrySet()) {
                sb.append(String.format(java.util.Locale.FRANCE, "  %d : %,d%n", e.getKey(), e.getValue()));
            }
            // The undated breakdown and the sample list appear only when at least one entry had no
            // date.
            if (r.noDate > 0) {
                sb.append("\nSans date, rangés dans " + UNKNOWN_DIR + "/<album> :\n");
                for (Map.Entry<String, Long> e : r.unknownByAlbum.entrySet()) {
                    sb.append(String.format(java.util.Locale.FRANCE, "  %s : %,d%n", e.getKey(), e.getValue()));
                }
                sb.append("\nExemples :\n");
                for (String s : r.noDateSamples) {
                    sb.append("  ").append(s).append('\n');
                }
            }
        }
        Files.writeString(file, sb.toString(), StandardCharsets.UTF_8);
        return file;
    }

    /**
     * Indexes media files already present on disk so Sync recognizes Takeout-imported (and previously
     * downloaded) files, using a partial content hash (see {@link SyncSupport#partialHash}).
     *
     * @return number of files newly added to the index
     */
    public int indexExistingFiles(Path downloadRoot) throws IOException {
        SyncIndexStore store = new SyncIndexStore(indexPath);
        thumbnailService.resolveThumbnailRoot(downloadRoot);
        int added = 0;
        try (Stream<Path> walk = Files.walk(downloadRoot)) {
            for (Path path : (Iterable<Path>) walk::iterator) {
                if (Files.isRegularFile(path)
                        && !com.selvavia.syncgooglephoto.sync.SyncSupport.isWorkPath(downloadRoot, path)
                        && com.selvavia.syncgooglephoto.util.MediaTypeUtil.isMediaFile(path)) {
                    String id = com.selvavia.syncgooglephoto.sync.SyncSupport.hashId(
                            com.selvavia.syncgooglephoto.sync.SyncSupport.partialHash(path));
                    if (!store.contains(id)) {
                        store.add(id);
                        added++;
                    }
                }
            }
        }
        return added;
    }

    /**
     * The counter helpers below all update stats and notify the listener while holding statsLock,
     * so each notification sees a consistent set of counters.
     */
    private void incrementTotal(int delta) {
        synchronized (statsLock) {
            stats.setTotalDiscovered(stats.getTotalDiscovered() + delta);
            stats.setLastUpdatedAt(Instant.now());
            listener.onStatsUpdated(stats);
        }
    }

    private void incrementSkipped() {
        synchronized (statsLock) {
            stats.setSkipped(stats.getSkipped() + 1);
            stats.setLastUpdatedAt(Instant.now());
            listener.onStatsUpdated(stats);
        }
    }

    private void incrementFailed() {
        synchronized (statsLock) {
            stats.setFailed(stats.getFailed() + 1);
            stats.setLastUpdatedAt(Instant.now());
            listener.onStatsUpdated(stats);
        }
    }

    /** Waits for pending thumbnail tasks so "import finished" means fully processed. */
    private void drainThumbnails() {
        if (thumbnailExecutor == null) {
            return;
        }
        // shutdown lets queued tasks finish but accepts no new ones. Every thumbnail is submitted
        // by a copy task that has already completed, so none is lost here.
        thumbnailExecutor.shutdown();
        try {
            // Checks once per second and reports the count still queued plus running. The loop
            // exits early when a stop is requested.
            while (!stopRequested.get() && !thumbnailExecutor.awaitTermination(1, TimeUnit.SECONDS)) {
                int pending = thumbnailExecutor instanceof ThreadPoolExecutor tpe
                        ? tpe.getQueue().size() + tpe.getActiveCount() : -1;
                listener.onSessionStatus("Import : vignettes restantes" + (pending >= 0 ? " : " + pending : "") + "…");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Called from both the stopper thread and the end of runImport, so it may run twice; shutting
     * down an executor again has no further effect.
     */
    private void shutdownExecutors() {
        if (listingExecutor != null) {
            // shutdownNow interrupts the thread running runImport; processEntries still waits for
            // the copies in flight, then the stop flag takes the importer to its finally block.
            listingExecutor.shutdownNow();
        }
        // Each pool gets up to ten seconds to finish. After that the method moves on without
        // forcing the tasks still running.
        for (ExecutorService executor : new ExecutorService[]{copyExecutor, thumbnailExecutor}) {
            if (executor != null) {
                executor.shutdown();
                try {
                    executor.awaitTermination(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
