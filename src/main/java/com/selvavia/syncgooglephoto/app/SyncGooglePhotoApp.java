package com.selvavia.syncgooglephoto.app;

import com.selvavia.syncgooglephoto.ui.MainController;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class SyncGooglePhotoApp extends Application {

    private SingleInstance instance;

    @Override
    public void start(Stage stage) throws IOException {
        // Logs and the port file live under the user's home in .syncgooglephoto.
        Path dataDir = Paths.get(System.getProperty("user.home"), ".syncgooglephoto");

        // Le journal fichier est ouvert le plus tôt possible afin qu'aucune erreur,
        // y compris celles remontées durant le chargement de la vue, ne soit perdue.
        FileLog.init(dataDir);

        // Une seule instance à la fois : si une autre est déjà ouverte, on remonte sa
        // fenêtre et on s'arrête.
        instance = new SingleInstance(dataDir);
        // The callback runs on the listener thread, so stage changes are posted to the FX thread.
        // setIconified(false) restores a minimized window before it is raised.
        boolean primary = instance.acquire(() -> Platform.runLater(() -> {
            stage.setIconified(false);
            stage.show();
            stage.toFront();
        }));
        if (!primary) {
            FileLog.info("Une autre instance est déjà ouverte : elle a été mise au premier plan.");
            // Returning without showing a stage leaves nothing for this process to display.
            Platform.exit();
            return;
        }

        // Toute exception non capturée est aussi consignée dans le journal fichier.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            System.err.println("Erreur non gérée dans " + thread.getName() + ": " + error);
            error.printStackTrace();
            FileLog.error("Erreur non gérée dans " + thread.getName(), error);
        });

        FXMLLoader fxmlLoader = new FXMLLoader(
            SyncGooglePhotoApp.class.getResource("/com/selvavia/syncgooglephoto/main-view.fxml")
        );
        // Initial window size is 980 by 680; the user can resize it.
        Scene scene = new Scene(fxmlLoader.<Parent>load(), 980, 680);
        scene.getStylesheets().add(
            SyncGooglePhotoApp.class.getResource("/com/selvavia/syncgooglephoto/styles.css").toExternalForm()
        );
        stage.setTitle("Sync Google Photo By SELVAVIA v" + AppInfo.VERSION);
        applyIcons(stage);
        stage.setResizable(true);
        stage.setScene(scene);
        stage.show();

        MainController controller = fxmlLoader.getController();
        // Lancée avec --startup, la fenêtre démarre réduite.
        boolean startup = getParameters().getUnnamed().contains("--startup");
        controller.setStartupMode(startup);
        // The controller receives the stage once it has been shown, but before it is minimized.
        controller.onStageReady(stage);
        if (startup) {
            stage.setIconified(true);
        }
    }

    @Override
    public void stop() {
        if (instance != null) {
            instance.release();
        }
    }

    /** Charge les icônes de l'application dans les différentes tailles disponibles. */
    private void applyIcons(Stage stage) {
        // Missing sizes are skipped; the window uses whichever icons did load.
        for (int size : new int[]{16, 32, 48, 64, 128, 256}) {
            String path = "/com/selvavia/syncgooglephoto/icon-" + size + ".png";
            try (InputStream in = SyncGooglePhotoApp.class.getResourceAsStream(path)) {
                if (in != null) {
                    stage.getIcons().add(new Image(in));
                }
            } catch (IOException ignored) {
                // Icône manquante: non bloquant.
            }
        }
    }
}
