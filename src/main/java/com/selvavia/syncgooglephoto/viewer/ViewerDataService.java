/*
 * Builds the viewer's item list by walking a download tree and turning each media file into a
 * ViewerItem. It keeps regular files whose extension marks them as media, unless SyncSupport flags
 * them as work paths. The year comes from the first folder below the root and the timestamp from
 * the file's modification time. The thumbnail is a .jpg named after the file, inside the folder
 * ThumbnailService picks for it.
 */
package com.selvavia.syncgooglephoto.viewer;

import com.selvavia.syncgooglephoto.sync.SyncSupport;
import com.selvavia.syncgooglephoto.sync.ThumbnailService;
import com.selvavia.syncgooglephoto.util.MediaTypeUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class ViewerDataService {

    public List<ViewerItem> loadItems(Path downloadRoot) throws IOException {
        if (downloadRoot == null || !Files.exists(downloadRoot)) {
            return List.of();
        }

        List<ViewerItem> items = new ArrayList<>();
        Path thumbRoot = downloadRoot.resolve("vignettes");

        // Files.walk must be closed to release directory handles, hence try-with-resources; an
        // IOException while walking propagates out, whereas a failure on a single file only drops
        // that file.
        try (Stream<Path> stream = Files.walk(downloadRoot)) {
            stream.filter(Files::isRegularFile)
                    .filter(MediaTypeUtil::isMediaFile)
                    .filter(path -> !SyncSupport.isWorkPath(downloadRoot, path))
                    .forEach(original -> {
                        ViewerItem item = resolveItem(downloadRoot, thumbRoot, original);
                        if (item != null) {
                            items.add(item);
                        }
                    });
        }

        return items;
    }

    private ViewerItem resolveItem(Path downloadRoot, Path thumbRoot, Path original) {
        try {
            Path rel = downloadRoot.relativize(original);
            // Paths fewer than two levels deep, such as root/a.jpg, get "unknown", which parseYear
            // maps to 0; root/2021/07/a.jpg gives year 2021.
            String yearStr = rel.getNameCount() >= 2 ? rel.getName(0).toString() : "unknown";
            String monthStr = rel.getNameCount() >= 2 ? rel.getName(1).toString() : "unknown";
            int year = parseYear(yearStr);

            Path thumbDir = ThumbnailService.thumbDirFor(original, downloadRoot);
            Path thumb = thumbDir.resolve(baseName(original.getFileName().toString()) + ".jpg");

            FileTime fileTime = Files.getLastModifiedTime(original);
            Instant timestamp = fileTime != null ? fileTime.toInstant() : Instant.EPOCH;

            boolean video = MediaTypeUtil.isVideoFile(original);
            // No thumbnail path when the thumbnail has not been generated yet
            Path thumbPath = Files.exists(thumb) ? thumb : null;

            return new ViewerItem(thumbPath, original, year, timestamp, video);
        } catch (IOException e) {
            return null;
        }
    }

    private int parseYear(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Only the last extension is stripped, and a leading dot (idx 0) keeps the name whole:
     * "a.b.mp4" becomes "a.b", while ".hidden" stays as it is.
     */
    private String baseName(String filename) {
        int idx = filename.lastIndexOf('.');
        if (idx > 0) {
            return filename.substring(0, idx);
        }
        return filename;
    }
}
