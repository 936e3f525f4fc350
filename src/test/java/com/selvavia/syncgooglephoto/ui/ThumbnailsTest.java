package com.selvavia.syncgooglephoto.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.List;

import javax.imageio.ImageIO;

import javafx.scene.control.Label;
import javafx.scene.control.TextArea;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 9: at start the gallery's first load fixes the orientation of an existing library's
 * thumbnails, then "Vérifier" (onCheckThumbnails) creates the missing ones, the video's through
 * Debian's ffmpeg. Work folders (_doublons) are left out.
 */
@Timeout(90)
class ThumbnailsTest {

    @TempDir
    Path home;

    @Test
    void orientationFixAtStartThenCheckCreatesMissing() throws Exception {
        Path month = Files.createDirectories(home.resolve("photos/2023/07"));
        Path thumbs = Files.createDirectories(home.resolve("photos/vignettes/2023/07"));
        // 60x30 JPEG, left half red, stored with EXIF orientation 6 (shown turned 90° clockwise).
        BufferedImage sideways = new BufferedImage(60, 30, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 60; x++) {
            for (int y = 0; y < 30; y++) {
                sideways.setRGB(x, y, x < 30 ? 0xff0000 : 0x0000ff);
            }
        }
        byte[] plain = TestLibrary.encode(sideways, "jpg");
        // APP1 "Exif", big-endian TIFF, IFD0 with one entry: Orientation (0x0112) SHORT = 6.
        byte[] exif = HexFormat.of().parseHex("ffe10022457869660000" + "4d4d002a00000008" + "0001"
                + "011200030000000100060000" + "00000000");
        ByteArrayOutputStream rotated = new ByteArrayOutputStream();
        rotated.write(plain, 0, 2);
        rotated.write(exif);
        rotated.write(plain, 2, plain.length - 2);
        Files.write(month.resolve("rot.jpg"), rotated.toByteArray());
        Files.write(Files.createDirectories(home.resolve("photos/_doublons/2023/07")).resolve("rot.jpg"),
                rotated.toByteArray());
        // A thumbnail made before orientation was applied: on its side.
        Files.write(thumbs.resolve("rot.jpg"), plain);
        TestLibrary.video(month.resolve("clip.mp4"));

        try (MainWindow w = MainWindow.open(home, "")) {
            MainWindow.waitFor(() -> Files.exists(thumbs.getParent().getParent().resolve(".orientation-v1")));
            TextArea log = w.get("logArea");
            assertTrue(log.getText().contains("Vignettes recréées pour l'orientation : 1"), log.getText());
            BufferedImage upright = ImageIO.read(thumbs.resolve("rot.jpg").toFile());
            assertEquals(List.of(30, 60), List.of(upright.getWidth(), upright.getHeight()));
            Color top = new Color(upright.getRGB(15, 5));
            assertTrue(top.getRed() > 200 && top.getBlue() < 60, "left side turned to the top: " + top);

            Label status = w.get("thumbnailStatusLabel");
            w.fire("onCheckThumbnails");
            MainWindow.waitFor(() -> status.getText().startsWith("Total"));
            assertEquals("Total: 2 | Créées: 1 | Skippées: 1 | Échecs: 0", status.getText());
            BufferedImage video = ImageIO.read(thumbs.resolve("clip.jpg").toFile());
            assertEquals(List.of(64, 48), List.of(video.getWidth(), video.getHeight()));
        }
    }
}
