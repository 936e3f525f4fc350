/*
 * Collects the running figures of one sync session: start and update instants, counts of
 * discovered, downloaded, skipped and failed items, downloaded bytes and the photo and video
 * split, the account and session ids, the block count and the time span of the media seen. Every
 * field except the time span is replaced whole through its setter; the span only grows through
 * recordItemTime.
 */
package com.selvavia.syncgooglephoto.sync;

import java.time.Instant;

public class SyncStats
{
    private Instant startedAt;
    private Instant lastUpdatedAt;
    /**
     * Counters start at zero and the class itself never increments them; callers compute new
     * values and set them.
     */
    private long totalDiscovered;
    private long downloaded;
    private long skipped;
    private long failed;
    private boolean listingComplete;
    private long bytesDownloaded;
    private long photosDownloaded;
    private long videosDownloaded;
    private long totalFilesDownloaded;
    private String accountEmail;
    private String sessionId;
    /** Nombre de blocs. */
    private int blockCount;
    /**
     * These two have no setters and stay null until recordItemTime receives a non-null instant.
     */
    private Instant oldestItemTime;
    private Instant newestItemTime;

    public Instant getStartedAt()
    {
        return startedAt;
    }

    public void setStartedAt(Instant startedAt)
    {
        this.startedAt = startedAt;
    }

    public Instant getLastUpdatedAt()
    {
        return lastUpdatedAt;
    }

    public void setLastUpdatedAt(Instant lastUpdatedAt)
    {
        this.lastUpdatedAt = lastUpdatedAt;
    }

    public long getTotalDiscovered()
    {
        return totalDiscovered;
    }

    public void setTotalDiscovered(long totalDiscovered)
    {
        this.totalDiscovered = totalDiscovered;
    }

    public long getDownloaded()
    {
        return downloaded;
    }

    public void setDownloaded(long downloaded)
    {
        this.downloaded = downloaded;
    }

    public long getSkipped()
    {
        return skipped;
    }

    public void setSkipped(long skipped)
    {
        this.skipped = skipped;
    }

    public long getFailed()
    {
        return failed;
    }

    public void setFailed(long failed)
    {
        this.failed = failed;
    }

    public boolean isListingComplete()
    {
        return listingComplete;
    }

    public void setListingComplete(boolean listingComplete)
    {
        this.listingComplete = listingComplete;
    }

    public long getBytesDownloaded()
    {
        return bytesDownloaded;
    }

    public void setBytesDownloaded(long bytesDownloaded)
    {
        this.bytesDownloaded = bytesDownloaded;
    }

    public long getPhotosDownloaded()
    {
        return photosDownloaded;
    }

    public void setPhotosDownloaded(long photosDownloaded)
    {
        this.photosDownloaded = photosDownloaded;
    }

    public long getVideosDownloaded()
    {
        return videosDownloaded;
    }

    public void setVideosDownloaded(long videosDownloaded)
    {
        this.videosDownloaded = videosDownloaded;
    }

    public long getTotalFilesDownloaded()
    {
        return totalFilesDownloaded;
    }

    public void setTotalFilesDownloaded(long totalFilesDownloaded)
    {
        this.totalFilesDownloaded = totalFilesDownloaded;
    }

    public String getAccountEmail()
    {
        return accountEmail;
    }

    public void setAccountEmail(String accountEmail)
    {
        this.accountEmail = accountEmail;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    public void setSessionId(String sessionId)
    {
        this.sessionId = sessionId;
    }

    public int getBlockCount()
    {
        return blockCount;
    }

    public void setBlockCount(int blockCount)
    {
        this.blockCount = blockCount;
    }

    public Instant getOldestItemTime()
    {
        return oldestItemTime;
    }

    public Instant getNewestItemTime()
    {
        return newestItemTime;
    }

    /** Élargit la période [plus ancien, plus récent] des médias avec cette date. */
    public void recordItemTime(Instant time)
    {
        // A null time leaves the span unchanged.
        if (time == null)
        {
            return;
        }
        // The first time sets both ends; later ones move only the end they pass. Recording t=5,
        // t=2, t=9 takes the span from [5,5] to [2,5] to [2,9], and a repeated t=5 changes nothing
        // since neither isBefore nor isAfter holds.
        if (oldestItemTime == null || time.isBefore(oldestItemTime))
        {
            oldestItemTime = time;
        }
        if (newestItemTime == null || time.isAfter(newestItemTime))
        {
            newestItemTime = time;
        }
    }
}
