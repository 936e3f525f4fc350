/*
 * Saves and reloads the counters and timestamps of the last sync run as an XML properties file,
 * along with the page token used to resume. write turns each non-null value into a string
 * property, and read parses those properties back into a new SyncStats. Both methods are
 * synchronized on the store, so one write and one read never overlap. Errors never reach the
 * caller: read falls back to fresh stats, and write prints a message.
 */
package com.selvavia.syncgooglephoto.sync;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Properties;

/**
 * Persists the stats of the last run, with its resume page token, as an XML properties file.
 * Missing values are left out of the file; neither method throws.
 */
public class SyncStatsStore
{
    private final Path statsPath;

    public SyncStatsStore(Path statsPath)
    {
        this.statsPath = statsPath;
    }

    /** Stats of the last run, or fresh stats when the file is missing or unreadable. */
    public synchronized SyncStats read()
    {
        // Returned as it is when no file exists yet, for example on the first run.
        SyncStats stats = new SyncStats();
        if (!Files.exists(statsPath))
        {
            return stats;
        }
        try (InputStream input = Files.newInputStream(statsPath))
        {
            Properties p = new Properties();
            // Any parse error below, such as a non-numeric count or a bad instant, reaches the
            // catch and discards every value read so far.
            p.loadFromXML(input);
            stats.setStartedAt(instant(p, "startedAt"));
            stats.setLastUpdatedAt(instant(p, "lastUpdatedAt"));
            stats.setTotalDiscovered(number(p, "totalDiscovered"));
            stats.setDownloaded(number(p, "downloaded"));
            stats.setSkipped(number(p, "skipped"));
            stats.setFailed(number(p, "failed"));
            // A missing key gives null, which parseBoolean turns into false.
            stats.setListingComplete(Boolean.parseBoolean(p.getProperty("listingComplete")));
            stats.setBytesDownloaded(number(p, "bytesDownloaded"));
            stats.setPhotosDownloaded(number(p, "photosDownloaded"));
            stats.setVideosDownloaded(number(p, "videosDownloaded"));
            stats.setTotalFilesDownloaded(number(p, "totalFilesDownloaded"));
            stats.setAccountEmail(p.getProperty("accountEmail"));
            stats.setSessionId(p.getProperty("sessionId"));
            // Stored as a long in the file and narrowed to int here.
            stats.setBlockCount((int) number(p, "blockCount"));
            // The two times go back through recordItemTime rather than a direct setter; a missing
            // key passes null.
            stats.recordItemTime(instant(p, "oldestItemTime"));
            stats.recordItemTime(instant(p, "newestItemTime"));
            return stats;
        }
        catch (Exception e)
        {
            // A new instance, so no partly filled stats are returned.
            return new SyncStats();
        }
    }

    /** Writes the stats and the page token (null when none), creating the folder if needed. */
    public synchronized void write(SyncStats stats, String pageToken)
    {
        Properties p = new Properties();
        put(p, "startedAt", stats.getStartedAt());
        put(p, "lastUpdatedAt", stats.getLastUpdatedAt());
        put(p, "totalDiscovered", stats.getTotalDiscovered());
        put(p, "downloaded", stats.getDownloaded());
        put(p, "skipped", stats.getSkipped());
        put(p, "failed", stats.getFailed());
        // Boxed to Boolean by put, so it is always written, whether true or false.
        put(p, "listingComplete", stats.isListingComplete());
        put(p, "bytesDownloaded", stats.getBytesDownloaded());
        put(p, "photosDownloaded", stats.getPhotosDownloaded());
        put(p, "videosDownloaded", stats.getVideosDownloaded());
        put(p, "totalFilesDownloaded", stats.getTotalFilesDownloaded());
        put(p, "accountEmail", stats.getAccountEmail());
        put(p, "sessionId", stats.getSessionId());
        put(p, "blockCount", stats.getBlockCount());
        put(p, "oldestItemTime", stats.getOldestItemTime());
        put(p, "newestItemTime", stats.getNewestItemTime());
        // Left out of the file when null, like every other null value.
        put(p, "pageToken", pageToken);
        try
        {
            // Creates the folder on the first save.
            Files.createDirectories(statsPath.getParent());
            // newOutputStream replaces the previous file's contents.
            try (OutputStream output = Files.newOutputStream(statsPath))
            {
                p.storeToXML(output, "SyncGooglePhoto stats");
            }
        }
        catch (Exception e)
        {
            // Failures are printed and not thrown, so a run keeps going even when its stats cannot
            // be saved.
            System.err.println("Stats non enregistrées (" + statsPath + "): " + e.getMessage());
        }
    }

    private static void put(Properties p, String key, Object value)
    {
        if (value != null)
        {
            // Strings are written as toString gives them: Instant gives ISO-8601 text, which
            // Instant.parse in read accepts.
            p.setProperty(key, value.toString());
        }
    }

    private static Instant instant(Properties p, String key)
    {
        String value = p.getProperty(key);
        // Throws DateTimeParseException on malformed text, which read's catch turns into fresh
        // stats.
        return value == null ? null : Instant.parse(value);
    }

    private static long number(Properties p, String key)
    {
        // A missing key reads as 0, so a file written without a counter still loads.
        return Long.parseLong(p.getProperty(key, "0"));
    }
}
