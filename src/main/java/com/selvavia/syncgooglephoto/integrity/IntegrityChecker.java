/*
 * Walks a synced library tree read-only and reports suspect files as Issue records. check first
 * lists every regular file outside SyncSupport work paths, then flags .part files, skips non-media
 * files, and runs inspect on each non-empty media file. inspect reads the head and tail bytes to
 * find the real format, a missing end marker and a wrong extension. The last step looks for the
 * matching thumbnail under ThumbnailService.thumbDirFor. All findings, along with the count and
 * byte total of media files examined, are returned in one Result.
 */
package com.selvavia.syncgooglephoto.integrity;

import com.selvavia.syncgooglephoto.sync.SyncSupport;
import com.selvavia.syncgooglephoto.sync.ThumbnailService;
import com.selvavia.syncgooglephoto.util.MediaTypeUtil;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

/**
 * Vérifie la santé de la bibliothèque synchronisée :
 * fichiers tronqués, vides ou mal nommés, fichiers .part abandonnés,
 * vignettes manquantes. Ne modifie rien.
 */
public final class IntegrityChecker
{
    /**
     * TRUNCATED is recorded for any problem inspect returns, including a missing header or an
     * unreadable file, not only a cut-off end.
     */
    public enum Kind { TRUNCATED, PART, EMPTY, NO_THUMBNAIL, MISMATCH }

    public record Issue(Kind kind, Path path, long size, String detail) {}

    /**
     * filesChecked and bytes count only media files; .part files appear in issues but are added to
     * neither total.
     */
    public record Result(long filesChecked, long bytes, List<Issue> issues)
    {
        public long count(Kind kind)
        {
            return issues.stream().filter(i -> i.kind() == kind).count();
        }
    }

    private static final byte[] JPEG_SOI = {(byte) 0xFF, (byte) 0xD8};
    private static final byte[] PNG_SIG = {(byte) 0x89, 0x50, 0x4E, 0x47};

    public Result check(Path root, BiConsumer<Long, Long> progress) throws IOException
    {
        // The full list is built before checking so the total is known for progress reports.
        List<Path> files = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(root))
        {
            walk.filter(Files::isRegularFile)
                    .filter(p -> !SyncSupport.isWorkPath(root, p))
                    .forEach(files::add);
        }

        List<Issue> issues = new ArrayList<>();
        long checked = 0;
        long bytes = 0;
        long done = 0;
        long total = files.size();

        for (Path file : files)
        {
            done++;
            // With 450 files, progress is reported at 200, 400 and 450; with no files it is never
            // called.
            if (progress != null && (done % 200 == 0 || done == total))
                progress.accept(done, total);

            String name = file.getFileName().toString();
            long size;
            // A file whose size cannot be read, such as one deleted since the walk, is skipped
            // without an issue.
            try { size = Files.size(file); }
            catch (IOException e) { continue; }

            // Tested before the media filter, so every .part file is reported whatever its inner
            // extension, compared case-insensitively.
            if (name.toLowerCase(Locale.ROOT).endsWith(".part"))
            {
                issues.add(new Issue(Kind.PART, file, size, "téléchargement interrompu"));
                continue;
            }
            if (!MediaTypeUtil.isMediaFile(file))
                continue;

            checked++;
            bytes += size;

            // Empty files stop here and are never inspected, so they get no thumbnail check.
            if (size == 0)
            {
                issues.add(new Issue(Kind.EMPTY, file, 0, "fichier vide"));
                continue;
            }

            Inspection ins = inspect(file, size, MediaTypeUtil.extensionOf(name));
            if (ins.problem() != null)
            {
                issues.add(new Issue(Kind.TRUNCATED, file, size, ins.problem()));
                continue;
            }
            // A mismatch does not end the iteration, so a misnamed file still gets its thumbnail
            // check.
            if (ins.expectedExtension() != null)
                issues.add(new Issue(Kind.MISMATCH, file, size,
                        ins.format() + " nommé ." + MediaTypeUtil.extensionOf(name)));

            // For "IMG_1.HEIC" the expected thumbnail is "IMG_1.jpg" in that file's thumbnail
            // directory.
            Path thumb = ThumbnailService.thumbDirFor(file, root).resolve(baseName(name) + ".jpg");
            if (!Files.exists(thumb))
                issues.add(new Issue(Kind.NO_THUMBNAIL, file, size, "vignette absente"));
        }

        return new Result(checked, bytes, issues);
    }

    /**
     * Format réel du fichier (d'après les octets) avec le problème détecté,
     * s'il y en a un, et l'extension attendue pour ce format.
     */
    public record Inspection(String format, String problem, String expectedExtension) {}

    /**
     * Inspecte la tête et la queue du fichier pour déterminer son format réel,
     * détecter une troncature et vérifier l'extension. Un fichier illisible est
     * signalé comme problème plutôt que de lever une exception.
     */
    static Inspection inspect(Path file, long size, String ext)
    {
      try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "r"))
      {
        // Up to 12 bytes are read: signature in bytes 0-3, ISO box type in 4-7, brand in 8-11. A
        // read of fewer than 4 bytes, or -1 for an empty file, returns "too short".
        byte[] head = new byte[12];
        int n = raf.read(head);
        if (n < 4)
            return new Inspection("?", "trop court", null);

        boolean jpeg = head[0] == JPEG_SOI[0] && head[1] == JPEG_SOI[1];
        boolean png = head[0] == PNG_SIG[0] && head[1] == PNG_SIG[1]
                && head[2] == PNG_SIG[2] && head[3] == PNG_SIG[3];
        // The box type is read only when at least 8 bytes came in; otherwise atom stays empty and
        // matches none of the listed names.
        String atom = n >= 8 ? new String(head, 4, 4, StandardCharsets.US_ASCII) : "";
        boolean isobmff = Set.of("ftyp", "wide", "mdat", "moov", "free", "skip").contains(atom);
        boolean gif = head[0] == 'G' && head[1] == 'I' && head[2] == 'F';
        boolean riff = head[0] == 'R' && head[1] == 'I' && head[2] == 'F' && head[3] == 'F';

        if (jpeg)
        {
            // A cheap 64-byte tail scan runs first; only if the marker is not there is the last 8
            // MiB searched.
            boolean hasEoi = endsWith(raf, size, new byte[]{(byte) 0xFF, (byte) 0xD9}, 64)
                    || endsWith(raf, size, new byte[]{(byte) 0xFF, (byte) 0xD9}, 8 * 1024 * 1024);
            if (!hasEoi)
                return new Inspection("JPEG", "fin de fichier JPEG absente (tronqué)", null);
            // A JPEG saved as "photo.png" passes the tail check but gets expected extension "jpg",
            // which check reports as "JPEG nommé .png".
            boolean okExt = ext.equals("jpg") || ext.equals("jpeg");
            return new Inspection("JPEG", null, okExt ? null : "jpg");
        }
        if (png)
        {
            if (!endsWith(raf, size, "IEND".getBytes(), 16))
                return new Inspection("PNG", "fin de fichier PNG absente (tronqué)", null);
            return new Inspection("PNG", null, ext.equals("png") ? null : "png");
        }
        if (isobmff)
        {
            // Brand éventuel, lu seulement après un atome ftyp
            String brand = atom.equals("ftyp") && n >= 12
                    ? new String(head, 8, 4, StandardCharsets.US_ASCII).trim().toLowerCase(Locale.ROOT)
                    : "";
            // The brand decides HEIC versus MP4; a box type other than ftyp leaves brand empty, so
            // the file is treated as MP4.
            boolean heif = brand.startsWith("heic") || brand.startsWith("heix")
                    || brand.startsWith("mif1") || brand.startsWith("heif");
            // The size limit is applied only after detection, so the label in the message reflects
            // the brand.
            if (size < 64)
                return new Inspection(heif ? "HEIC" : "MP4", "fichier trop court", null);
            if (heif)
            {
                boolean okExt = ext.equals("heic") || ext.equals("heif");
                return new Inspection("HEIC", null, okExt ? null : "heic");
            }
            boolean okExt = MediaTypeUtil.isVideoFile(file);
            // Any extension MediaTypeUtil treats as video, or "mov", is accepted; a non-HEIF ISO
            // file named ".jpg" gets expected extension "mp4".
            return new Inspection("MP4", null, okExt ? null : (ext.equals("mov") ? null : "mp4"));
        }
        if (gif || riff)
        {
            // GIF and RIFF files are accepted with no tail or extension check.
            return new Inspection(gif ? "GIF" : "RIFF", null, null);
        }
        // Format inconnu de la tête : si l'extension prétend autre chose, c'est incohérent
        String expected = switch (ext)
        {
            case "jpg", "jpeg" -> "JPEG";
            case "png" -> "PNG";
            case "mp4", "mov", "m4v", "heic", "heif", "3gp" -> "MP4/QuickTime";
            default -> null;
        };
        if (expected != null)
            return new Inspection("?", "en-tête " + expected + " absent", null);
        return new Inspection("?", null, null);
      }
      catch (IOException e)
      {
        // Fichier disparu ou illisible : signalé comme problème.
        return new Inspection("?", "illisible : " + e.getMessage(), null);
      }
    }

    private static boolean endsWith(RandomAccessFile raf, long size, byte[] marker, int window)
            throws IOException
    {
        // Reads the last min(window, size) bytes and scans backwards for the marker; with size 40
        // and window 64 the whole file is searched.
        int len = (int) Math.min(window, size);
        byte[] tail = new byte[len];
        raf.seek(size - len);
        raf.readFully(tail);
        outer:
        for (int i = len - marker.length; i >= 0; i--)
        {
            for (int j = 0; j < marker.length; j++)
                if (tail[i + j] != marker[j]) continue outer;
            return true;
        }
        return false;
    }

    private static String baseName(String name)
    {
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that starts with its only dot, such as ".nomedia", whole rather
        // than returning an empty string.
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
