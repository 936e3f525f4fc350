package com.selvavia.syncgooglephoto.app;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Journal d'exécution sur fichier.
 * <p>
 * Les logs sont écrits dans le sous-dossier {@code logs/} du dossier de données, un fichier par
 * jour - {@code syncgooglephoto-AAAA-MM-JJ.log} - et sont conservés
 * {@value #KEEP_DAYS} jours.
 * <p>
 * Statique et tolérant aux pannes : si le fichier ne peut pas être ouvert ou écrit,
 * le journal se met en sourdine sans jamais faire échouer l'application.
 */
public final class FileLog {

    /**
     * Retention is checked only at init: a file dated 15 days back is deleted, while one dated 14
     * days back is kept.
     */
    private static final int KEEP_DAYS = 14;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ISO_LOCAL_DATE;

    /**
     * Guards every static field below, because messages can arrive from any thread.
     */
    private static final Object LOCK = new Object();

    private static Path directory;
    private static LocalDate currentDay;
    private static BufferedWriter writer;
    /**
     * Once set, every later message is dropped for the rest of the process, and nothing resets it.
     */
    private static boolean failed;

    private FileLog() {
    }

    public static void init(Path dataDir) {
        synchronized (LOCK) {
            directory = dataDir.resolve("logs");
            try {
                Files.createDirectories(directory);
                purgeOld();
            } catch (IOException e) {
                System.err.println("Journal fichier indisponible: " + e.getMessage());
                failed = true;
            }
        }
        // This header goes through write, so it is silently dropped if init has just set failed.
        info("=== Sync Google Photo By SELVAVIA v" + AppInfo.VERSION
            + " | Java " + System.getProperty("java.version")
            + " | " + System.getProperty("os.name")
            + " " + System.getProperty("os.version") + " ===");
    }

    public static Path getDirectory() {
        return directory;
    }

    public static void info(String message) {
        write("INFO ", message);
    }

    public static void error(String message, Throwable error) {
        StringWriter sw = new StringWriter();
        if (error != null) {
            error.printStackTrace(new PrintWriter(sw));
        }
        write("ERROR", message + (error != null ? "\n" + sw : ""));
    }

    private static void write(String level, String message) {
        synchronized (LOCK) {
            // Messages sent before init, or after any I/O failure, are discarded without error.
            if (directory == null || failed) {
                return;
            }
            try {
                rotateIfNeeded();
                writer.write(LocalDateTime.now().format(TIME));
                writer.write(' ');
                writer.write(level);
                writer.write(' ');
                writer.write('[');
                writer.write(Thread.currentThread().getName());
                writer.write("] ");
                writer.write(message == null ? "" : message);
                writer.newLine();
                // Flushed after every message, so lines already written survive an abrupt exit.
                writer.flush();
            } catch (IOException e) {
                System.err.println("Journal fichier: " + e.getMessage());
                failed = true;
            }
        }
    }

    /** Ouvre le fichier du jour, et en bascule un nouveau si la date a changé. */
    private static void rotateIfNeeded() throws IOException {
        LocalDate today = LocalDate.now();
        // The date is only checked when a message is written, so a day with no messages gets no
        // file.
        if (writer != null && today.equals(currentDay)) {
            return;
        }
        if (writer != null) {
            writer.close();
        }
        currentDay = today;
        // This name must keep the shape that purgeOld parses back; otherwise old files are never
        // purged.
        Path file = directory.resolve("syncgooglephoto-" + today.format(DAY) + ".log");
        writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** Supprime les fichiers de log plus anciens que la fenêtre de conservation. */
    private static void purgeOld() throws IOException {
        LocalDate limit = LocalDate.now().minusDays(KEEP_DAYS);
        try (DirectoryStream<Path> files = Files.newDirectoryStream(directory, "syncgooglephoto-*.log")) {
            for (Path file : files) {
                String name = file.getFileName().toString();
                try {
                    LocalDate day = LocalDate.parse(
                        name.substring("syncgooglephoto-".length(), name.length() - ".log".length()), DAY);
                    if (day.isBefore(limit)) {
                        Files.deleteIfExists(file);
                    }
                } catch (Exception ignored) {
                    // Fichier qui ne suit pas notre nommage: on le laisse en place.
                }
            }
        }
    }
}
