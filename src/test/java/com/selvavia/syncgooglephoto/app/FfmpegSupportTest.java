/*
 * Exercises FfmpegSupport's describe-then-download path against a vendor server started once for
 * the class, which serves the local ffmpeg binary. Each test gets a fresh temporary user.home, so
 * installedLocally and localBinary only see what that test installed.
 */
package com.selvavia.syncgooglephoto.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Job 9: the FFmpeg download as ThumbnailPanel runs it (describe, then download) from a stand-in serving Debian's ffmpeg. */
@Timeout(60)
class FfmpegSupportTest {
    /**
     * The binary the vendor server serves; the installed copy must match it byte for byte and run.
     */
    private static final Path FFMPEG = Path.of("/usr/bin/ffmpeg");
    private static StubServer vendor;

    @TempDir
    Path home;

    @BeforeAll
    static void startStub() throws Exception {
        vendor = new StubServer("VendorStub", StubServer.VENDOR_PORT, "1.2.1", "http://x/setup.exe", FFMPEG, "5.1");
    }

    @AfterAll
    static void stopStub() throws Exception {
        vendor.close();
    }

    @BeforeEach
    void scratchHome() {
        // Set before each test so the install folder, home/.syncgooglephoto/ffmpeg, starts empty.
        System.setProperty("user.home", home.toString());
    }

    @Test
    void goodDownloadIsInstalled() throws Exception {
        FfmpegSupport support = new FfmpegSupport();
        FfmpegSupport.Download info = support.describe();
        AtomicLong received = new AtomicLong();
        // received keeps the last progress value, which must end at the full file size.
        Path installed = support.download(info, received::set);

        assertEquals(Optional.of(installed), FfmpegSupport.installedLocally());
        assertEquals(home.resolve(".syncgooglephoto/ffmpeg/ffmpeg"), installed);
        assertEquals(Files.size(FFMPEG), received.get());
        // mismatch returns -1 only when both files are identical.
        assertEquals(-1, Files.mismatch(FFMPEG, installed));
        assertEquals(0, new ProcessBuilder(installed.toString(), "-version").start().waitFor());
    }

    @Test
    void hashMismatchInstallsNothing() throws Exception {
        FfmpegSupport support = new FfmpegSupport();
        FfmpegSupport.Download info = support.describe();
        // The same download with only the expected hash replaced, so the downloaded bytes can no
        // longer match it.
        FfmpegSupport.Download forged = new FfmpegSupport.Download(
                info.version(), info.sizeBytes(), info.licence(), info.url(), "0".repeat(64));

        assertThrows(IOException.class, () -> support.download(forged, n -> { }));
        assertEquals(Optional.empty(), FfmpegSupport.installedLocally());
        // The install folder must also hold no temporary file after the failure.
        try (var left = Files.list(FfmpegSupport.localBinary().getParent())) {
            assertTrue(left.findAny().isEmpty(), "temporary file left behind");
        }
    }
}
