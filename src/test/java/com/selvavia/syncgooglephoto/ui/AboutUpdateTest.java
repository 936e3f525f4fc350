package com.selvavia.syncgooglephoto.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.selvavia.syncgooglephoto.app.StubServer;

import java.nio.file.Path;

import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Job 17: "Vérifier les mises à jour" (AboutPanel + UpdateChecker) against the vendor stand-in; opening a folder. */
@Timeout(90)
class AboutUpdateTest {

    @TempDir
    Path home;

    @Test
    void newerVersionOffersItsLinkSameVersionIsUpToDate() throws Exception {
        String url = "https://downloads.example/SyncGooglePhoto-1.10.0.exe";
        try (MainWindow w = MainWindow.open(home, "")) {
            Label status = w.get("aboutUpdateStatus");
            Hyperlink link = w.get("aboutUpdateLink");
            AboutPanel about = w.get("aboutPanel");
            // The silent check at start finds no server.
            MainWindow.waitFor(() -> status.getText().equals("Vérification impossible"));
            // 1.10.0 is newer than 1.2.1 only when the numeric parts are compared.
            try (StubServer vendor = new StubServer("VendorStub", StubServer.VENDOR_PORT, "1.10.0", url, "pom.xml")) {
                w.fire("onCheckUpdate");
                MainWindow.waitFor(() -> status.getText().startsWith("Version"));
            }
            assertEquals("Version 1.10.0 disponible", status.getText());
            assertEquals("Télécharger 1.10.0", link.getText());
            assertEquals(true, link.isVisible());
            assertEquals(url, about.downloadUrl());

            try (StubServer vendor = new StubServer("VendorStub", StubServer.VENDOR_PORT, "1.2.1", url, "pom.xml")) {
                w.fire("onCheckUpdate");
                MainWindow.waitFor(() -> status.getText().startsWith("À jour"));
            }
            assertEquals("À jour (1.2.1)", status.getText());
            assertEquals(false, link.isVisible());
            assertNull(about.downloadUrl());
        }
    }

    @Test
    @Timeout(30)
    void openingTheLogsFolderLeavesTheWindowResponsive() throws Exception {
        try (MainWindow w = MainWindow.open(home, "")) {
            // Desktop.open on the FX thread would block it for good on Linux.
            w.fire("onOpenLogs");
            Fx.flush();
        }
    }
}
