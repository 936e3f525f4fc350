package com.selvavia.syncgooglephoto.sync;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Set;

/**
 * Helpers shared by the sync and the Takeout import: library layout (root/yyyy/MM, root/unknown),
 * safe file names and the partial content hash that recognises a file whichever way it arrived.
 */
public final class SyncSupport {
    /** Folders under the root that hold the program's own files, not library media. */
    private static final Set<String> WORK_DIRS = Set.of("vignettes", "_doublons", "_corrompus");
    private static final String UNKNOWN_DIR = "unknown";
    /** The hash covers the file size and its first 64 KiB. */
    private static final int HASH_HEAD = 64 * 1024;
    /** Marks index keys built from a hash; Picker ids never contain ':'. */
    private static final String HASH_ID_PREFIX = "hash:";

    private SyncSupport() {}

    /** True for a path inside vignettes, _doublons or _corrompus directly under root. */
    public static boolean isWorkPath(Path root, Path p) {
        Path rel = root.relativize(p);
        return rel.getNameCount() > 1
            && WORK_DIRS.contains(rel.getName(0).toString().toLowerCase(Locale.ROOT));
    }

    /**
     * Turns a name into one path segment valid on Windows: separators, reserved and control
     * characters become '_', and surrounding spaces and trailing dots are dropped. fallback is
     * returned when nothing is left (null, blank, "." or "..").
     */
    public static String sanitizeFilename(String name, String fallback) {
        if (name == null) {
            return fallback;
        }
        String cleaned = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").strip().replaceAll("[. ]+$", "");
        return cleaned.isEmpty() ? fallback : cleaned;
    }

    /** root/yyyy/MM in the system time zone, or root/unknown for a null time. */
    public static Path dateDirectory(Instant time, Path root) {
        if (time == null) {
            return root.resolve(UNKNOWN_DIR);
        }
        ZonedDateTime local = time.atZone(ZoneId.systemDefault());
        return root.resolve(String.format("%04d", local.getYear()))
            .resolve(String.format("%02d", local.getMonthValue()));
    }

    /** Target of a sanitized file name in dir; the same name always gives the same path. */
    public static Path resolveTarget(Path dir, String filename) {
        return dir.resolve(filename);
    }

    /** Partial hash of a file: same value as {@link #partialHash(InputStream, long)} on its bytes. */
    public static String partialHash(Path file) throws IOException {
        try (FileChannel channel = FileChannel.open(file)) {
            ByteBuffer head = ByteBuffer.allocate((int) Math.min(HASH_HEAD, channel.size()));
            while (head.hasRemaining() && channel.read(head) >= 0) {
                // reads until the head is full
            }
            return digest(head.array(), head.position(), channel.size());
        }
    }

    /**
     * Partial hash of a stream read sequentially (a zip entry). size is the content length, or 0
     * when unknown, in which case the rest of the stream is read to count it. The stream is left
     * open.
     */
    public static String partialHash(InputStream in, long size) throws IOException {
        byte[] head = in.readNBytes(HASH_HEAD);
        long total = size > 0 ? size : head.length + in.transferTo(OutputStream.nullOutputStream());
        return digest(head, head.length, total);
    }

    /** Index key for a content hash, kept in sync-index.txt beside the Picker item ids. */
    public static String hashId(String hash) {
        return HASH_ID_PREFIX + hash;
    }

    private static String digest(byte[] head, int length, long size) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(ByteBuffer.allocate(Long.BYTES).putLong(size).array());
            sha.update(head, 0, length);
            return HexFormat.of().formatHex(sha.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
