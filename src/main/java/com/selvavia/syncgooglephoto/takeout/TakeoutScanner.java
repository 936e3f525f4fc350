/*
 * Builds a per-directory index of capture times read from Google Takeout JSON sidecars, then walks
 * a zip or an extracted folder to turn each photo or video into a TakeoutEntry. The index must be
 * filled with indexZip or indexDirectory before scanZip or scanDirectory, because the scans look
 * sidecars up by the same directory key the indexing used. For each media file the sidecar time
 * wins and the date embedded in the filename is the fallback. fillDateFromContent can later read
 * EXIF, QuickTime or MP4 metadata for entries that are still undated.
 */
package com.selvavia.syncgooglephoto.takeout;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.mov.QuickTimeDirectory;
import com.drew.metadata.mp4.Mp4Directory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selvavia.syncgooglephoto.util.MediaTypeUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Parses the supplemental metadata (.json sidecars) of a Google Takeout and
 * lists the photo/video entries of a zip (or of an already extracted folder).
 *
 * <p>The sidecars prevail over the filename dates.</p>
 */
public final class TakeoutScanner {

    private static final String SUPPLEMENTAL = "supplemental-metadata";
    /**
     * Captures a trailing counter in parentheses: "IMG_1.jpg(2)" gives group 1 "IMG_1.jpg" and
     * group 2 "2".
     */
    private static final Pattern DUP_SUFFIX = Pattern.compile("^(.*)\\((\\d+)\\)$");
    /**
     * Matches a year starting with 19 or 20, a month and a day, optionally separated by "-", "_"
     * or ".", and not glued to other digits: "IMG_20200624_1530.jpg" yields 2020, 06, 24. The day
     * range ignores month length; LocalDate.of later rejects impossible days.
     */
    private static final Pattern FILENAME_DATE = Pattern.compile("(?<!\\d)((?:19|20)\\d{2})[-_.]?(0[1-9]|1[0-2])[-_.]?(0[1-9]|[12]\\d|3[01])(?!\\d)");

    /** Suffixes of the "edited" copies, in several languages. */
    private static final List<String> EDITED_SUFFIXES = List.of(
            "-edited", "-modifié", "-modifie", "-bearbeitet", "-editado", "-modificato", "-bewerkt");

    /**
     * Compared, case-insensitively, only with the first path component relative to the scan root.
     */
    private static final String THUMBS_DIR = "vignettes";

    /**
     * One mapper is shared by every sidecar this scanner parses.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Lookup tables for one directory; keys are exact, case-sensitive names, and the first sidecar
     * registered under a name keeps it.
     */
    private static final class Sidecars {
        /** Media name (the "title" of the json or the name resulting from the json filename). */
        final Map<String, Instant> byMediaName = new HashMap<>();
        /** Same index without the extension. */
        final Map<String, Instant> byBaseName = new HashMap<>();

        /**
         * Tries three lookups in order: the exact name, then the longest key of at least 20
         * characters that prefixes the media name, then the name with its edited suffix and
         * extension removed. Example: "IMG_1-edited.jpg" misses the first two and is found under
         * the base key "IMG_1".
         */
        Instant find(String mediaName) {
            Instant direct = byMediaName.get(mediaName);
            if (direct != null) {
                return direct;
            }
            // Truncated sidecar names: the longest key (20+ chars) that is a prefix of the media name.
            String best = null;
            // The prefix search scans every key of the directory, and runs only when the exact
            // lookup misses.
            for (String key : byMediaName.keySet()) {
                if (key.length() >= 20 && mediaName.startsWith(key) && (best == null || key.length() > best.length())) {
                    best = key;
                }
            }
            if (best != null) {
                return byMediaName.get(best);
            }
            String base = stripExtension(stripEditedSuffix(mediaName));
            return byBaseName.get(base);
        }
    }

    /**
     * An inner class, so creating one needs a scanner instance, which newIndex supplies. Directory
     * keys are the zip path prefix for archives and the parent Path's toString for folders, so an
     * index must be queried with the same kind of key it was built with.
     */
    public final class SidecarIndex {
        /** Sidecars indexed per directory. */
        private final Map<String, Sidecars> byDir = new HashMap<>();
        /**
         * Counts only sidecars that gave both a timestamp and a media name; unreadable or dateless
         * JSON files are not counted.
         */
        private int jsonCount;

        public int getJsonCount() { return jsonCount; }

        /**
         * Creates the directory's tables on first use, even if the sidecar later yields nothing.
         */
        Sidecars dir(String key) { return byDir.computeIfAbsent(key, k -> new Sidecars()); }

        /**
         * Returns null for directories that held no .json file; the scans then fall back to
         * filename dates.
         */
        Sidecars get(String key) { return byDir.get(key); }
    }

    public SidecarIndex newIndex() { return new SidecarIndex(); }

    /**
     * Reads every .json entry of the archive, whatever its name, and files it under its zip
     * directory. Read and JSON parse errors surface as IOException, are reported through log, and
     * the loop moves on to the next entry.
     */
    public void indexZip(ZipFile zip, SidecarIndex index, Consumer<String> log) {
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (entry.isDirectory()) {
                continue;
            }
            String name = entry.getName();
            String file = fileOf(name);
            // The extension test ignores case, so ".JSON" sidecars are indexed too.
            if (!file.toLowerCase(Locale.ROOT).endsWith(".json")) {
                continue;
            }
            try (InputStream in = zip.getInputStream(entry)) {
                if (register(index.dir(dirOf(name)), file, in)) {
                    index.jsonCount++;
                }
            } catch (IOException e) {
                log.accept("Sidecar illisible: " + name + " (" + e.getMessage() + ")");
            }
        }
    }

    /**
     * Same indexing for an extracted tree, keyed by each file's parent path; errors from walking
     * the tree itself are not caught here.
     */
    public void indexDirectory(Path root, SidecarIndex index, Consumer<String> log) throws IOException {
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path path : (Iterable<Path>) walk::iterator) {
                if (!Files.isRegularFile(path) || !path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json")) {
                    continue;
                }
                try (InputStream in = Files.newInputStream(path)) {
                    if (register(index.dir(path.getParent().toString()), path.getFileName().toString(), in)) {
                        index.jsonCount++;
                    }
                } catch (IOException e) {
                    log.accept("Sidecar illisible: " + path + " (" + e.getMessage() + ")");
                }
            }
        }
    }

    /**
     * Keeps entries whose file name MediaTypeUtil accepts and drops edited copies unless
     * includeEdited is set. The album is the last zip directory component, cleaned by albumOf.
     */
    public List<TakeoutEntry> scanZip(ZipFile zip, boolean includeEdited, SidecarIndex index) {
        List<TakeoutEntry> result = new ArrayList<>();
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (entry.isDirectory()) {
                continue;
            }
            String file = fileOf(entry.getName());
            // Only the file name is passed, so the media check rests on the name alone, not on any
            // file on disk.
            if (!MediaTypeUtil.isMediaFile(Path.of(file))) {
                continue;
            }
            boolean edited = isEdited(file);
            if (edited && !includeEdited) {
                continue;
            }
            String dir = dirOf(entry.getName());
            Sidecars sidecars = index.get(dir);
            Instant taken = sidecars != null ? sidecars.find(file) : null;
            TakeoutEntry.DateSource source = TakeoutEntry.DateSource.SIDECAR;
            // When neither source yields a date, FILENAME is passed with a null time and the
            // TakeoutEntry constructor turns it into NONE.
            if (taken == null) {
                taken = dateFromFilename(file);
                source = TakeoutEntry.DateSource.FILENAME;
            }
            // Entries at the archive root have the empty directory key and therefore an empty
            // album.
            result.add(TakeoutEntry.ofZip(zip, entry, file, albumOf(dir), taken, source, edited));
        }
        return result;
    }

    /**
     * Folder version of scanZip. It skips files inside a top-level "vignettes" folder of root and
     * uses the raw parent folder name as album, without the non-breaking-space cleanup that zip
     * albums get.
     */
    public List<TakeoutEntry> scanDirectory(Path root, boolean includeEdited, SidecarIndex index) throws IOException {
        List<TakeoutEntry> result = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path path : (Iterable<Path>) walk::iterator) {
                if (!Files.isRegularFile(path) || !MediaTypeUtil.isMediaFile(path)) {
                    continue;
                }
                Path rel = root.relativize(path);
                // Requiring more than one name component means a file directly under root that
                // happens to be called "vignettes" is not skipped.
                if (rel.getNameCount() > 1 && THUMBS_DIR.equalsIgnoreCase(rel.getName(0).toString())) {
                    continue; // top-level thumbnails folder is skipped
                }
                String file = path.getFileName().toString();
                boolean edited = isEdited(file);
                if (edited && !includeEdited) {
                    continue;
                }
                Sidecars sidecars = index.get(path.getParent().toString());
                Instant taken = sidecars != null ? sidecars.find(file) : null;
                TakeoutEntry.DateSource source = TakeoutEntry.DateSource.SIDECAR;
                if (taken == null) {
                    taken = dateFromFilename(file);
                    source = TakeoutEntry.DateSource.FILENAME;
                }
                // ofFile reads the file size, so an IOException there propagates out of the whole
                // scan.
                result.add(TakeoutEntry.ofFile(path, path.getParent().getFileName().toString(), taken, source, edited));
            }
        }
        return result;
    }

    /** Last idea before "unknown date": the exif metadata of the file itself. */
    public void fillDateFromContent(TakeoutEntry entry) {
        // Returns at once for entries that already have a date, so sidecar and filename dates are
        // never replaced by content metadata.
        if (entry.getTakenTime() != null) {
            return;
        }
        // Reads the content through a 256 KiB buffer; the stream is opened afresh from the zip or
        // from disk on each call.
        try (InputStream in = new BufferedInputStream(entry.open(), 256 * 1024)) {
            Metadata metadata = ImageMetadataReader.readMetadata(in);
            Date date = null;
            ExifSubIFDDirectory exif = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
            if (exif != null) {
                // EXIF dates carry no zone, so they are read in the JVM default time zone; the
                // original date is tried before the digitized one.
                date = exif.getDateOriginal(TimeZone.getDefault());
                if (date == null) {
                    date = exif.getDateDigitized(TimeZone.getDefault());
                }
            }
            // QuickTime and then MP4 creation times are the fallbacks, which cover videos.
            if (date == null) {
                Directory qt = metadata.getFirstDirectoryOfType(QuickTimeDirectory.class);
                if (qt != null) {
                    date = qt.getDate(256); // creation time tag
                }
            }
            if (date == null) {
                Directory mp4 = metadata.getFirstDirectoryOfType(Mp4Directory.class);
                if (mp4 != null) {
                    date = mp4.getDate(256); // creation time tag
                }
            }
            // Dates not past the threshold are dropped, and the entry stays undated.
            if (date != null && date.getTime() > 315532800000L) { // after 1980
                entry.setTakenTime(date.toInstant(), TakeoutEntry.DateSource.EXIF);
            }
        } catch (Exception e) {
            // no exploitable metadata
        }
    }

    /**
     * Returns true only when a positive timestamp and a media name were found, and photoTakenTime
     * is preferred over creationTime. The time is stored under the name derived from the JSON
     * filename and, if there is one, under the JSON title, each also without its extension.
     * putIfAbsent keeps the first sidecar's time when names collide.
     */
    private boolean register(Sidecars sidecars, String jsonName, InputStream in) throws IOException {
        JsonNode node = objectMapper.readTree(in);
        Instant taken = readTimestamp(node, "photoTakenTime");
        if (taken == null) {
            taken = readTimestamp(node, "creationTime");
        }
        if (taken == null) {
            return false;
        }
        String mediaName = mediaNameFromJson(jsonName);
        if (mediaName == null) {
            return false;
        }
        sidecars.byMediaName.putIfAbsent(mediaName, taken);
        sidecars.byBaseName.putIfAbsent(stripExtension(mediaName), taken);
        JsonNode title = node.get("title");
        if (title != null && title.isTextual() && !title.asText().isBlank()) {
            // The title is indexed as well because it holds the full media name when the JSON
            // filename was truncated.
            sidecars.byMediaName.putIfAbsent(title.asText(), taken);
            sidecars.byBaseName.putIfAbsent(stripExtension(title.asText()), taken);
        }
        return true;
    }

    /**
     * Expects a shape like {"photoTakenTime": {"timestamp": "1592956800"}}, which gives
     * 2020-06-24T00:00:00Z. asText also accepts numeric nodes. Missing nodes, non-numeric text and
     * zero or negative seconds all give null.
     */
    private static Instant readTimestamp(JsonNode node, String field) {
        JsonNode t = node.get(field);
        if (t == null) {
            return null;
        }
        JsonNode ts = t.get("timestamp");
        if (ts == null) {
            return null;
        }
        try {
            long seconds = Long.parseLong(ts.asText().trim());
            return seconds > 0 ? Instant.ofEpochSecond(seconds) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Uses the first date-like match only. An impossible day such as 20210231 makes LocalDate.of
     * throw, which returns null, as do dates before 1990 and dates more than a day in the future.
     * "VID_2019-07-04.mp4" gives 2019-07-04 at noon in the system zone, a mid-day time because
     * only the day is known.
     */
    static Instant dateFromFilename(String filename) {
        Matcher m = FILENAME_DATE.matcher(filename);
        if (!m.find()) {
            return null;
        }
        try {
            LocalDate d = LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
            if (d.isAfter(LocalDate.now().plusDays(1)) || d.getYear() < 1990) {
                return null;
            }
            return LocalDateTime.of(d, LocalTime.NOON).atZone(ZoneId.systemDefault()).toInstant();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Derives the media name from a json sidecar filename. The "supplemental-metadata"
     * suffix may be truncated ("name.ext.supplemental-metadata.json", "name.ext.sup.json",
     * "name.ext.s.json", ...) and a trailing "(n)" counter is moved back before the extension.
     */
    static String mediaNameFromJson(String jsonName) {
        if (!jsonName.toLowerCase(Locale.ROOT).endsWith(".json")) {
            return null;
        }
        // Worked trace: "IMG_1.jpg.supplemental-me(1).json" gives the stem
        // "IMG_1.jpg.supplemental-me" and the counter "(1)". The truncated suffix is then dropped,
        // leaving "IMG_1.jpg", and the counter is reinserted to give "IMG_1(1).jpg".
        String stem = jsonName.substring(0, jsonName.length() - 5);
        String dup = null;
        Matcher m = DUP_SUFFIX.matcher(stem);
        if (m.matches()) {
            stem = m.group(1);
            dup = "(" + m.group(2) + ")";
        }
        int lastDot = stem.lastIndexOf('.');
        if (lastDot > 0) {
            String suffix = stem.substring(lastDot + 1).toLowerCase(Locale.ROOT);
            String before = stem.substring(0, lastDot);
            // The dot check on the remaining part means only a suffix after the media extension is
            // dropped. "clip.s.json" gives "clip.s", and a plain "IMG_1.jpg.json" gives
            // "IMG_1.jpg" because "jpg" is not a prefix of the suffix.
            if (!suffix.isEmpty() && SUPPLEMENTAL.startsWith(suffix) && before.contains(".")) {
                stem = before;
            }
        }
        if (dup != null) {
            int ext = stem.lastIndexOf('.');
            // A name without an extension gets the counter appended at the end.
            stem = ext > 0 ? stem.substring(0, ext) + dup + stem.substring(ext) : stem + dup;
        }
        return stem;
    }

    static boolean isEdited(String filename) {
        // Comparison ignores case and looks only at the name without its extension:
        // "IMG_1-EDITED.JPG" is edited, while "IMG_1-edited(1).jpg" is not, because its base ends
        // with "(1)".
        String base = stripExtension(filename).toLowerCase(Locale.ROOT);
        for (String suffix : EDITED_SUFFIXES) {
            if (base.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    /** "IMG_20200624-edited.jpg" -> "IMG_20200624.jpg", "photo-modifié(1).jpg"-like variants are untouched. */
    static String stripEditedSuffix(String filename) {
        // The remaining name and the extension keep their original casing: "Photo-Edited.JPG"
        // becomes "Photo.JPG".
        String base = stripExtension(filename);
        String ext = filename.substring(base.length());
        String lower = base.toLowerCase(Locale.ROOT);
        for (String suffix : EDITED_SUFFIXES) {
            if (lower.endsWith(suffix)) {
                return base.substring(0, base.length() - suffix.length()) + ext;
            }
        }
        return filename;
    }

    static String stripExtension(String filename) {
        // A dot at index 0 is not treated as an extension, so ".hidden" stays whole, and a name
        // without a dot is returned unchanged.
        int idx = filename.lastIndexOf('.');
        return idx > 0 ? filename.substring(0, idx) : filename;
    }

    private static String dirOf(String zipPath) {
        // Splits on "/", the zip path separator; an entry at the archive root maps to the empty
        // directory key.
        int idx = zipPath.lastIndexOf('/');
        return idx >= 0 ? zipPath.substring(0, idx) : "";
    }

    private static String fileOf(String zipPath) {
        int idx = zipPath.lastIndexOf('/');
        return idx >= 0 ? zipPath.substring(idx + 1) : zipPath;
    }

    private static String albumOf(String dir) {
        String last = fileOf(dir);
        // Non-breaking spaces (\u00A0) become plain spaces.
        return last.replace('\u00A0', ' ').trim();
    }

    /**
     * Lists only the direct children of dir whose names end in ".zip", in any case, without
     * recursing, and sorts them by path so they are processed in a stable order.
     */
    public static List<Path> listZips(Path dir) throws IOException {
        List<Path> zips = new ArrayList<>();
        try (Stream<Path> list = Files.list(dir)) {
            list.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip"))
                    .forEach(zips::add);
        }
        Collections.sort(zips);
        return zips;
    }
}
