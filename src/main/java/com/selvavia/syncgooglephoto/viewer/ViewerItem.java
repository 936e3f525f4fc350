/*
 * Immutable value holding what the viewer needs for each media file: thumbnail and original paths,
 * the year taken from its folder, its modification time and a video flag.
 */
package com.selvavia.syncgooglephoto.viewer;

import java.nio.file.Path;
import java.time.Instant;

public class ViewerItem {
    /**
     * Null when no thumbnail file existed at load time, so callers must handle a missing
     * thumbnail.
     */
    private final Path thumbnailPath;
    private final Path originalPath;
    /**
     * 0 when the first folder under the root is not a number.
     */
    private final int year;
    private final Instant timestamp;
    private final boolean video;

    public ViewerItem(Path thumbnailPath,
                      Path originalPath,
                      int year,
                      Instant timestamp,
                      boolean video) {
        this.thumbnailPath = thumbnailPath;
        this.originalPath = originalPath;
        this.year = year;
        this.timestamp = timestamp;
        this.video = video;
    }

    public Path getThumbnailPath() {
        return thumbnailPath;
    }

    public Path getOriginalPath() {
        return originalPath;
    }

    public int getYear() {
        return year;
    }

    public Instant getTimestamp() {
        return timestamp;
    }

    public boolean isVideo() {
        return video;
    }
}
