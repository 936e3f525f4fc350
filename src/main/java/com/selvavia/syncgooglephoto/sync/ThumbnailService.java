package com.selvavia.syncgooglephoto.sync;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.selvavia.syncgooglephoto.app.FfmpegSupport;
import com.selvavia.syncgooglephoto.google.PickedMediaItem;
import com.selvavia.syncgooglephoto.util.MediaTypeUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * JPEG thumbnails of the library under root/vignettes, mirroring the originals' folders:
 * root/2023/07/IMG_1.HEIC gets root/vignettes/2023/07/IMG_1.jpg (shared with IMG_1.MOV of the same
 * Live Photo). Photos are decoded with ImageIO and turned upright from their EXIF orientation;
 * videos and HEIC go through FFmpeg when it is available. One instance serves the sync, Takeout
 * and thumbnail pools at once: it keeps no state but the FFmpeg lookup.
 */
public class ThumbnailService {
    private static final String THUMB_DIR = "vignettes";
    /** Longest side of a thumbnail, in pixels; smaller pictures keep their size. */
    private static final int MAX_SIDE = 400;
    private static final long FFMPEG_TIMEOUT_SECONDS = 60;
    /** Photo formats ImageIO cannot decode. */
    private static final Set<String> FFMPEG_PHOTOS = Set.of("heic", "heif");

    private enum Outcome { CREATED, PRESENT, FAILED }

    /** FFmpeg command found by the last lookup, empty when none; null until looked up. */
    private volatile Optional<String> ffmpeg;

    /** Thumbnail folder of an original: its folder under root, mirrored under root/vignettes. */
    public static Path thumbDirFor(Path original, Path root) {
        return root.resolve(THUMB_DIR).resolve(root.relativize(original.getParent()));
    }

    /** Thumbnail folder of the file SyncCoordinator writes for this item. */
    public Path resolveThumbDirForItem(PickedMediaItem item, Path root) {
        Path dateDir = SyncSupport.dateDirectory(SyncCoordinator.resolveItemTime(item), root);
        return root.resolve(THUMB_DIR).resolve(root.relativize(dateDir));
    }

    public Path resolveThumbDirForFile(Path file, Path root) {
        return thumbDirFor(file, root);
    }

    /** Creates root/vignettes if needed and returns it. */
    public Path resolveThumbnailRoot(Path root) throws IOException {
        return Files.createDirectories(root.resolve(THUMB_DIR));
    }

    /** Writes the thumbnail of original in thumbDir unless it exists; failures are logged, never thrown. */
    public void createThumbnailIfMissing(Path original, Path thumbDir, boolean isVideo, Consumer<String> log) {
        create(original, thumbDir, isVideo, false, log);
    }

    /** Creates the missing thumbnails of every medium outside the work folders, on threads workers. */
    public ThumbnailCheckResult verifyAndCreateMissing(Path root, int threads, Consumer<String> log,
                                                       BiConsumer<Integer, Integer> progress)
        throws IOException, InterruptedException {
        List<Path> media = listMedia(root, MediaTypeUtil::isMediaFile);
        AtomicInteger created = new AtomicInteger();
        AtomicInteger present = new AtomicInteger();
        AtomicInteger failed = new AtomicInteger();
        forEach(media, threads, progress, file -> {
            Outcome outcome = create(file, thumbDirFor(file, root), MediaTypeUtil.isVideoFile(file), false, log);
            (outcome == Outcome.CREATED ? created : outcome == Outcome.PRESENT ? present : failed).incrementAndGet();
        });
        return new ThumbnailCheckResult(media.size(), created.get(), present.get(), failed.get());
    }

    /**
     * Rebuilds the thumbnails of the photos whose EXIF orientation is not upright (thumbnails made
     * before orientation was applied lie on their side), and makes sure root/vignettes exists.
     *
     * @return number of thumbnails rebuilt
     */
    public int fixOrientation(Path root, int threads, Consumer<String> log, BiConsumer<Integer, Integer> progress)
        throws IOException, InterruptedException {
        resolveThumbnailRoot(root);
        // FFmpeg thumbnails (HEIC) do not use the EXIF orientation, so they are left alone.
        List<Path> photos = listMedia(root, p -> MediaTypeUtil.isPhotoFile(p) && !viaFfmpeg(p, false));
        AtomicInteger rebuilt = new AtomicInteger();
        forEach(photos, threads, progress, photo -> {
            if (orientation(photo) > 1 && create(photo, thumbDirFor(photo, root), false, true, log) == Outcome.CREATED) {
                rebuilt.incrementAndGet();
            }
        });
        return rebuilt.get();
    }

    /** True when FFmpeg can be run: the application's own copy, else an ffmpeg on the PATH. */
    public boolean isFfmpegAvailable() {
        return ffmpegCommand() != null;
    }

    /** Forgets the FFmpeg lookup, e.g. after FFmpeg was installed. */
    public void resetFfmpegCheck() {
        ffmpeg = null;
    }

    private Outcome create(Path original, Path thumbDir, boolean isVideo, boolean replace, Consumer<String> log) {
        String name = original.getFileName().toString();
        int dot = name.lastIndexOf('.');
        Path thumb = thumbDir.resolve((dot > 0 ? name.substring(0, dot) : name) + ".jpg");
        if (!replace && Files.exists(thumb)) {
            return Outcome.PRESENT;
        }
        Path temp = null;
        try {
            Files.createDirectories(thumbDir);
            // Written to a file of this thread and moved, so concurrent workers (the photo and
            // video of a Live Photo) and readers never see a half-written thumbnail.
            temp = thumb.resolveSibling(".tmp-" + Thread.currentThread().getId() + "-" + thumb.getFileName());
            boolean viaFfmpeg = viaFfmpeg(original, isVideo);
            BufferedImage image = viaFfmpeg ? null : ImageIO.read(original.toFile());
            if (image != null) {
                if (!ImageIO.write(upright(image, orientation(original)), "jpg", temp.toFile())) {
                    throw new IOException("encodeur JPEG indisponible");
                }
            } else {
                // Also reached by a photo ImageIO cannot decode (WebP, HEIC under a .jpg name…).
                String command = ffmpegCommand();
                if (command == null) {
                    log.accept(viaFfmpeg ? "Vignette ignorée (FFmpeg absent) : " + name
                        : "Échec vignette " + name + " : image illisible");
                    return Outcome.FAILED;
                }
                runFfmpeg(command, original, temp);
            }
            Files.move(temp, thumb, StandardCopyOption.REPLACE_EXISTING);
            return Outcome.CREATED;
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            log.accept("Échec vignette " + name + " : " + e.getMessage());
            return Outcome.FAILED;
        } finally {
            if (temp != null) {
                try {
                    Files.deleteIfExists(temp);
                } catch (IOException ignored) {
                    // fichier temporaire laissé dans vignettes
                }
            }
        }
    }

    private static boolean viaFfmpeg(Path file, boolean isVideo) {
        return isVideo || FFMPEG_PHOTOS.contains(MediaTypeUtil.extensionOf(file.getFileName().toString()));
    }

    /** EXIF orientation (1 = upright, also when absent or unreadable). */
    private static int orientation(Path file) {
        try {
            ExifIFD0Directory exif = ImageMetadataReader.readMetadata(file.toFile())
                .getFirstDirectoryOfType(ExifIFD0Directory.class);
            return exif != null && exif.containsTag(ExifIFD0Directory.TAG_ORIENTATION)
                ? exif.getInt(ExifIFD0Directory.TAG_ORIENTATION) : 1;
        } catch (Exception e) {
            return 1;
        }
    }

    /** Scales to at most MAX_SIDE, keeping proportions, and applies the EXIF orientation. */
    private static BufferedImage upright(BufferedImage image, int orientation) {
        double scale = Math.min(1.0, (double) MAX_SIDE / Math.max(image.getWidth(), image.getHeight()));
        int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
        // Halved first while more than twice too large: one bilinear step from a big photo aliases.
        while (image.getWidth() >= 2 * w && image.getHeight() >= 2 * h) {
            int hw = image.getWidth() / 2;
            int hh = image.getHeight() / 2;
            image = draw(image, hw, hh, AffineTransform.getScaleInstance(
                (double) hw / image.getWidth(), (double) hh / image.getHeight()));
        }
        // Maps the scaled w×h picture onto the upright one (w and h swap for 5 to 8).
        AffineTransform t = switch (orientation) {
            case 2 -> new AffineTransform(-1, 0, 0, 1, w, 0);
            case 3 -> new AffineTransform(-1, 0, 0, -1, w, h);
            case 4 -> new AffineTransform(1, 0, 0, -1, 0, h);
            case 5 -> new AffineTransform(0, 1, 1, 0, 0, 0);
            case 6 -> new AffineTransform(0, 1, -1, 0, h, 0);
            case 7 -> new AffineTransform(0, -1, -1, 0, h, w);
            case 8 -> new AffineTransform(0, -1, 1, 0, 0, w);
            default -> new AffineTransform();
        };
        t.scale((double) w / image.getWidth(), (double) h / image.getHeight());
        boolean swap = orientation >= 5 && orientation <= 8;
        return draw(image, swap ? h : w, swap ? w : h, t);
    }

    /** Draws on a white RGB canvas (JPEG has no alpha). */
    private static BufferedImage draw(BufferedImage source, int width, int height, AffineTransform t) {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.drawImage(source, t, null);
        g.dispose();
        return out;
    }

    /** One representative frame (the thumbnail filter, among the first 25), scaled down only, as JPEG. */
    private static void runFfmpeg(String command, Path original, Path out) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command, "-nostdin", "-v", "error", "-y", "-i", original.toString(),
            "-vf", "thumbnail=25,scale=w='min(" + MAX_SIDE + ",iw)':h='min(" + MAX_SIDE + ",ih)':force_original_aspect_ratio=decrease",
            "-frames:v", "1", "-update", "1", out.toString())
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start();
        try {
            if (!process.waitFor(FFMPEG_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                throw new IOException("FFmpeg : délai dépassé");
            }
            if (process.exitValue() != 0 || !Files.isRegularFile(out) || Files.size(out) == 0) {
                throw new IOException("FFmpeg a échoué (code " + process.exitValue() + ")");
            }
        } finally {
            process.destroyForcibly();
        }
    }

    private String ffmpegCommand() {
        Optional<String> found = ffmpeg;
        if (found == null) {
            found = FfmpegSupport.installedLocally().map(Path::toString).or(ThumbnailService::systemFfmpeg);
            ffmpeg = found;
        }
        return found.orElse(null);
    }

    private static Optional<String> systemFfmpeg() {
        try {
            Process process = new ProcessBuilder("ffmpeg", "-version")
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start();
            boolean ok = process.waitFor(10, TimeUnit.SECONDS) && process.exitValue() == 0;
            process.destroyForcibly();
            return ok ? Optional.of("ffmpeg") : Optional.empty();
        } catch (IOException e) {
            return Optional.empty();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Optional.empty();
        }
    }

    /** Capture time as SyncCoordinator files the item: createTime, else the file's creationTime. */
    private static List<Path> listMedia(Path root, Predicate<Path> filter) throws IOException {
        try (Stream<Path> walk = Files.walk(root)) {
            return walk.filter(Files::isRegularFile).filter(filter).filter(p -> !SyncSupport.isWorkPath(root, p)).toList();
        }
    }

    /** Runs task on each file with a pool of threads workers; progress gets (done, total) in order. */
    private static void forEach(List<Path> files, int threads, BiConsumer<Integer, Integer> progress,
                                Consumer<Path> task) throws InterruptedException {
        ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, threads),
            new WorkerThreadFactory("thumb-check", new ConcurrentHashMap<>()));
        AtomicInteger done = new AtomicInteger();
        try {
            for (Path file : files) {
                pool.submit(() -> {
                    try {
                        task.accept(file);
                    } finally {
                        synchronized (done) {
                            progress.accept(done.incrementAndGet(), files.size());
                        }
                    }
                });
            }
            pool.shutdown();
            pool.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
        } finally {
            pool.shutdownNow();
        }
    }
}
