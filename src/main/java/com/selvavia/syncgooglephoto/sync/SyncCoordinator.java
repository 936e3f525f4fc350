/*
 * Runs a Google Photos Picker download job. It creates or restores a picking session, polls until
 * the user has confirmed a selection, then lists the picked media page by page and downloads each
 * item on a worker pool into date folders, queuing a thumbnail after each success. One listing
 * thread runs runSyncLoop, or the retry task, and hands each page to downloadExecutor. It blocks
 * on a latch until the whole page is handled, and only then saves the next page token, so a later
 * start resumes at the first page not fully handled. Threads share stats (guarded by statsLock),
 * the running and stopRequested flags, the PauseController, failedItems and workerStatusMap. start
 * or retryFailed builds fresh executors and stats, and the listing task's finally block drains
 * thumbnails, shuts the executors down and clears running.
 */
package com.selvavia.syncgooglephoto.sync;

import com.selvavia.syncgooglephoto.auth.AuthManager;
import com.selvavia.syncgooglephoto.config.AppConfig;
import com.selvavia.syncgooglephoto.config.ConfigStore;
import com.selvavia.syncgooglephoto.google.PickedMediaItem;
import com.selvavia.syncgooglephoto.google.PickedMediaPage;
import com.selvavia.syncgooglephoto.google.PickerApiClient;
import com.selvavia.syncgooglephoto.google.PickingSession;
import com.selvavia.syncgooglephoto.util.MediaTypeUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class SyncCoordinator {
    /**
     * Page size asked of each listing call; each page becomes one batch that must finish before
     * its token is saved.
     */
    private static final int PAGE_SIZE = 100;
    /**
     * Passed to every createSession call made here.
     */
    private static final long MAX_ITEM_COUNT = 2000;
    /**
     * Renders instants in the system default zone as day/month/year hour:minute, for expiry
     * messages and for the range passed to onNextBlockReady.
     */
    private static final DateTimeFormatter RANGE_FORMAT = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")
        .withZone(java.time.ZoneId.systemDefault());

    private final AuthManager authManager;
    private final ConfigStore configStore;
    private final SyncStatsStore statsStore;
    private final SyncListener listener;
    private final ThumbnailService thumbnailService;
    /**
     * Shared by the listing thread and the workers; each checks it before submitting, downloading
     * or polling, so a pause takes effect at the next check rather than mid-transfer.
     */
    private final PauseController pauseController = new PauseController();
    /**
     * Blocks a second start or retry while one is active; set only after the executors exist and
     * cleared in the listing task's finally block.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Read by every loop here; once true, loops exit, failures are no longer queued for retry and
     * errors from the interrupted listing thread are not logged.
     */
    private final AtomicBoolean stopRequested = new AtomicBoolean(false);
    /**
     * Handlers look up their entry by current thread name, so a thread without an entry simply
     * skips its status updates.
     */
    private final Map<String, WorkerStatus> workerStatusMap = new ConcurrentHashMap<>();
    /**
     * Serializes every read-modify-write of stats counters done by concurrent workers; without it,
     * increments could be lost.
     */
    private final Object statsLock = new Object();

    /**
     * Executors and stats below are replaced on each start or retry; getThreadPoolStats reads
     * downloadExecutor without locking.
     */
    private ExecutorService listingExecutor;
    private ThreadPoolExecutor downloadExecutor;
    private ExecutorService thumbnailExecutor;
    private SyncStats stats;
    private AppConfig activeConfig;
    private SyncIndexStore indexStore;
    /**
     * Cached client, rebuilt by ensurePickerClient only when the account changes.
     */
    private PickerApiClient pickerApiClient;
    private String pickerAccountEmail;

    /** Fichier en échec, conservé pour nouvelle tentative. */
    public record FailedItem(PickedMediaItem item, String filename, String error) {}

    /**
     * Copy-on-write because workers append concurrently while the listing thread iterates it in
     * reportFailures.
     */
    private final java.util.List<FailedItem> failedItems = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Total attempts per file, so at most three waits between them.
     */
    private static final int MAX_ATTEMPTS = 4;
    /**
     * Wait after attempt n is BACKOFF_MS[n-1]: 2 s, 5 s, then 10 s; the index is clamped, so extra
     * attempts would reuse the last value.
     */
    private static final long[] BACKOFF_MS = {2000L, 5000L, 10000L};

    /**
     * Returns a copy, so callers can iterate while workers keep adding.
     */
    public java.util.List<FailedItem> getFailedItems() {
        return new java.util.ArrayList<>(failedItems);
    }

    public SyncCoordinator(AuthManager authManager, ConfigStore configStore, SyncStatsStore statsStore,
                           SyncListener listener, ThumbnailService thumbnailService) {
        // Fails fast so later callbacks and saves never hit a null collaborator.
        this.authManager = Objects.requireNonNull(authManager, "authManager");
        this.configStore = Objects.requireNonNull(configStore, "configStore");
        this.statsStore = Objects.requireNonNull(statsStore, "statsStore");
        this.listener = Objects.requireNonNull(listener, "listener");
        this.thumbnailService = Objects.requireNonNull(thumbnailService, "thumbnailService");
    }

    public boolean isRunning() {
        return running.get();
    }

    public boolean isPaused() {
        return pauseController.isPaused();
    }

    /**
     * Replaces any saved session with a new one and clears the page token, so listing will begin
     * at the first page. A blank account throws, but API errors are reported through the listener
     * instead. Refused while running because runSyncLoop reads the session id from the same
     * config.
     */
    public void createPickerSession(AppConfig config, String accountEmail) {
        if (accountEmail == null || accountEmail.isBlank()) {
            throw new IllegalStateException("Compte Google manquant");
        }
        if (running.get()) {
            listener.onSessionStatus("Impossible de créer une session pendant une synchronisation.");
            return;
        }
        try {
            ensurePickerClient(accountEmail);
            PickingSession session = pickerApiClient.createSession(MAX_ITEM_COUNT);
            config.setLastSessionId(session.getId());
            // A token from an older session would not match the new one.
            config.setLastPageToken(null);
            config.setLastAccountEmail(accountEmail);
            configStore.save(config);
            listener.onPickerUri(session.getPickerUri());
            listener.onSessionStatus("Session créée. Sélectionnez vos photos/albums dans le Picker.");
        } catch (IOException | InterruptedException | RuntimeException ex) {
            listener.onSessionStatus("Erreur création session");
            listener.onLog("Erreur création session: " + ex.getMessage());
        }
    }

    /**
     * Checks that the saved session still exists and is not expired, then republishes its Picker
     * URI and status. Any failure, including the expiry thrown below, purges the saved id and
     * token.
     */
    public void restoreSession(AppConfig config, String accountEmail) {
        String sessionId = config.getLastSessionId();
        if (sessionId == null || sessionId.isBlank()) {
            listener.onSessionStatus("Aucune session. Cliquez 'Nouvelle sélection'.");
            return;
        }
        // No account: returns silently and leaves the saved session untouched.
        if (accountEmail == null || accountEmail.isBlank()) {
            return;
        }

        try {
            ensurePickerClient(accountEmail);
            PickingSession session = pickerApiClient.getSession(sessionId);
            String pickerUri = session.getPickerUri();
            if (pickerUri != null && !pickerUri.isBlank()) {
                listener.onPickerUri(pickerUri);
            }
            String expiryInfo = "";
            String expireTime = session.getExpireTime();
            if (expireTime != null && !expireTime.isBlank()) {
                try {
                    Instant expiry = Instant.parse(expireTime);
                    // Throws on purpose so an expired session follows the same purge path as a
                    // missing one.
                    if (expiry.isBefore(Instant.now())) {
                        throw new IOException("session expirée le "
                            + RANGE_FORMAT.format(expiry));
                    }
                    expiryInfo = " Expire: " + RANGE_FORMAT.format(expiry) + ".";
                } catch (DateTimeParseException ignored) {
                    // ignore parse issues
                }
            }
            if (session.isMediaItemsSet()) {
                listener.onSessionStatus("Session restaurée, sélection déjà validée: cliquez 'Démarrer'." + expiryInfo);
            } else {
                listener.onSessionStatus("Session restaurée, sélection non validée: cliquez 'Ouvrir'." + expiryInfo);
            }
            listener.onLog("Session Picker restaurée: " + sessionId);
        } catch (Exception ex) {
            listener.onLog("Session précédente indisponible (" + ex.getMessage() + "), purge.");
            clearSession(config);
            listener.onPickerUri("");
            listener.onSessionStatus("Session précédente expirée. Cliquez 'Nouvelle sélection'.");
        }
    }

    /**
     * No-op if already running. It seeds the new stats with the oldest and newest item times from
     * the last saved stats, so the covered range spans earlier runs too. The sync then runs on the
     * listing thread and this method returns at once.
     */
    public void start(AppConfig config, String accountEmail) {
        if (running.get()) {
            return;
        }
        if (config.getDownloadDir() == null) {
            throw new IllegalStateException("Le dossier de sauvegarde est obligatoire");
        }
        if (accountEmail == null || accountEmail.isBlank()) {
            throw new IllegalStateException("Compte Google manquant");
        }
        // A saved session belonging to another account (compared case-insensitively) is dropped;
        // lastAccountEmail is updated only when runSyncLoop creates a session.
        if (config.getLastAccountEmail() != null
            && !config.getLastAccountEmail().equalsIgnoreCase(accountEmail)) {
            config.setLastSessionId(null);
            config.setLastPageToken(null);
        }
        this.activeConfig = config;
        stopRequested.set(false);
        pauseController.resume();
        stats = new SyncStats();
        stats.setStartedAt(Instant.now());
        stats.setLastUpdatedAt(Instant.now());
        stats.setAccountEmail(accountEmail);
        stats.setListingComplete(false);
        SyncStats previous = statsStore.read();
        stats.recordItemTime(previous.getOldestItemTime());
        stats.recordItemTime(previous.getNewestItemTime());

        // The index file lives in the same directory as the config file.
        Path indexPath = configStore.getConfigPath().getParent().resolve("sync-index.txt");
        indexStore = new SyncIndexStore(indexPath);
        // A new start forgets earlier failures, so they can no longer be retried.
        failedItems.clear();
        // Done before any worker exists, so no .part file removed here can be one being written.
        cleanupPartialFiles(config.getDownloadDir());

        // The cast holds because newFixedThreadPool returns a ThreadPoolExecutor;
        // getThreadPoolStats needs its counters.
        downloadExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(
            config.getThreadCount(), new WorkerThreadFactory("sync-worker", workerStatusMap));
        // Half as many thumbnail threads, at least one: 4 download threads give 2, 1 gives 1.
        thumbnailExecutor = Executors.newFixedThreadPool(
            Math.max(1, config.getThreadCount() / 2),
            new WorkerThreadFactory("thumb-worker", workerStatusMap));
        listingExecutor = Executors.newSingleThreadExecutor();

        // Set only after all executors are built, so pause and stop find them ready.
        running.set(true);
        listener.onStateChanged("running");
        listener.onLog("Démarrage de la synchronisation...");

        listingExecutor.submit(() -> runSyncLoop(config, accountEmail));
    }

    /** Relance les téléchargements qui ont échoué à la session précédente. */
    public void retryFailed(AppConfig config, String accountEmail) {
        // Nothing to do while a run is active or when no failure is stored.
        if (running.get() || failedItems.isEmpty()) {
            return;
        }
        if (config.getDownloadDir() == null || accountEmail == null || accountEmail.isBlank()) {
            throw new IllegalStateException("Dossier de sauvegarde et compte Google requis");
        }
        // Snapshot taken before clearing; items that fail again are re-added by handleDownload.
        java.util.List<PickedMediaItem> toRetry = failedItems.stream().map(FailedItem::item).toList();
        failedItems.clear();
        this.activeConfig = config;
        stopRequested.set(false);
        pauseController.resume();
        stats = new SyncStats();
        stats.setStartedAt(Instant.now());
        stats.setLastUpdatedAt(Instant.now());
        stats.setAccountEmail(accountEmail);
        // Marked complete up front because this run lists nothing.
        stats.setListingComplete(true);
        indexStore = new SyncIndexStore(configStore.getConfigPath().getParent().resolve("sync-index.txt"));
        downloadExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(
            config.getThreadCount(), new WorkerThreadFactory("sync-worker", workerStatusMap));
        thumbnailExecutor = Executors.newFixedThreadPool(
            Math.max(1, config.getThreadCount() / 2),
            new WorkerThreadFactory("thumb-worker", workerStatusMap));
        listingExecutor = Executors.newSingleThreadExecutor();
        running.set(true);
        listener.onStateChanged("running");
        listener.onLog("Nouvelle tentative pour " + toRetry.size() + " échec(s)...");
        listener.onSessionStatus("Nouvelle tentative : " + toRetry.size() + " fichier(s)");

        listingExecutor.submit(() -> {
            try {
                ensurePickerClient(accountEmail);
                // Totals count only the retried items, e.g. 3 failures give totalDiscovered 3.
                incrementTotal(toRetry.size());
                downloadItems(toRetry, config.getDownloadDir());
                reportFailures();
            } catch (Exception e) {
                // A stop interrupts this thread; that is not an error.
                if (!stopRequested.get()) {
                    listener.onLog("Erreur: " + e.getMessage());
                }
            } finally {
                stats.setLastUpdatedAt(Instant.now());
                listener.onStatsUpdated(stats);
                // Thumbnails are drained before shutdownExecutors, so queued ones can finish
                // instead of waiting out its timeout.
                drainThumbnails();
                // After a stop the status line is left to whatever the stop path set.
                if (!stopRequested.get()) {
                    listener.onSessionStatus(failedItems.isEmpty()
                        ? "Tous les échecs ont été récupérés"
                        : failedItems.size() + " échec(s) restant(s)");
                }
                shutdownExecutors();
                running.set(false);
                listener.onStateChanged("stopped");
            }
        });
    }

    /**
     * Logs each stored failure, then a hint to retry; silent when the list is empty.
     */
    private void reportFailures() {
        if (failedItems.isEmpty()) {
            return;
        }
        listener.onLog("=== " + failedItems.size() + " échec(s) après " + MAX_ATTEMPTS + " tentatives ===");
        for (FailedItem f : failedItems) {
            listener.onLog("  - " + f.filename() + " : " + f.error());
        }
        listener.onLog("Cliquez « Réessayer les échecs » (liens valides ~1 h), sinon refaites une sélection.");
    }

    /** Supprime les fichiers .part laissés par une exécution précédente interrompue. */
    private void cleanupPartialFiles(Path downloadRoot) {
        if (downloadRoot == null || !Files.isDirectory(downloadRoot)) {
            return;
        }
        int removed = 0;
        try (java.util.stream.Stream<Path> walk = Files.walk(downloadRoot)) {
            // The cast lets the stream be iterated with a for-each while the try-with-resources
            // closes it.
            for (Path p : (Iterable<Path>) walk::iterator) {
                if (Files.isRegularFile(p) && p.getFileName().toString().endsWith(".part")) {
                    try {
                        Files.deleteIfExists(p);
                        removed++;
                    } catch (IOException ignored) {
                        // ignore
                    }
                }
            }
        } catch (IOException ignored) {
            // ignore
        }
        if (removed > 0) {
            listener.onLog(removed + " fichier(s) .part incomplet(s) supprimé(s)");
        }
    }

    /** Télécharge avec nouvelles tentatives et délai croissant sur erreurs transitoires. */
    private void downloadWithRetry(PickedMediaItem item, Path temp, String filename)
        throws IOException, InterruptedException {
        IOException last = null;
        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            if (stopRequested.get()) {
                throw new IOException("Arrêt demandé");
            }
            pauseController.awaitIfPaused();
            try {
                pickerApiClient.downloadMediaTo(item, temp);
                return;
            } catch (PickerApiClient.HttpStatusException e) {
                last = e;
                if (!e.isRetryable()) {
                    throw e; // erreur non réessayable : abandon immédiat
                }
            } catch (IOException e) {
                last = e;
            }
            Files.deleteIfExists(temp);
            if (attempt < MAX_ATTEMPTS) {
                long wait = BACKOFF_MS[Math.min(attempt - 1, BACKOFF_MS.length - 1)];
                listener.onLog("Tentative " + attempt + "/" + MAX_ATTEMPTS + " échouée pour "
                    + filename + " (" + last.getMessage() + "), nouvel essai dans " + wait / 1000 + " s");
                // An interruption here propagates as InterruptedException, which handleDownload
                // records as a failure.
                Thread.sleep(wait);
            }
        }
        // last is set whenever the loop ran at least once; the fallback only matters if
        // MAX_ATTEMPTS were below 1.
        throw last != null ? last : new IOException("Échec inconnu");
    }

    /**
     * Ignored when idle; transfers already in progress continue, and threads block at their next
     * awaitIfPaused check.
     */
    public void pause() {
        if (!running.get()) {
            return;
        }
        pauseController.pause();
        listener.onStateChanged("paused");
        listener.onLog("Synchronisation en pause");
    }

    public void resume() {
        if (!running.get()) {
            return;
        }
        pauseController.resume();
        listener.onStateChanged("running");
        listener.onLog("Reprise de la synchronisation");
    }

    /**
     * Resumes first so paused threads wake up and see the flag. Shutdown runs on a daemon thread
     * because it can wait up to 10 s per pool and would otherwise block the caller.
     */
    public void stop() {
        if (!running.get()) {
            return;
        }
        stopRequested.set(true);
        pauseController.resume();
        listener.onLog("Arrêt demandé...");
        Thread stopper = new Thread(this::shutdownExecutors, "sync-stopper");
        stopper.setDaemon(true);
        stopper.start();
    }

    /**
     * Copy of the current entries, so callers are unaffected by later changes.
     */
    public List<WorkerStatus> getWorkerSnapshot() {
        return new ArrayList<>(workerStatusMap.values());
    }

    /**
     * Zeros before the first start; after a run, the finished pool's figures.
     */
    public ThreadPoolStats getThreadPoolStats() {
        ThreadPoolExecutor executor = downloadExecutor;
        if (executor == null) {
            return new ThreadPoolStats(0, 0, 0, 0);
        }
        return new ThreadPoolStats(
            executor.getPoolSize(),
            executor.getActiveCount(),
            executor.getQueue().size(),
            executor.getCompletedTaskCount()
        );
    }

    /**
     * One loop pass per block. It ensures a session exists, waits for the selection, downloads
     * every page, then ends the session. With chaining on, it opens the next session and repeats;
     * it stops after one block, after an empty block, or on a stop. The finally block always
     * persists stats and tears the run down.
     */
    private void runSyncLoop(AppConfig config, String accountEmail) {
        // Starts from the saved page token, so an interrupted session resumes mid-listing.
        String token = config.getLastPageToken();
        int block = 0;
        try {
            Files.createDirectories(config.getDownloadDir());
            ensurePickerClient(accountEmail);

            while (!stopRequested.get()) {
                block++;
                stats.setBlockCount(block);
                String sessionId = config.getLastSessionId();

                // No usable session: create one and publish its Picker URI; the token is reset
                // because it belonged to no current session.
                if (sessionId == null || sessionId.isBlank()) {
                    PickingSession session = pickerApiClient.createSession(MAX_ITEM_COUNT);
                    sessionId = session.getId();
                    config.setLastSessionId(sessionId);
                    config.setLastPageToken(null);
                    config.setLastAccountEmail(accountEmail);
                    configStore.save(config);
                    listener.onPickerUri(session.getPickerUri());
                    token = null;
                }
                stats.setSessionId(sessionId);
                // Persists progress before the possibly long wait for the user's selection.
                statsStore.write(stats, token);

                // false only after a stop.
                if (!waitForSelection(sessionId)) {
                    break;
                }

                long beforeCount = stats.getTotalDiscovered();
                // false means a stop cut the session short; session id and token stay saved for
                // resuming.
                boolean completed = downloadSession(config, sessionId, token);
                if (!completed) {
                    break;
                }
                // Items listed in this block, e.g. 200 before and 350 after give 150.
                long blockCount = stats.getTotalDiscovered() - beforeCount;
                token = null;
                // The finished session is forgotten locally and deleted remotely; a failed delete
                // is only logged.
                clearSession(config);
                tryDeleteSession(sessionId);

                if (!config.isChainSessions()) {
                    listener.onLog("Synchronisation terminée");
                    listener.onSessionStatus("Synchronisation terminée");
                    return;
                }
                // A block that listed nothing ends chaining, so no further sessions are opened.
                if (blockCount == 0) {
                    // Sélection vide : l'enchaînement des blocs s'arrête.
                    listener.onLog("Sélection vide: fin de l'enchaînement");
                    listener.onSessionStatus("Sélection vide. Synchronisation terminée.");
                    return;
                }
                listener.onLog("Bloc " + block + " terminé (" + blockCount
                    + " éléments). Création du bloc " + (block + 1) + "...");
                // The next session is saved before the loop comes back to waitForSelection with
                // token already null.
                PickingSession next = pickerApiClient.createSession(MAX_ITEM_COUNT);
                config.setLastSessionId(next.getId());
                config.setLastPageToken(null);
                config.setLastAccountEmail(accountEmail);
                configStore.save(config);
                listener.onPickerUri(next.getPickerUri());
                listener.onNextBlockReady(next.getPickerUri(), block + 1, coveredRange());
            }
        } catch (Exception ex) {
            // A stop interrupts this thread; that is not an error.
            if (!stopRequested.get()) {
                listener.onLog("Erreur: " + ex.getMessage());
            }
        } finally {
            stats.setListingComplete(true);
            stats.setLastUpdatedAt(Instant.now());
            listener.onStatsUpdated(stats);
            // After a full completion the config token is null; after a stop it is the last fully
            // handled page's token.
            statsStore.write(stats, config.getLastPageToken());
            reportFailures();
            drainThumbnails();
            if (!stopRequested.get()) {
                listener.onSessionStatus("Synchronisation terminée (vignettes générées)");
            }
            shutdownExecutors();
            running.set(false);
            listener.onStateChanged("stopped");
        }
    }

    /**
     * Lists and downloads the session's pages from initialToken. After each page it saves the next
     * token to config and stats, unless a stop arrived during that page. Returns true when a page
     * is empty or has no next token, and false on a stop.
     */
    private boolean downloadSession(AppConfig config, String sessionId, String initialToken)
        throws IOException, InterruptedException {
        String token = initialToken;
        stats.setListingComplete(false);
        while (!stopRequested.get()) {
            pauseController.awaitIfPaused();
            PickedMediaPage page = pickerApiClient.listMediaItems(sessionId, token, PAGE_SIZE);
            // An empty or missing page ends the session successfully, whatever the token.
            if (page == null || page.getMediaItems() == null || page.getMediaItems().isEmpty()) {
                listener.onLog("Aucun autre media à synchroniser");
                stats.setListingComplete(true);
                stats.setLastUpdatedAt(Instant.now());
                listener.onStatsUpdated(stats);
                return true;
            }

            List<PickedMediaItem> items = page.getMediaItems();
            listener.onLog("Page items=" + items.size() + ", nextPageToken=" + page.getNextPageToken());
            // Logs at most the first 20 items of a page, e.g. 100 items log 20 lines.
            int previewCount = Math.min(items.size(), 20);
            for (int i = 0; i < previewCount; i++) {
                PickedMediaItem item = items.get(i);
                String filename = item.getMediaFile() == null ? null : item.getMediaFile().getFilename();
                listener.onLog("Item[" + i + "] id=" + item.getId() + " file=" + filename);
            }
            incrementTotal(items.size());
            // Blocks until every item of this page has finished or been skipped.
            downloadItems(items, config.getDownloadDir());
            stats.setLastUpdatedAt(Instant.now());
            // A stop may have cut this page off: its token is not saved, so the session is kept
            // and this page is listed again at the next start.
            if (stopRequested.get()) {
                return false;
            }

            token = page.getNextPageToken();
            config.setLastPageToken(token);
            configStore.save(config);
            statsStore.write(stats, token);

            if (token == null || token.isBlank()) {
                stats.setListingComplete(true);
                stats.setLastUpdatedAt(Instant.now());
                listener.onStatsUpdated(stats);
                return true;
            }
        }
        // Reached only when stopRequested ends the loop.
        return false;
    }

    /**
     * The latch holds one count per item. Items skipped after a stop count down at once, and each
     * submitted task counts down in finally, so await returns once every submitted task ends.
     * Example: 100 items with a stop after 30 submissions counts the other 70 down directly and
     * waits for the 30 tasks.
     */
    private void downloadItems(List<PickedMediaItem> items, Path downloadRoot) throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(items.size());
        for (PickedMediaItem item : items) {
            if (stopRequested.get()) {
                latch.countDown();
                continue;
            }
            pauseController.awaitIfPaused();
            downloadExecutor.submit(() -> {
                try {
                    // Checked again because the task may have sat in the queue while a pause
                    // began.
                    pauseController.awaitIfPaused();
                    handleDownload(item, downloadRoot);
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag cleared when the exception was thrown.
                    Thread.currentThread().interrupt();
                } finally {
                    latch.countDown();
                }
            });
        }
        latch.await();
    }

    /**
     * null until stats holds both an oldest and a newest item time.
     */
    private String coveredRange() {
        Instant oldest = stats.getOldestItemTime();
        Instant newest = stats.getNewestItemTime();
        if (oldest == null || newest == null) {
            return null;
        }
        return RANGE_FORMAT.format(oldest) + " -> " + RANGE_FORMAT.format(newest);
    }

    /**
     * Polls the session until the user confirms a selection, republishing the Picker URI each
     * time. Sleeps the interval the server suggests, or 2 s. Returns false only after a stop.
     */
    private boolean waitForSelection(String sessionId) throws IOException, InterruptedException {
        listener.onSessionStatus("En attente de la sélection dans le Picker...");
        while (!stopRequested.get()) {
            pauseController.awaitIfPaused();
            PickingSession session = pickerApiClient.getSession(sessionId);
            if (session.getPickerUri() != null && !session.getPickerUri().isBlank()) {
                listener.onPickerUri(session.getPickerUri());
            }
            if (session.isMediaItemsSet()) {
                listener.onSessionStatus("Sélection confirmée. Téléchargement en cours...");
                return true;
            }
            String pollInterval = "2s";
            if (session.getPollingConfig() != null && session.getPollingConfig().getPollInterval() != null) {
                pollInterval = session.getPollingConfig().getPollInterval();
            }
            // "5s" gives 5000 ms; an unreadable value falls back to 2000.
            long sleepMs = parseDurationMillis(pollInterval, 2000);
            Thread.sleep(sleepMs);
        }
        return false;
    }

    /**
     * Order per item: index check by id, then file-exists check, then download to .part, move into
     * place, index, stats and thumbnail. An IOException or interruption counts the item as failed
     * and queues it for retry unless a stop is in progress.
     */
    private void handleDownload(PickedMediaItem item, Path downloadRoot) {
        String filename = resolveFilename(item);
        filename = SyncSupport.sanitizeFilename(filename, item.getId());
        Path targetDir = resolveDateDirectory(item, downloadRoot);
        Path target = SyncSupport.resolveTarget(targetDir, filename);
        String mimeType = item.getMediaFile() == null ? null : item.getMediaFile().getMimeType();
        WorkerStatus status = workerStatusMap.get(Thread.currentThread().getName());
        if (status != null) {
            status.setState("download");
            status.setCurrentItem(filename);
        }
        try {
            // An indexed id is skipped without touching disk, so a file later deleted from disk is
            // not fetched again while its id stays indexed.
            if (item.getId() != null && indexStore.contains(item.getId())) {
                incrementSkipped();
                listener.onLog("Skip (déjà indexé): " + item.getId() + " -> " + filename);
                return;
            }
            Files.createDirectories(targetDir);
            // An existing file at the target path is counted as skipped and its id indexed, so
            // later runs skip it at the index check.
            if (Files.exists(target)) {
                if (item.getId() != null) {
                    indexStore.add(item.getId());
                }
                incrementSkipped();
                listener.onLog("Skip (déjà présent): " + target);
                return;
            }
            // Writing under a .part name keeps an interrupted transfer from ever appearing under
            // the final name, and cleanupPartialFiles removes such leftovers at the next start.
            Path temp = targetDir.resolve(target.getFileName() + ".part");
            downloadWithRetry(item, temp, filename);
            // REPLACE_EXISTING lets the move succeed even if a file appeared at target during the
            // download.
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            if (item.getId() != null) {
                indexStore.add(item.getId());
            }
            try {
                // Adds a second index entry derived from the file's content; failing to compute it
                // does not fail the download.
                indexStore.add(SyncSupport.hashId(SyncSupport.partialHash(target)));
            } catch (IOException ignored) {
                // empreinte secondaire best-effort
            }
            incrementDownloaded();
            try {
                long size = Files.size(target);
                synchronized (statsLock) {
                    stats.setBytesDownloaded(stats.getBytesDownloaded() + size);
                    // Only MIME types starting with video/ count as videos; a null MIME type
                    // counts as a photo.
                    if (mimeType != null && mimeType.startsWith("video/")) {
                        stats.setVideosDownloaded(stats.getVideosDownloaded() + 1);
                    } else {
                        stats.setPhotosDownloaded(stats.getPhotosDownloaded() + 1);
                    }
                    stats.setTotalFilesDownloaded(stats.getTotalFilesDownloaded() + 1);
                    // Widens the covered time range; a null time from resolveItemTime is passed as
                    // is.
                    stats.recordItemTime(resolveItemTime(item));
                    stats.setLastUpdatedAt(Instant.now());
                    listener.onStatsUpdated(stats);
                }
            } catch (IOException ignored) {
                // ignore size errors
            }
            try {
                long size = Files.size(target);
                // Videos under 1024 bytes get a warning instead of the normal download line.
                if (mimeType != null && mimeType.startsWith("video/") && size < 1024) {
                    listener.onLog("Avertissement: vidéo très petite (" + size + " octets): " + target);
                } else {
                    listener.onLog("Téléchargé: " + target.getFileName() + " (" + size + " octets"
                        + (mimeType != null ? ", " + mimeType : "") + ")");
                }
            } catch (IOException ignored) {
                // ignore size errors
            }
            // Queued only after a successful download.
            submitThumbnailTask(item, target, downloadRoot, mimeType);
        } catch (IOException | InterruptedException ex) {
            incrementFailed();
            // Failures during a stop are counted but not queued, so the retry list holds only real
            // failures.
            if (!stopRequested.get()) {
                failedItems.add(new FailedItem(item, filename, ex.getMessage()));
            }
            listener.onLog("Échec téléchargement " + filename + ": " + ex.getMessage());
            // Restores the interrupt flag so the pool thread still sees it.
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        } finally {
            if (status != null) {
                status.setState("idle");
                status.setCurrentItem("");
            }
        }
    }

    /**
     * Queues thumbnail creation for one downloaded file; does nothing when no thumbnail pool
     * exists. A file counts as video by its MIME type or by MediaTypeUtil's check of the file.
     */
    private void submitThumbnailTask(PickedMediaItem item, Path target, Path downloadRoot, String mimeType) {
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
                boolean isVideo = (mimeType != null && mimeType.startsWith("video/"))
                    || MediaTypeUtil.isVideoFile(target);
                Path thumbDir = thumbnailService.resolveThumbDirForItem(item, downloadRoot);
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
     * Uses the media file's name when it is non-blank, otherwise the item id.
     */
    private String resolveFilename(PickedMediaItem item) {
        if (item.getMediaFile() != null && item.getMediaFile().getFilename() != null
            && !item.getMediaFile().getFilename().isBlank()) {
            return item.getMediaFile().getFilename();
        }
        return item.getId();
    }

    /**
     * Takes createTime, or the file metadata's creationTime only when createTime is null, and
     * parses it as an ISO offset date-time such as one ending in Z or +02:00. Any missing or
     * unparsable value gives null.
     */
    static Instant resolveItemTime(PickedMediaItem item) {
        String value = item.getCreateTime();
        if (value == null && item.getMediaFile() != null && item.getMediaFile().getMediaFileMetadata() != null) {
            value = item.getMediaFile().getMediaFileMetadata().getCreationTime();
        }
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return OffsetDateTime.parse(value, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant();
        } catch (Exception ex) {
            return null;
        }
    }

    private Path resolveDateDirectory(PickedMediaItem item, Path downloadRoot) {
        return SyncSupport.dateDirectory(resolveItemTime(item), downloadRoot);
    }

    /**
     * The listener is called while the lock is held, so stats callbacks never overlap, and a slow
     * listener slows every worker.
     */
    private void incrementTotal(int delta) {
        synchronized (statsLock) {
            stats.setTotalDiscovered(stats.getTotalDiscovered() + delta);
            stats.setLastUpdatedAt(Instant.now());
            listener.onStatsUpdated(stats);
        }
    }

    private void incrementDownloaded() {
        synchronized (statsLock) {
            stats.setDownloaded(stats.getDownloaded() + 1);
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

    /**
     * shutdown stops new thumbnail tasks, then it waits in 1 s steps, showing queued plus active
     * tasks each second. A stop ends the wait early; the count shows only when the pool is a
     * ThreadPoolExecutor.
     */
    private void drainThumbnails() {
        if (thumbnailExecutor == null) {
            return;
        }
        thumbnailExecutor.shutdown();
        try {
            while (!stopRequested.get()) {
                boolean terminated = thumbnailExecutor.awaitTermination(1, TimeUnit.SECONDS);
                if (terminated) {
                    break;
                }
                int pending = -1;
                if (thumbnailExecutor instanceof ThreadPoolExecutor tpe) {
                    pending = tpe.getQueue().size() + tpe.getActiveCount();
                }
                listener.onSessionStatus("Synchronisation : vignettes restantes"
                    + (pending >= 0 ? " : " + pending : "") + "…");
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The listing pool is shut down with shutdownNow, which interrupts its thread and so ends
     * waits such as the latch await or poll sleep. The download and thumbnail pools get an orderly
     * shutdown with up to 10 s each. Both the stopper thread and the listing task's finally block
     * call this, and repeated shutdown calls are harmless.
     */
    private void shutdownExecutors() {
        if (listingExecutor != null) {
            listingExecutor.shutdownNow();
        }
        if (downloadExecutor != null) {
            downloadExecutor.shutdown();
            try {
                downloadExecutor.awaitTermination(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        if (thumbnailExecutor != null) {
            thumbnailExecutor.shutdown();
            try {
                thumbnailExecutor.awaitTermination(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Rebuilds the client when none exists or the account differs, compared case-insensitively.
     * The token supplier wraps IOException in IllegalStateException because it cannot throw
     * checked exceptions.
     */
    private void ensurePickerClient(String accountEmail) {
        if (pickerApiClient == null || pickerAccountEmail == null
            || !pickerAccountEmail.equalsIgnoreCase(accountEmail)) {
            pickerAccountEmail = accountEmail;
            pickerApiClient = new PickerApiClient(() -> {
                try {
                    return authManager.getAccessToken(accountEmail);
                } catch (IOException ex) {
                    throw new IllegalStateException(ex.getMessage(), ex);
                }
            });
        }
    }

    /**
     * Keeps lastAccountEmail, so the account check in start still applies.
     */
    private void clearSession(AppConfig config) {
        config.setLastSessionId(null);
        config.setLastPageToken(null);
        configStore.save(config);
    }

    /**
     * Failure to delete a finished session is logged but does not stop the sync.
     */
    private void tryDeleteSession(String sessionId) {
        try {
            pickerApiClient.deleteSession(sessionId);
        } catch (Exception ex) {
            listener.onLog("Impossible de supprimer la session: " + ex.getMessage());
        }
    }

    /**
     * "ms" must be tested before "s", since it also ends in s. "250ms" gives 250, "1.5s" gives
     * 1500, "3" gives 3; blank or unparsable text gives the fallback.
     */
    private long parseDurationMillis(String duration, long fallbackMillis) {
        if (duration == null || duration.isBlank()) {
            return fallbackMillis;
        }
        String trimmed = duration.trim();
        try {
            if (trimmed.endsWith("ms")) {
                return Long.parseLong(trimmed.substring(0, trimmed.length() - 2));
            }
            if (trimmed.endsWith("s")) {
                double seconds = Double.parseDouble(trimmed.substring(0, trimmed.length() - 1));
                return (long) (seconds * 1000);
            }
            return Long.parseLong(trimmed);
        } catch (NumberFormatException ex) {
            return fallbackMillis;
        }
    }
}
