package com.selvavia.syncgooglephoto.app;

import javafx.application.Application;

/**
 * Keeping main outside the Application subclass lets the app start with JavaFX on the classpath.
 */
public class Launcher {
    /**
     * Point d'entrée de l'application : démarre {@link SyncGooglePhotoApp}
     * depuis une classe qui n'hérite pas de {@link javafx.application.Application}.
     */
    public static void main(String[] args) {
        Application.launch(SyncGooglePhotoApp.class, args);
    }
}
