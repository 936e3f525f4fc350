/*
 * Drives the main window through the MainWindow helper, with user.home pointed at a fresh
 * temporary folder for each test. Each test seeds config.properties through MainWindow.start or
 * MainWindow.open and acts on controls or handlers on the FX thread through Fx.run and Fx.call. It
 * then reads the persisted settings back with ConfigStore.defaultStore() or the files on disk. The
 * tests cover three flows: the onboarding wizard handing the user's choices to its Host, window
 * bounds and the last tab surviving a close and restart, and the two clearing handlers.
 */
package com.selvavia.syncgooglephoto.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvavia.syncgooglephoto.app.StubServer;
import com.selvavia.syncgooglephoto.auth.AuthManager;
import com.selvavia.syncgooglephoto.config.AppConfig;
import com.selvavia.syncgooglephoto.config.ConfigStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 2, 3 and 8 through MainController as SyncGooglePhotoApp starts it. */
@Timeout(60)
class MainControllerTest {

    /**
     * A client-secret file with an "installed" block; the first test shows loadClientSecret
     * accepting it while a file holding only a "web" block is refused.
     */
    private static final String INSTALLED = "{\"installed\":{\"client_id\":\"id.apps\",\"client_secret\":\"s\","
            + "\"redirect_uris\":[\"http://localhost\"]}}";

    /**
     * Each test gets its own folder, and MainWindow.start sets user.home to it, so the config and
     * data folder live under home/.syncgooglephoto.
     */
    @TempDir
    Path home;

    /**
     * Finds the first node under the root that matches the CSS selector and has the given type,
     * and fails the test through orElseThrow when there is none.
     */
    private static <T extends Node> T find(Scene scene, String selector, Class<T> type, String text) {
        // With text null the first node of the type is taken; with a text only a Button with
        // exactly that label matches, so other types never match then.
        return scene.getRoot().lookupAll(selector).stream().filter(type::isInstance).map(type::cast)
                .filter(n -> text == null || n instanceof Button b && b.getText().equals(text))
                .findFirst().orElseThrow();
    }

    @Test
    void wizardWritesWhatTheUserChoseThroughTheHost() throws Exception {
        Path secret = Files.writeString(home.resolve("client_secret.json"), INSTALLED);
        Path web = Files.writeString(home.resolve("web.json"), "{\"web\":{\"client_id\":\"w\"}}");
        Path photos = home.resolve("photos");
        // The licence check started from the wizard is answered by this server, and the test
        // expects a refusal (403); try-with-resources shuts it down before the config is read.
        try (StubServer vendor = new StubServer("VendorStub", StubServer.VENDOR_PORT, "1.0.0", "http://x", secret)) {
            // First start with a folder but no licence: the wizard opens on its own.
            MainWindow.start(home, "download.dir=" + home.resolve("old") + "\n");
            // The wizard is a separate Stage, found among the showing windows by its title;
            // Window.getWindows is read on the FX thread through Fx.call.
            Scene wizard = Fx.call(() -> Window.getWindows().stream()
                    .filter(w -> w.isShowing() && w instanceof Stage s && "Bienvenue dans SyncGooglePhoto".equals(s.getTitle()))
                    .findFirst().orElseThrow().getScene());
            // The same "Suivant" button is fired to leave each page of the wizard in turn.
            Button next = Fx.call(() -> find(wizard, ".button", Button.class, "Suivant"));
            // The folder and file choosers are native dialogs; their handlers hand the chosen path
            // to the Host, as done here.
            OnboardingWizard.Host h = MainWindow.field(MainWindow.field(next.getOnAction(), "arg$1"), "host");
            // Done in one FX turn: set the folder, leave that page, fill email and key on the
            // licence page, then start the check.
            Fx.run(() -> {
                h.setDownloadDir(photos);
                next.fire();
                find(wizard, ".text-field", TextField.class, null).setText("me@example.com");
                find(wizard, ".password-field", TextField.class, null).setText("sgp_key");
                find(wizard, ".button", Button.class, "Vérifier la licence").fire();
            });
            // Reads the first ".status-pill" label of the wizard, so it must run on the FX thread.
            Callable<String> status = () -> ((Label) wizard.getRoot().lookup(".status-pill")).getText();
            // The licence answer arrives asynchronously, so the status is polled (every 50 ms, up
            // to 30 s) before its exact text is asserted.
            MainWindow.waitFor(() -> status.call().startsWith("Accès refusé"));
            assertEquals("Accès refusé (403)", Fx.call(status));
            // Leaves the licence page, loads the client secret, moves to the account page and
            // captures its recap text before "Terminer" closes the wizard.
            String recap = Fx.call(() -> {
                next.fire();
                assertFalse(h.loadClientSecret(web), "only an \"installed\" block is read");
                assertTrue(h.loadClientSecret(secret));
                next.fire();
                assertTrue(find(wizard, ".button", Button.class, "Connecter mon compte Google maintenant").isDisabled());
                String text = ((Label) wizard.getRoot().lookupAll(".wizard-text").iterator().next()).getText();
                find(wizard, ".button", Button.class, "Terminer").fire();
                return text;
            });
            // The recap marks the refused licence as still pending ("–") and the loaded client
            // identifier as done ("✓").
            assertTrue(recap.contains("–  Licence (à vérifier") && recap.contains("✓  Identifiant Google chargé"), recap);
            assertFalse(Fx.call(() -> wizard.getWindow().isShowing()));
        }
        // Read after the stub server is closed, straight from the config file the wizard wrote.
        AppConfig saved = ConfigStore.defaultStore().load();
        // The saved download folder is the one handed to the Host, not the "old" folder from the
        // seeded config.
        assertEquals(List.of(photos, secret.toString(), true), List.of(saved.getDownloadDir(),
                saved.getClientSecretPath(), saved.isOnboardingDone()));
        // A refused check hands nothing to the Host.
        assertNull(saved.getAccessEmail());
        assertNull(saved.getAccessApiKey());
    }

    @Test
    void clientSecretWindowBoundsAndLastTabKeptAcrossRestart() throws Exception {
        Path secret = Files.writeString(home.resolve("client_secret.json"), INSTALLED);
        // onboarding.done keeps the wizard closed, and ui.window.maximized=false lets the explicit
        // bounds below take effect.
        MainWindow first = MainWindow.start(home, "download.dir=" + home + "\nonboarding.done=true\n"
                + "auth.client.secret.path=" + secret + "\nui.window.maximized=false\n");
        // get reads the controller's private authManager field by reflection; a client config is
        // expected from auth.client.secret.path.
        assertTrue(first.<AuthManager>get("authManager").hasClientConfig());
        // Moves and resizes the window and selects the third tab (index 2) so all five values
        // differ from their defaults.
        Fx.run(() -> {
            Stage stage = first.stage;
            stage.setX(30);
            stage.setY(40);
            stage.setWidth(700);
            stage.setHeight(500);
            ((TabPane) stage.getScene().lookup("#mainTabPane")).getSelectionModel().select(2);
        });
        // The window system applies the new bounds asynchronously.
        MainWindow.waitFor(() -> first.stage.getWidth() == 700 && first.stage.getHeight() == 500);
        // Firing WINDOW_CLOSE_REQUEST only runs the close handlers, so the stage is hidden
        // explicitly afterwards.
        Fx.run(() -> {
            Stage stage = first.stage;
            // As the window's close box: the close handler saves the bounds.
            stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
            stage.hide();
        });
        // null leaves config.properties as the first window's close handler saved it.
        MainWindow second = MainWindow.start(home, null);
        assertTrue(second.<AuthManager>get("authManager").hasClientConfig());
        Stage stage = second.stage;
        // Waits for the restored width because the window system applies bounds asynchronously.
        MainWindow.waitFor(() -> stage.getWidth() == 700);
        // Expected values are boxed as Double, Boolean and Integer so List.equals compares them
        // with the stage's own types.
        assertEquals(List.of(30.0, 40.0, 700.0, 500.0, false, 2), Fx.call(() -> List.of(stage.getX(), stage.getY(),
                stage.getWidth(), stage.getHeight(), stage.isMaximized(),
                ((TabPane) stage.getScene().lookup("#mainTabPane")).getSelectionModel().getSelectedIndex())));
    }

    @Test
    void clearLocalDataAndIndex() throws Exception {
        Path dataDir = Files.createDirectories(home.resolve(".syncgooglephoto"));
        Files.writeString(dataDir.resolve("sync-index.txt"), "media-1\n");
        Files.writeString(Files.createDirectories(dataDir.resolve("covers")).resolve("marks.txt"), "x");
        // Seeds licence fields and a 30-day reminder so the later save can be told apart from a
        // reset config.
        MainWindow w = MainWindow.open(home,
                "auth.access.email=me@example.com\nauth.access.api_key=sgp_key\nreminder.days=30\n");
        // fire invokes the private handler by reflection on the FX thread.
        w.fire("onClearIndex");
        assertFalse(Files.exists(dataDir.resolve("sync-index.txt")));
        // The index is written again so onClearLocalData has it to delete as well.
        Files.writeString(dataDir.resolve("sync-index.txt"), "media-1\n");

        w.fire("onClearLocalData");
        try (Stream<Path> left = Files.list(dataDir)) {
            // Only config.properties remains: the index and the covers folder with its file are
            // removed.
            assertEquals(List.of("config.properties"), left.map(p -> p.getFileName().toString()).toList());
        }
        // Issue 6 item 3: a later reminder change saves the fresh config, not the one from before.
        Spinner<?> reminder = w.get("reminderDaysSpinner");
        // One step takes the spinner from 30 to 35, as the assert on getReminderDays expects.
        Fx.run(() -> reminder.increment(1));
        AppConfig saved = ConfigStore.defaultStore().load();
        // A null download folder shows the save started from the cleared config, not the one
        // loaded at start.
        assertNull(saved.getDownloadDir());
        assertEquals(35, saved.getReminderDays());
        // The licence fields on screen are written back into the fresh config on purpose.
        assertEquals("me@example.com", saved.getAccessEmail());
    }
}
