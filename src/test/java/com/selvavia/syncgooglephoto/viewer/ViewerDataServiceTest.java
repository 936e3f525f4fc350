/*
 * Builds a library with a video that has a thumbnail, a photo under a year/month folder, a photo
 * outside any year folder, a text file, and photo copies in _doublons and _corrompus. loadItems
 * must return only the three media outside the work folders, each with its year, video flag and
 * thumbnail path. A root that does not exist must give an empty list.
 */
package com.selvavia.syncgooglephoto.viewer;

import static com.selvavia.syncgooglephoto.ui.TestLibrary.jpeg;
import static com.selvavia.syncgooglephoto.ui.TestLibrary.thumb;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The gallery's items (job 10): media outside the work folders, their year and thumbnail. */
class ViewerDataServiceTest {

    @TempDir
    Path root;

    @Test
    void itemsHaveTheirYearVideoFlagAndThumbnail() throws Exception {
        // The uppercase ".MP4" must still be flagged as video; the eight zero bytes are never
        // decoded, since the thumbnail is made separately.
        Path clip = Files.write(Files.createDirectories(root.resolve("2023/07")).resolve("clip.MP4"), new byte[8]);
        thumb(root, clip);
        jpeg(root, "2023/07/IMG_1.jpg", 8, 8, 0);
        // A photo outside a year folder gets year 0 in the expected list.
        jpeg(root, "unknown/IMG_2.jpg", 8, 8, 0);
        // A non-media file that must not appear among the items.
        Files.write(root.resolve("2023/07/notes.txt"), new byte[8]);
        for (String work : List.of("_doublons", "_corrompus")) {
            jpeg(root, work + "/2023/07/IMG_1.jpg", 8, 8, 0);
        }
        // Copied into a new list so it can be sorted by path, which makes the comparison
        // independent of the scan order.
        List<ViewerItem> items = new java.util.ArrayList<>(new ViewerDataService().loadItems(root));
        items.sort(Comparator.comparing(ViewerItem::getOriginalPath));
        assertEquals(List.of("2023/07/IMG_1.jpg 2023 false null", "2023/07/clip.MP4 2023 true vignettes/2023/07/clip.jpg",
                        "unknown/IMG_2.jpg 0 false null"),
                items.stream().map(i -> root.relativize(i.getOriginalPath()) + " " + i.getYear() + " " + i.isVideo() + " "
                        + (i.getThumbnailPath() == null ? null : root.relativize(i.getThumbnailPath()))).toList());
        // A missing root gives an empty list instead of an exception.
        assertEquals(List.of(), new ViewerDataService().loadItems(root.resolve("missing")));
    }
}
