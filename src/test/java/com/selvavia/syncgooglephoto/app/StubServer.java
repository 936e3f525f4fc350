/*
 * Starts a server from stubs/<name>.java as a separate java process and echoes its output until a
 * line contains "listening". After that it keeps draining the output in a daemon thread, and close
 * destroys the process and waits for it to exit.
 */
package com.selvavia.syncgooglephoto.app;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Runs a stand-in of stubs/ in its own JVM until closed; returns once it listens. */
public final class StubServer implements AutoCloseable {
    /** Ports that the surefire configuration points the program's addresses at. */
    public static final int GOOGLE_PORT = port("syncgooglephoto.picker.baseUrl");
    /**
     * Each port is read from the URI in the matching system property, which must be set or the
     * class fails to initialise.
     */
    public static final int VENDOR_PORT = port("syncgooglephoto.licence.baseUrl");

    private final Process process;

    public StubServer(String stub, Object... args) throws IOException {
        // java runs the .java source directly, with each argument passed through String.valueOf.
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/" + stub + ".java"));
        for (Object arg : args) {
            command.add(String.valueOf(arg));
        }
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = out.readLine()) != null && !line.contains("listening")) {
            System.out.println(line);
        }
        // A null line means the output ended, so the process stopped before it reported listening.
        if (line == null) {
            throw new IOException(stub + " did not start");
        }
        // Reading on keeps the pipe from filling, which would block the server on its writes.
        Thread drain = new Thread(() -> out.lines().forEach(l -> { }));
        drain.setDaemon(true);
        drain.start();
    }

    private static int port(String property) {
        return java.net.URI.create(System.getProperty(property)).getPort();
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
