package com.selvavia.syncgooglephoto.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selvavia.syncgooglephoto.app.StubServer;

import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Job 4 through MainController: "Vérifier" and "Essai gratuit" against the refusing licence stand-in. */
@Timeout(90)
class LicenceAccessTest {

    @TempDir
    Path home;

    @Test
    void refusalKeepsGatedButtonsDisabled() throws Exception {
        try (StubServer vendor = new StubServer("VendorStub", StubServer.VENDOR_PORT, "1.2.1", "http://x/setup.exe", "pom.xml");
             MainWindow w = MainWindow.open(home, "")) {
            Label status = w.get("accessStatusLabel");
            TextField email = w.get("accessEmailField");
            TextField key = w.get("accessApiKeyField");
            Fx.run(() -> {
                email.setText("someone@example.com");
                key.setText("KEY-123");
            });
            w.fire("onCheckAccess");
            MainWindow.waitFor(() -> status.getText().startsWith("Accès refusé"));
            // The refusal code appears in both the access label and the About panel.
            assertEquals("Accès refusé (403)", status.getText());
            assertEquals("Accès refusé (403)", ((Label) w.get("aboutLicenseStatus")).getText());
            // Connecting, syncing and the Takeout import all stay disabled after a refusal.
            for (String gated : List.of("connectButton", "startButton", "takeoutStartButton")) {
                assertEquals(true, ((Button) w.get(gated)).isDisabled(), gated);
            }

            // With the e-mail cleared, the trial request answers with a prompt, and the test
            // checks the label without waiting.
            Fx.run(() -> email.setText(""));
            w.fire("onRequestTrial");
            assertEquals("Saisissez d'abord l'e-mail de votre compte Google", status.getText());
        }
    }
}
