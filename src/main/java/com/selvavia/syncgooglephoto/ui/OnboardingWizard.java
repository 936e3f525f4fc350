/*
 * Runs a modal four-step first-launch wizard. A left column lists the step labels, the right pane
 * swaps in the current step's content, and a bottom bar moves between steps or ends the wizard.
 * Each step builder reads current values from the Host, writes the user's choices back to it, and
 * resets the Next button's disabled state. Licence checks and trial requests run off the UI thread
 * through runAsync. The licenceOk flag set by a successful check feeds the final recap and gates
 * the connect button. Callers construct the wizard, then call show().
 */
package com.selvavia.syncgooglephoto.ui;

import com.selvavia.syncgooglephoto.licence.LicenceClient;

import java.io.File;

import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Assistant de premier lancement : guide pas à pas
 * dossier de sauvegarde → licence → identifiant Google → première sélection.
 * Fenêtre modale ; les choix de l'utilisateur sont transmis via {@link Host}.
 */
final class OnboardingWizard {

    /**
     * The array length sets the step count: show clamps to it, Next reads "Terminer" on the last
     * index, and build adds one label per entry after the brand label.
     */
    private static final String[] STEP_TITLES = {
            "Dossier de sauvegarde", "Licence", "Identifiant Google", "Première sélection"
    };

    /** Actions de l'interface principale dont l'assistant a besoin. */
    interface Host {
        /**
         * A null result means no folder has been chosen yet: the folder step then disables Next
         * and the recap shows a dash.
         */
        java.nio.file.Path downloadDir();

        /**
         * Called only from the directory chooser, and only with a non-null directory.
         */
        void setDownloadDir(java.nio.file.Path dir);

        /**
         * May return null; the licence step shows an empty field instead.
         */
        String accessEmail();

        /**
         * May return null; the licence step shows an empty field instead.
         */
        String accessKey();

        /** Appelé avec l'e-mail et la clé après une vérification réussie de la licence. */
        void applyAccess(String email, String key);

        /**
         * Both null and blank count as "no file loaded" in the Google and recap steps.
         */
        String clientSecretPath();

        /** Charge le fichier client_secret.json : true si le chargement a réussi. */
        boolean loadClientSecret(java.nio.file.Path file);

        /**
         * Used for both the purchase link and the Google Cloud console link.
         */
        void openInBrowser(String url);

        /**
         * The wizard pushes its own window to the back right after this call, so the tab can be
         * seen.
         */
        void showTutorialTab();

        /**
         * Called only after finish() has closed the wizard.
         */
        void connectGoogle();

        /**
         * Reached through finish() or through the window's close request. JavaFX fires close
         * requests only for external closes, not for stage.close(), so each path notifies once.
         */
        void finished();

        /**
         * Owner of the wizard window; WINDOW_MODAL blocks input only to this owner chain.
         */
        Window owner();
    }

    private final Host host;
    /**
     * One client serves both the trial request and the licence check.
     */
    private final LicenceClient licenceClient = new LicenceClient();
    private final Stage stage = new Stage();
    /**
     * Child 0 is the brand label and children 1 to n are the step labels, so step i is at index i
     * + 1.
     */
    private final VBox stepsColumn = new VBox(6);
    private final StackPane content = new StackPane();
    private final Button back = new Button("Précédent");
    private final Button next = new Button("Suivant");
    /**
     * Ends the wizard from any step without requiring anything to be completed.
     */
    private final Button later = new Button("Plus tard");

    /**
     * Current step index, kept within 0 to 3 by show(int).
     */
    private int step;
    /**
     * Set only by the verify callback. It survives step navigation so the recap can use it, and a
     * later failed check resets it to false.
     */
    private boolean licenceOk;

    /**
     * initOwner and initModality must run before the stage is first shown, which is why they are
     * here. The scene is built once, and nothing appears until show() is called.
     */
    OnboardingWizard(Host host) {
        this.host = host;
        stage.initOwner(host.owner());
        stage.initModality(Modality.WINDOW_MODAL);
        stage.setTitle("Bienvenue dans SyncGooglePhoto");
        build();
    }

    /**
     * Builds the fixed frame only; show(int) rebuilds the step content on every navigation.
     */
    private void build() {
        stepsColumn.setPadding(new Insets(18, 16, 18, 18));
        stepsColumn.setMinWidth(235);
        stepsColumn.getStyleClass().add("wizard-steps");
        Label brand = new Label("SyncGooglePhoto");
        brand.getStyleClass().add("wizard-brand");
        stepsColumn.getChildren().add(brand);
        for (int i = 0; i < STEP_TITLES.length; i++) {
            Label l = new Label((i + 1) + ".  " + STEP_TITLES[i]);
            l.getStyleClass().add("wizard-step");
            stepsColumn.getChildren().add(l);
        }

        content.setPadding(new Insets(22, 26, 12, 26));
        content.setAlignment(Pos.TOP_LEFT);

        // Stepping below zero is harmless because show(int) clamps, and the button is disabled on
        // step 0 anyway.
        back.setOnAction(e -> show(step - 1));
        next.getStyleClass().add("gold");
        // On the last step this finishes instead of advancing.
        next.setOnAction(e -> {
            if (step == STEP_TITLES.length - 1) {
                finish();
            } else {
                show(step + 1);
            }
        });
        later.setOnAction(e -> finish());

        // The growing spacer pushes "Plus tard" to the left edge and Back/Next to the right.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox nav = new HBox(8, later, spacer, back, next);
        nav.setPadding(new Insets(10, 26, 16, 26));
        nav.setAlignment(Pos.CENTER_RIGHT);

        VBox right = new VBox(content, nav);
        VBox.setVgrow(content, Priority.ALWAYS);
        HBox.setHgrow(right, Priority.ALWAYS);
        HBox root = new HBox(stepsColumn, right);

        Scene scene = new Scene(root, 860, 560);
        // The stylesheet is loaded from the classpath; toExternalForm yields the URL string the
        // stylesheet list expects.
        scene.getStylesheets().add(
                getClass().getResource("/com/selvavia/syncgooglephoto/styles.css").toExternalForm());
        stage.setScene(scene);
        // Closing the window with its title-bar button counts as finishing the wizard.
        stage.setOnCloseRequest(e -> host.finished());
    }

    /**
     * Every call restarts at the first step.
     */
    void show() {
        show(0);
        stage.show();
    }

    private void show(int index) {
        // Clamps to the valid range, e.g. index -1 gives 0 and index 4 gives 3.
        step = Math.max(0, Math.min(STEP_TITLES.length - 1, index));
        // Starts at 1 to skip the brand label. For step 2, child 3 ("3. Identifiant Google")
        // becomes active. Removing the class before adding it prevents duplicates.
        for (int i = 1; i < stepsColumn.getChildren().size(); i++) {
            stepsColumn.getChildren().get(i).getStyleClass().remove("wizard-step-active");
            if (i - 1 == step) {
                stepsColumn.getChildren().get(i).getStyleClass().add("wizard-step-active");
            }
        }
        back.setDisable(step == 0);
        next.setText(step == STEP_TITLES.length - 1 ? "Terminer" : "Suivant");
        // Content is rebuilt fresh each time, so fields are re-read from the Host. An email or key
        // typed but not verified is lost when leaving the step. The builders also set Next's
        // disabled state, so they must run here. The default branch covers step 3.
        content.getChildren().setAll(switch (step) {
            case 0 -> folderStep();
            case 1 -> licenceStep();
            case 2 -> googleStep();
            default -> firstPickStep();
        });
    }

    /**
     * Closes the window first, then tells the Host.
     */
    private void finish() {
        stage.close();
        host.finished();
    }

    /* ------------------------------------------------------------ étapes */

    private static Label title(String text) {
        // The three label helpers differ only in style class; each wraps so long text fits the
        // content pane.
        Label l = new Label(text);
        l.getStyleClass().add("wizard-title");
        l.setWrapText(true);
        return l;
    }

    private static Label para(String text) {
        Label l = new Label(text);
        l.setWrapText(true);
        l.getStyleClass().add("wizard-text");
        return l;
    }

    private static Label muted(String text) {
        Label l = new Label(text);
        l.setWrapText(true);
        l.getStyleClass().add("muted");
        return l;
    }

    /**
     * The field is read-only, so the chooser is the only way to change the folder.
     */
    private VBox folderStep() {
        TextField field = new TextField(
                host.downloadDir() != null ? host.downloadDir().toString() : "");
        field.setEditable(false);
        field.setPromptText("Aucun dossier choisi");
        HBox.setHgrow(field, Priority.ALWAYS);
        Button choose = new Button("Choisir…");
        choose.setOnAction(e -> {
            DirectoryChooser chooser = new DirectoryChooser();
            chooser.setTitle("Dossier de sauvegarde");
            File dir = chooser.showDialog(stage);
            // A null result means the dialog was cancelled; the previous folder and Next state are
            // kept.
            if (dir != null) {
                host.setDownloadDir(dir.toPath());
                field.setText(dir.getAbsolutePath());
                next.setDisable(false);
            }
        });
        // Next stays disabled until a folder exists, and the chooser handler re-enables it.
        next.setDisable(host.downloadDir() == null);
        return new VBox(12,
                title("Où ranger vos photos ?"),
                para("Choisissez un dossier sur votre disque : vos photos et vidéos y "
                        + "seront copiées, classées par année puis par mois (2024/07/IMG_1234.jpg). "
                        + "Prévoyez de la place : comptez la taille de votre Google Photos "
                        + "(visible dans Google One)."),
                new HBox(8, field, choose),
                muted("Un disque externe convient très bien. Vous pourrez plus tard le dupliquer "
                        + "sur un second disque (À propos → second disque)."));
    }

    /**
     * The key field is masked, and the email and key are handed to the Host only after a
     * successful check.
     */
    private VBox licenceStep() {
        TextField email = new TextField(
                host.accessEmail() != null ? host.accessEmail() : "");
        email.setPromptText("adresse e-mail de votre compte Google");
        PasswordField key = new PasswordField();
        key.setText(host.accessKey() != null ? host.accessKey() : "");
        key.setPromptText("clé reçue par e-mail (sgp_…)");
        Label status = new Label("");
        status.getStyleClass().add("status-pill");
        // The status pill is hidden and takes no layout space while its text is empty.
        status.visibleProperty().bind(status.textProperty().isNotEmpty());
        status.managedProperty().bind(status.visibleProperty());

        Button trial = new Button("Essai gratuit : recevoir une clé (500 photos)");
        Button verify = new Button("Vérifier la licence");
        verify.getStyleClass().add("gold");
        trial.setOnAction(e -> {
            String mail = email.getText() == null ? "" : email.getText().trim();
            // The only check on the address is that it contains "@".
            if (!mail.contains("@")) {
                UiText.setStatus(status, "Saisissez d'abord votre adresse e-mail", "warn");
                return;
            }
            // The button is disabled while the request runs and re-enabled on both success and
            // failure.
            trial.setDisable(true);
            UiText.setStatus(status, "Demande en cours…", "info");
            // requestTrial runs on a background thread; its result supplies ok() and the message
            // to show.
            runAsync(() -> licenceClient.requestTrial(mail), r -> {
                trial.setDisable(false);
                UiText.setStatus(status, r.message(), r.ok() ? "ok" : "err");
                if (r.ok()) {
                    key.requestFocus();
                }
            }, err -> {
                trial.setDisable(false);
                UiText.setStatus(status, "Demande impossible : " + err, "err");
            });
        });
        verify.setOnAction(e -> {
            String mail = email.getText() == null ? "" : email.getText().trim();
            String k = key.getText() == null ? "" : key.getText().trim();
            // Both a plausible email and a non-empty trimmed key are required before any network
            // call.
            if (!mail.contains("@") || k.isEmpty()) {
                UiText.setStatus(status, "E-mail et clé sont nécessaires", "warn");
                return;
            }
            UiText.setStatus(status, "Vérification…", "info");
            runAsync(() -> licenceClient.check(mail, k), c -> {
                // Takes the check's verdict, so a refused licence clears an earlier success.
                licenceOk = c.allowed();
                // An allowed trial shows its media limit and end date, a paid licence shows only
                // its end date, and a refusal shows the server's message.
                UiText.setStatus(status,
                        c.allowed() ? (c.trial() ? "Essai actif (" + c.trialLimit() + " médias) jusqu'au "
                                : "Licence valide jusqu'au ") + UiText.formatInstant(c.expiresAt())
                                : c.message(),
                        c.allowed() ? "ok" : "err");
                if (c.allowed()) {
                    // Only an allowed licence is saved to the Host; a failed call leaves both
                    // licenceOk and the Host unchanged.
                    host.applyAccess(mail, k);
                }
            }, err -> UiText.setStatus(status, "Vérification impossible : " + err, "err"));
        });
        Hyperlink buy = new Hyperlink("Acheter une licence (3, 6 ou 12 mois) sur editeur.example");
        buy.setOnAction(e -> host.openInBrowser("https://editeur.example/syncgooglephoto#pricing"));

        next.setDisable(false); // l'utilisateur peut passer et licencier plus tard
        return new VBox(12,
                title("Votre licence"),
                para("La licence est liée à l'adresse e-mail de votre compte Google. "
                        + "Pas encore de clé ? Demandez un essai gratuit : 500 photos ou vidéos, "
                        + "30 jours, sans carte bancaire. La clé arrive par e-mail en quelques secondes."),
                labeled("E-mail du compte Google", email),
                labeled("Clé de licence", key),
                new HBox(8, trial, verify),
                status,
                buy,
                muted("Vous pouvez passer cette étape et la faire plus tard dans l'onglet Synchronisation."));
    }

    private VBox googleStep() {
        // Reflects whatever file the Host already holds when the step is shown.
        Label status = new Label(host.clientSecretPath() == null
                || host.clientSecretPath().isBlank()
                ? "Aucun fichier chargé"
                : "Fichier chargé : " + host.clientSecretPath());
        status.setWrapText(true);
        status.getStyleClass().add("muted");

        Hyperlink console = new Hyperlink("Ouvrir la console Google Cloud (identifiants)");
        console.setOnAction(e -> host.openInBrowser(
                "https://console.cloud.google.com/apis/credentials"));
        Hyperlink tutorial = new Hyperlink("Tutoriel pas à pas avec captures (onglet Tutoriel Google)");
        // The wizard stays open behind the main window, so the user can return to it.
        tutorial.setOnAction(e -> {
            host.showTutorialTab();
            stage.toBack();
        });
        Button load = new Button("Charger client_secret.json…");
        // Mnemonic parsing is off so the underscore in "client_secret.json" is shown literally
        // instead of being taken as a keyboard-mnemonic marker.
        load.setMnemonicParsing(false);
        load.getStyleClass().add("gold");
        load.setOnAction(e -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("client_secret.json");
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("JSON", "*.json"));
            File file = chooser.showOpenDialog(stage);
            if (file != null) {
                // The Host's load result picks the message; a failure names only the file, not its
                // full path. Cancelling leaves the message unchanged.
                boolean ok = host.loadClientSecret(file.toPath());
                status.setText(ok ? "Fichier chargé : " + file.getAbsolutePath()
                        : "Fichier illisible : " + file.getName());
            }
        });

        next.setDisable(false); // passable : sans identifiant, Takeout reste utilisable
        return new VBox(12,
                title("Votre identifiant Google Cloud"),
                para("Depuis 2025, Google exige que chaque application accédant à vos photos soit "
                        + "déclarée par vous-même : c'est la garantie que personne d'autre que vous "
                        + "n'y accède, et que rien ne passe par nos serveurs. C'est gratuit et se "
                        + "fait une seule fois, en une dizaine de minutes :"),
                para("1. Console Google Cloud → créer un projet (n'importe quel nom).\n"
                        + "2. « API et services » → Bibliothèque → activer « Google Photos Picker API » "
                        + "(pas « Google Picker API », qui est pour Drive).\n"
                        + "3. « Écran de consentement OAuth » → externe, votre e-mail, puis ajouter "
                        + "votre compte comme utilisateur test.\n"
                        + "4. « Identifiants » → créer un ID client OAuth de type "
                        + "« Application de bureau » → télécharger le JSON."),
                new HBox(14, console, tutorial),
                new HBox(8, load),
                status,
                muted("Vous pouvez passer cette étape ; sans ce fichier, seule l'importation Takeout "
                        + "fonctionne (elle ne nécessite rien)."));
    }

    private VBox firstPickStep() {
        // The recap is computed when this step is shown, so it reflects Host state at that moment.
        boolean folder = host.downloadDir() != null;
        boolean secret = host.clientSecretPath() != null && !host.clientSecretPath().isBlank();
        Label recap = para(
                (folder ? "✓" : "–") + "  Dossier de sauvegarde"
                        + (folder ? " : " + host.downloadDir() : " (à choisir)") + "\n"
                        + (licenceOk ? "✓" : "–") + "  Licence"
                        + (licenceOk ? " vérifiée" : " (à vérifier dans l'onglet Synchronisation)") + "\n"
                        + (secret ? "✓" : "–") + "  Identifiant Google"
                        + (secret ? " chargé" : " (à charger pour utiliser le Picker)"));
        Button connect = new Button("Connecter mon compte Google maintenant");
        connect.getStyleClass().add("gold");
        // Connecting is offered only when the folder, the verified licence and the client secret
        // are all present.
        connect.setDisable(!folder || !licenceOk || !secret);
        connect.setOnAction(e -> {
            // The wizard closes and notifies the Host before the connection starts.
            finish();
            host.connectGoogle();
        });
        // On the last step Next reads "Terminer" and is always enabled.
        next.setDisable(false);
        return new VBox(12,
                title("Première sélection"),
                recap,
                para("Ensuite, tout se passe dans l'onglet Synchronisation :\n"
                        + "1. « Connecter » ouvre Google dans votre navigateur. COCHEZ la case "
                        + "« Afficher les photos et vidéos que vous sélectionnez » : elle n'est pas "
                        + "cochée par défaut.\n"
                        + "2. « Nouvelle sélection » ouvre le Picker Google : choisissez vos photos "
                        + "(une année entière, par exemple), puis « Terminé ».\n"
                        + "3. « Démarrer » télécharge. Au-delà de 2 000 éléments, l'application vous "
                        + "propose la sélection suivante."),
                para("Vous avez un export Google Takeout ? L'onglet Import Takeout le range de la "
                        + "même façon, sans passer par le Picker."),
                connect);
    }

    /**
     * Puts a small caption three pixels above the given field.
     */
    private static VBox labeled(String label, Node field) {
        Label l = new Label(label);
        l.getStyleClass().add("field-label");
        return new VBox(3, l, field);
    }

    /**
     * Wraps the callable in a Task on a new daemon thread named "wizard-async"; being a daemon, it
     * does not keep the JVM alive. The success and failure handlers run on the JavaFX Application
     * thread, so the callbacks can update controls. A failure passes the exception's message, or
     * "erreur" when there is no exception.
     */
    private <T> void runAsync(java.util.concurrent.Callable<T> work,
                              java.util.function.Consumer<T> onOk,
                              java.util.function.Consumer<String> onError) {
        Task<T> task = new Task<>() {
            @Override
            protected T call() throws Exception {
                return work.call();
            }
        };
        task.setOnSucceeded(e -> onOk.accept(task.getValue()));
        task.setOnFailed(e -> onError.accept(
                task.getException() != null ? task.getException().getMessage() : "erreur"));
        Thread t = new Thread(task, "wizard-async");
        t.setDaemon(true);
        t.start();
    }

    /** Titres des étapes. */
    static java.util.List<String> stepTitles() {
        // List.of copies the array into an unmodifiable list, so callers cannot alter the titles.
        return java.util.List.of(STEP_TITLES);
    }
}
