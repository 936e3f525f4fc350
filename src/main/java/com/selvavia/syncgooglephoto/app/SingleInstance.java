package com.selvavia.syncgooglephoto.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Garantit qu'une seule instance de l'application tourne à la fois.
 * <p>
 * La première instance écoute sur un port TCP éphémère dont le numéro est publié
 * dans {@code instance.port} du dossier de données. Toute instance suivante constate
 * la présence de ce fichier, envoie {@code SHOW} à la première (qui restaure sa
 * fenêtre et la met au premier plan) puis se ferme d'elle-même.
 */
public final class SingleInstance {

    /**
     * The file holds only the decimal port number of the primary instance.
     */
    private static final String FILE = "instance.port";
    /**
     * The listener acts only on a message that starts with this token followed by " SHOW".
     */
    private static final String TOKEN = "SyncGooglePhoto";

    private final Path portFile;
    private ServerSocket server;

    public SingleInstance(Path dataDir) {
        this.portFile = dataDir.resolve(FILE);
    }

    /**
     * @param onShowRequested exécuté dans le thread d'écoute à chaque demande
     *                        d'affichage envoyée par une instance suivante.
     * @return {@code true} si cette instance est la principale (elle doit
     * poursuivre son démarrage), {@code false} si une autre instance est déjà
     * en cours et a été mise au premier plan (il faut alors quitter).
     */
    public boolean acquire(Runnable onShowRequested) {
        if (signalExisting()) {
            return false;
        }
        try {
            Files.createDirectories(portFile.getParent());
            // Port 0 picks a free ephemeral port. Binding to loopback keeps it unreachable from
            // other hosts.
            server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
            // The port file is written after the bind, so it only ever names a bound port.
            // Truncation replaces any stale number.
            Files.writeString(portFile, String.valueOf(server.getLocalPort()),
                StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

            Thread listener = new Thread(() -> listen(onShowRequested), "single-instance");
            // A daemon thread, so the listener never keeps the JVM alive on its own.
            listener.setDaemon(true);
            listener.start();
        } catch (IOException e) {
            // En cas d'impossibilité, on laisse l'application démarrer
            // plutôt que de la bloquer sur un dédoublonnage optionnel.
            FileLog.info("Instance unique indisponible : " + e.getMessage());
        }
        // Also returned when setup failed: the app then runs with no duplicate detection.
        return true;
    }

    private void listen(Runnable onShowRequested) {
        while (server != null && !server.isClosed()) {
            try (Socket socket = server.accept();
                 InputStream in = socket.getInputStream()) {
                // Limits a client that connects but sends nothing to 2 s. The timeout is an
                // IOException and only drops that client.
                socket.setSoTimeout(2000);
                // Reads until 64 bytes or end of stream. The 21-byte SHOW message therefore
                // completes only when the sender closes.
                String line = new String(in.readNBytes(64), StandardCharsets.UTF_8).trim();
                if (line.startsWith(TOKEN + " SHOW")) {
                    onShowRequested.run();
                }
            } catch (IOException e) {
                // release() closes the server, which makes accept throw and ends the loop. Any
                // other error only skips that client.
                if (server.isClosed()) {
                    return;
                }
            }
        }
    }

    /** Vrai si une instance répond : on lui demande de faire apparaître sa fenêtre. */
    private boolean signalExisting() {
        if (!Files.exists(portFile)) {
            return false;
        }
        try {
            // Any successful connect and write counts as a live instance.
            int port = Integer.parseInt(Files.readString(portFile, StandardCharsets.UTF_8).trim());
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
                 OutputStream out = socket.getOutputStream()) {
                out.write((TOKEN + " SHOW\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                return true;
            }
        } catch (IOException | NumberFormatException e) {
            // Fichier orphelin ou illisible : on le supprime et
            // on laisse cette instance devenir la principale.
            try {
                Files.deleteIfExists(portFile);
            } catch (IOException ignored) {
                // non bloquant
            }
            return false;
        }
    }

    /**
     * Closing the server stops the listener thread. Deleting the file lets the next launch skip
     * the connect attempt. An instance that handed over owns neither, so it releases nothing.
     */
    public void release() {
        try {
            if (server != null) {
                server.close();
                Files.deleteIfExists(portFile);
            }
        } catch (IOException ignored) {
            // non bloquant à la fermeture
        }
    }
}
