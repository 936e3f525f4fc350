/*
 * Wraps one media file, found either as an entry of an open zip archive or as a plain file on
 * disk, so callers can read its bytes and name it without caring which. ofZip sets the zip and
 * entry and leaves the path null, ofFile does the reverse, and open and describe branch on whether
 * the zip is present. The taken time and its source start from what the scanner resolved and can
 * later be filled in through the package-private setter.
 */
package com.selvavia.syncgooglephoto.takeout;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Abstracts a media file living inside a takeout zip or inside an already
 * extracted directory. The date resolution is mutable so the scanner can enrich
 * it afterwards (embedded exif).
 */
public final class TakeoutEntry {

    /**
     * Records which step produced the taken time; the constructor forces NONE whenever the time is
     * null, whatever source was passed in.
     */
    public enum DateSource { SIDECAR, FILENAME, EXIF, NONE }

    /**
     * Set only by ofZip, together with zipEntry; both stay null for entries built by ofFile, where
     * only file is set.
     */
    private final ZipFile zip;
    private final ZipEntry zipEntry;
    private final Path file;
    private final String filename;
    private final String album;
    private final long size;
    /**
     * Mutable, unlike the other fields, so a date read from the file content can be filled in
     * after scanning.
     */
    private Instant takenTime;
    private DateSource dateSource;
    private final boolean edited;

    private TakeoutEntry(ZipFile zip, ZipEntry zipEntry, Path file, String filename, String album, long size, Instant takenTime, DateSource dateSource, boolean edited) {
        this.zip = zip;
        this.zipEntry = zipEntry;
        this.file = file;
        this.filename = filename;
        this.album = album;
        this.size = size;
        this.takenTime = takenTime;
        // Keeps the source consistent with the time: a null time passed with FILENAME, for
        // instance, is stored as NONE.
        this.dateSource = takenTime != null ? dateSource : DateSource.NONE;
        this.edited = edited;
    }

    public static TakeoutEntry ofZip(ZipFile zip, ZipEntry entry, String filename, String album, Instant takenTime, DateSource source, boolean edited) {
        // Size comes from the zip directory, where ZipEntry reports -1 when the uncompressed size
        // is unknown.
        return new TakeoutEntry(zip, entry, null, filename, album, entry.getSize(), takenTime, source, edited);
    }

    public static TakeoutEntry ofFile(Path file, String album, Instant takenTime, DateSource source, boolean edited) throws IOException {
        // Reads the size from disk right away, so a missing or unreadable file fails here with an
        // IOException rather than later in open.
        return new TakeoutEntry(null, null, file, file.getFileName().toString(), album, Files.size(file), takenTime, source, edited);
    }

    public InputStream open() throws IOException {
        return zip != null ? zip.getInputStream(zipEntry) : Files.newInputStream(file);
    }

    public String describe() {
        // Gives for example "archive.zip!Takeout/Album/IMG_1.jpg" for zip entries, using "!"
        // between archive and entry, or the plain path otherwise.
        return zip != null ? zip.getName() + "!" + zipEntry.getName() : file.toString();
    }

    public String getFilename() { return filename; }

    public String getAlbum() { return album; }

    public long getSize() { return size; }

    public Instant getTakenTime() { return takenTime; }

    public DateSource getDateSource() { return dateSource; }

    /**
     * A null time is ignored, so an earlier date and its source are never cleared; a non-null time
     * replaces both.
     */
    void setTakenTime(Instant time, DateSource source) {
        if (time != null) {
            this.takenTime = time;
            this.dateSource = source;
        }
    }

    public boolean isEdited() { return edited; }
}
