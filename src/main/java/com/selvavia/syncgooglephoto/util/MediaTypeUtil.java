/*
 * Classifies paths as photo or video purely by a lowercased file-name extension checked against
 * two fixed sets, without reading file contents.
 */
package com.selvavia.syncgooglephoto.util;

import java.nio.file.Path;
import java.util.Set;

public final class MediaTypeUtil {
    private static final Set<String> PHOTO_EXT = Set.of(
            "jpg","jpeg","png","gif","heic","heif","webp","bmp","tif","tiff"
    );
    private static final Set<String> VIDEO_EXT = Set.of(
            "mp4","mov","avi","mkv","m4v","mpg","mpeg","3gp","wmv","flv"
    );

    private MediaTypeUtil() {}

    public static boolean isPhotoFile(Path path) {
        return path != null && PHOTO_EXT.contains(extensionOf(path.getFileName().toString()));
    }

    public static boolean isVideoFile(Path path) {
        return path != null && VIDEO_EXT.contains(extensionOf(path.getFileName().toString()));
    }

    public static boolean isMediaFile(Path path) {
        return isPhotoFile(path) || isVideoFile(path);
    }

    public static String extensionOf(String filename) {
        int idx = filename.lastIndexOf('.');
        // A name with no dot, or one ending in a dot, yields an empty extension that neither set
        // holds, so "README" and "clip." are not media, while "Photo.JPG" gives "jpg".
        if (idx < 0 || idx == filename.length() - 1) {
            return "";
        }
        return filename.substring(idx + 1).toLowerCase();
    }
}
