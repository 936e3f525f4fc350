/*
 * Builds small JPEGs through TestLibrary and raw video files of set sizes, then checks how
 * NearDuplicateFinder groups them and how NearDuplicateResolver acts on a group. The finder
 * returns groups, each with an ordered file list and a keep index, and that group and index are
 * passed straight to resolve. The second test shows resolve moving the other copy to _doublons,
 * putting the kept content at the dated path and deleting thumbnails.
 */
package com.selvavia.syncgooglephoto.dedupe;

import static com.selvavia.syncgooglephoto.ui.TestLibrary.jpeg;
import static com.selvavia.syncgooglephoto.ui.TestLibrary.thumb;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The grouping and keeping rules of job 11 (near-duplicates). */
class NearDuplicateRulesTest {

    @TempDir
    Path root;

    /**
     * Returns the file names of a group in the group's own order.
     */
    static List<String> names(NearDuplicateFinder.Group g) {
        return g.files().stream().map(c -> c.path().getFileName().toString()).toList();
    }

    @Test
    void groupsByNameFormatMonthAndVideoSize() throws Exception {
        jpeg(root, "2015/09/a.jpg", 80, 60, 1);
        jpeg(root, "2015/09/a (1).jpg", 40, 30, 2);        // copy suffix, same format, fewer pixels
        jpeg(root, "2015/09/a - Copie.JPG", 80, 60, 0);    // same pixels, fewer bytes
        jpeg(root, "2015/09/b.jpg", 80, 60, 1);
        jpeg(root, "2015/09/b (1).jpg", 60, 80, 1);        // portrait: another format
        jpeg(root, "2015/09/c.jpg", 80, 60, 1);
        jpeg(root, "2015/10/c.jpg", 80, 60, 1);            // another month
        jpeg(root, "2015/09/d.jpg", 80, 60, 1);
        jpeg(root, "unknown/d.jpg", 80, 60, 0);            // undated, more than 3× smaller
        Files.write(root.resolve("2015/09/v.mp4"), new byte[100]);
        Files.write(root.resolve("2015/09/v (1).mp4"), new byte[140]);
        Files.write(root.resolve("2015/09/v - Copy.mp4"), new byte[400]);  // videos 1.5× apart
        thumb(root, root.resolve("2015/09/a.jpg"));        // work paths are not candidates

        // Both other arguments are null. The b, c and d pairs must not form groups, because of
        // orientation, month, and the size of the undated copy respectively.
        List<NearDuplicateFinder.Group> groups = new NearDuplicateFinder().find(root, null, null);
        // Only two groups remain: the copies of a, and the videos.
        assertEquals(2, groups.size());
        // Biggest reclaimable bytes first; the kept file has the most pixels, then the most bytes.
        assertEquals(List.of("a.jpg", "a - Copie.JPG", "a (1).jpg"), names(groups.get(0)));
        // v - Copy.mp4, at 400 bytes, is about 2.9 times v (1).mp4's 140 and stays out; 140
        // against 100 is within 1.5 times.
        assertEquals(List.of("v (1).mp4", "v.mp4"), names(groups.get(1)));
        // The larger video is kept at index 0, the group is not byte-identical, and the smaller
        // file's 100 bytes are reclaimable.
        assertEquals(List.of(0, false, 100L), List.of(groups.get(1).keep(), groups.get(1).identical(),
                groups.get(1).reclaimableBytes()));
    }

    @Test
    void keepingAnUndatedCopyPutsItAtTheDatedPlace() throws Exception {
        // The undated copy has more pixels, so it is the one kept.
        Path dated = jpeg(root, "2015/09/e.jpg", 60, 45, 1);
        Path undated = jpeg(root, "unknown/e.jpg", 80, 60, 2);
        thumb(root, dated);
        thumb(root, undated);
        NearDuplicateFinder.Group group = new NearDuplicateFinder().find(root, null, null).get(0);
        // The kept undated file is listed first. Separators are turned into forward slashes so the
        // check holds on Windows too.
        assertEquals(List.of("unknown/e.jpg", "2015/09/e.jpg"),
                group.files().stream().map(c -> root.relativize(c.path()).toString().replace('\\', '/')).toList());
        // The size and contents are captured before resolve moves the files.
        long bytes = Files.size(dated);
        byte[] keptBytes = Files.readAllBytes(undated);

        NearDuplicateResolver.Result r = new NearDuplicateResolver(root, null).resolve(group, group.keep());
        assertEquals(new NearDuplicateResolver.Result(1, bytes, 1), r);
        // The dated file's old content goes to _doublons under its month path and keeps its size.
        assertEquals(bytes, Files.size(root.resolve("_doublons/2015/09/e.jpg")));
        // The dated path now holds the undated file's bytes, and the undated file is gone.
        assertEquals(List.of(true, false), List.of(java.util.Arrays.equals(keptBytes, Files.readAllBytes(dated)),
                Files.exists(undated)));
        // Both thumbnails are removed.
        assertEquals(List.of(false, false), List.of(Files.exists(root.resolve("vignettes/2015/09/e.jpg")),
                Files.exists(root.resolve("vignettes/unknown/e.jpg"))));
    }
}
