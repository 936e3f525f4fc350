/*
 * Remembers which ids are already handled, in a text file with one id per line mirrored by an
 * in-memory set. The file is read once in the constructor and afterwards only appended to by add;
 * contains and add are synchronized on the store.
 */
package com.selvavia.syncgooglephoto.sync;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.Set;

public class SyncIndexStore
{
    private final Path indexPath;
    private final Set<String> ids = new HashSet<>();

    public SyncIndexStore(Path indexPath)
    {
        this.indexPath = indexPath;
        load();
    }

    private void load()
    {
        if (!Files.exists(indexPath))
        {
            return;
        }
        try
        {
            // Each line is one id; repeated lines collapse into a single set entry.
            ids.addAll(Files.readAllLines(indexPath));
        }
        catch (IOException e)
        {
            System.err.println("Index illisible (" + indexPath + "), démarrage avec un index vide: " + e.getMessage());
        }
    }

    public synchronized boolean contains(String id)
    {
        return ids.contains(id);
    }

    public synchronized void add(String id)
    {
        // Null, blank and already known ids are ignored, so this method never writes a duplicate
        // line.
        if (id == null || id.isBlank() || ids.contains(id))
        {
            return;
        }
        // The id enters memory before the write, so if appending fails it counts as known until
        // restart, then is lost.
        ids.add(id);
        try
        {
            Files.createDirectories(indexPath.getParent());
            try (BufferedWriter writer = Files.newBufferedWriter(indexPath, StandardOpenOption.CREATE, StandardOpenOption.APPEND))
            {
                writer.write(id);
                writer.newLine();
            }
        }
        catch (IOException e)
        {
            System.err.println("Index non persisté (" + indexPath + "): " + e.getMessage());
        }
    }
}
