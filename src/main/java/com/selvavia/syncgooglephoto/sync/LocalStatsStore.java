/*
 * Keeps local backup statistics in one JSON file: scanAndSave walks a folder, counts its files
 * into a fresh LocalStats, stamps it and overwrites the file, and read loads the last saved
 * result. read never throws; a missing or unreadable file just yields zeroed stats.
 */
package com.selvavia.syncgooglephoto.sync;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selvavia.syncgooglephoto.util.MediaTypeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.stream.Stream;

public class LocalStatsStore
{
    private final Path statsPath;
    private final ObjectMapper objectMapper = new ObjectMapper();

    public LocalStatsStore(Path statsPath)
    {
        this.statsPath = statsPath;
    }

    public LocalStats read()
    {
        if (!Files.exists(statsPath))
        {
            return new LocalStats();
        }
        try (InputStream input = Files.newInputStream(statsPath))
        {
            LocalStats stats = objectMapper.readValue(input, LocalStats.class);
            // Jackson returns null when the document is the JSON literal null, which also becomes
            // empty stats.
            return stats == null ? new LocalStats() : stats;
        }
        catch (IOException ignored)
        {
            return new LocalStats();
        }
    }

    public LocalStats scanAndSave(Path root) throws IOException
    {
        LocalStats stats = new LocalStats();
        // A null or missing root gives zeroed stats with no updatedAt and leaves the saved file
        // untouched.
        if (root == null || !Files.exists(root))
        {
            return stats;
        }

        try (Stream<Path> stream = Files.walk(root))
        {
            stream.filter(Files::isRegularFile).forEach(path ->
            {
                if (SyncSupport.isWorkPath(root, path)) {
                    return;
                }
                try
                {
                    if (path.getFileName().toString().endsWith(".part")) {
                        return; // téléchargement partiel, pas un vrai fichier
                    }
                    // The size is read before any counter changes, so a file whose size cannot be
                    // read is left out entirely rather than counted without bytes.
                    long size = Files.size(path);
                    stats.setTotalFiles(stats.getTotalFiles() + 1);
                    stats.setTotalBytes(stats.getTotalBytes() + size);

                    // Photo is tested first, so a file matched by both checks counts as a photo
                    // only.
                    if (MediaTypeUtil.isPhotoFile(path))
                    {
                        stats.setPhotoCount(stats.getPhotoCount() + 1);
                        stats.setPhotoBytes(stats.getPhotoBytes() + size);
                    }
                    else if (MediaTypeUtil.isVideoFile(path))
                    {
                        stats.setVideoCount(stats.getVideoCount() + 1);
                        stats.setVideoBytes(stats.getVideoBytes() + size);
                    }
                }
                catch (IOException ignored)
                {
                    // Ignorer le fichier si impossible à lire.
                }
            });
        }

        stats.setUpdatedAt(Instant.now().toString());
        // newOutputStream truncates the existing file, so each scan replaces the previous result
        // instead of adding to it.
        write(stats);
        return stats;
    }

    private void write(LocalStats stats) throws IOException
    {
        Files.createDirectories(statsPath.getParent());
        try (OutputStream output = Files.newOutputStream(statsPath))
        {
            objectMapper.writerWithDefaultPrettyPrinter().writeValue(output, stats);
        }
    }
}
