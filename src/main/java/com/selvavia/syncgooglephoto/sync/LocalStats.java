/*
 * Holds the totals of one scan of the local backup: file count and bytes overall, the photo and
 * video share of them, and the time stamp written when the scan ended. It is a plain mutable bean
 * whose getters and setters let Jackson map it to and from JSON; a file that is neither photo nor
 * video adds to the totals only, so photo plus video counts can be below totalFiles.
 */
package com.selvavia.syncgooglephoto.sync;

public class LocalStats
{
    private long totalFiles;
    private long totalBytes;
    private long photoCount;
    private long photoBytes;
    private long videoCount;
    private long videoBytes;
    private String updatedAt;

    public long getTotalFiles()
    {
        return totalFiles;
    }

    public void setTotalFiles(long totalFiles)
    {
        this.totalFiles = totalFiles;
    }

    public long getTotalBytes()
    {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes)
    {
        this.totalBytes = totalBytes;
    }

    public long getPhotoCount()
    {
        return photoCount;
    }

    public void setPhotoCount(long photoCount)
    {
        this.photoCount = photoCount;
    }

    public long getPhotoBytes()
    {
        return photoBytes;
    }

    public void setPhotoBytes(long photoBytes)
    {
        this.photoBytes = photoBytes;
    }

    public long getVideoCount()
    {
        return videoCount;
    }

    public void setVideoCount(long videoCount)
    {
        this.videoCount = videoCount;
    }

    public long getVideoBytes()
    {
        return videoBytes;
    }

    public void setVideoBytes(long videoBytes)
    {
        this.videoBytes = videoBytes;
    }

    public String getUpdatedAt()
    {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt)
    {
        this.updatedAt = updatedAt;
    }
}
