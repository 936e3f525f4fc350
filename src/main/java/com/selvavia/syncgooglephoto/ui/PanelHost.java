package com.selvavia.syncgooglephoto.ui;

import com.selvavia.syncgooglephoto.config.AppConfig;
import com.selvavia.syncgooglephoto.config.ConfigStore;

import javafx.stage.Stage;

/**
 * Vue restreinte de l'hôte que les panneaux utilisent.
 */
interface PanelHost {
    /**
     * Panels reach the main window only through these members.
     */
    void log(String message);

    AppConfig config();

    ConfigStore configStore();

    Stage stage();

    boolean isSyncRunning();

    /** Vrai si l'accès (licence ou essai) est autorisé. */
    boolean isAccessAllowed();

    /** Nombre de threads de téléchargement. */
    int threadCount();

    void updateSyncButtons();

    /** Vrai si l'essai est épuisé. */
    boolean trialExhausted();

    void trialSessionStarted();

    /**
     * The batch size is a long item count. The continuation is handed over as a callback instead
     * of a returned result.
     */
    void enforceTrial(long batchSize, Runnable onAllowed);

    /** À appeler après une sauvegarde réussie. */
    void backupCompleted();

    /** Rafraîchit les vues de la bibliothèque. */
    void refreshLibraryViews();

    /** Ouvre un fichier avec l'application par défaut de l'utilisateur. */
    void openWithDesktop(java.nio.file.Path file);

    /** Ramène la fenêtre principale au premier plan. */
    void showWindow();
}
