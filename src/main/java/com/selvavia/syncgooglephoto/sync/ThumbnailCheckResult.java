package com.selvavia.syncgooglephoto.sync;

/** Counts of a thumbnail check: media scanned, thumbnails created, already present, failed. */
public class ThumbnailCheckResult
{
    private final int totalMedia;
    private final int thumbnailsCreated;
    private final int thumbnailsSkipped;
    private final int thumbnailsFailed;

    public ThumbnailCheckResult(int totalMedia, int thumbnailsCreated, int thumbnailsSkipped, int thumbnailsFailed)
    {
        this.totalMedia = totalMedia;
        this.thumbnailsCreated = thumbnailsCreated;
        this.thumbnailsSkipped = thumbnailsSkipped;
        this.thumbnailsFailed = thumbnailsFailed;
    }

    public int getTotalMedia()
    {
        return totalMedia;
    }

    public int getThumbnailsCreated()
    {
        return thumbnailsCreated;
    }

    /** Thumbnails already present, left as they were. */
    public int getThumbnailsSkipped()
    {
        return thumbnailsSkipped;
    }

    public int getThumbnailsFailed()
    {
        return thumbnailsFailed;
    }
}
