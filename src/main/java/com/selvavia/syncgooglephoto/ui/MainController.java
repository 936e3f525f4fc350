/*
 * Runs the main JavaFX window of a photo backup tool, which syncs media through Google Photos
 * Picker sessions and imports Takeout archives. onStageReady splits the injected controls among
 * panel helpers, loads the saved config, builds the account, stats and sync objects, then starts
 * background work: token refresh, licence check and update check. Button handlers check the
 * licence result, the email match and the client secret, then hand work to SyncCoordinator or to a
 * panel. The coordinator reports back through SyncListener callbacks, which are moved onto the FX
 * thread to update progress, logs and buttons. Shared state is the config, saved on nearly every
 * change, plus flags for access and for background tasks still running.
 */
package com.selvavia.syncgooglephoto.ui;

import com.selvavia.syncgooglephoto.app.AppInfo;
import com.selvavia.syncgooglephoto.app.FileLog;
import com.selvavia.syncgooglephoto.auth.AccountRecord;
import com.selvavia.syncgooglephoto.auth.AccountStore;
import com.selvavia.syncgooglephoto.auth.AuthManager;
import com.selvavia.syncgooglephoto.config.AppConfig;
import com.selvavia.syncgooglephoto.config.ConfigStore;
import com.selvavia.syncgooglephoto.coverage.CoverageMarksStore;
import com.selvavia.syncgooglephoto.coverage.CoverageReport;
import com.selvavia.syncgooglephoto.licence.LicenceClient;
import com.selvavia.syncgooglephoto.licence.TrialGuard;
import com.selvavia.syncgooglephoto.sync.SyncCoordinator;
import com.selvavia.syncgooglephoto.sync.SyncListener;
import com.selvavia.syncgooglephoto.sync.SyncStats;
import com.selvavia.syncgooglephoto.sync.SyncStatsStore;
import com.selvavia.syncgooglephoto.sync.ThreadPoolStats;
import com.selvavia.syncgooglephoto.sync.ThumbnailService;
import com.selvavia.syncgooglephoto.sync.WorkerStatus;
import com.selvavia.syncgooglephoto.viewer.ViewerDataService;
import com.selvavia.syncgooglephoto.viewer.ViewerItem;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * Implements SyncListener to receive sync progress and PanelHost to give the panel helpers shared
 * access to config, stage, logging, trial limits and sync state.
 */
public class MainController implements SyncListener, PanelHost {
    private static final String APP_TITLE = "Sync Google Photo By ACMESOFT";
    private static final double VIEWER_CARD_MIN_WIDTH = 150;
    private static final double VIEWER_CARD_ASPECT = 0.75;
    private static final double VIEWER_CARD_GAP = 12;

    @FXML private TextField downloadDirField;
    @FXML private TextField clientSecretPathField;
    @FXML private ComboBox<String> accountComboBox;
    @FXML private Button connectButton;
    @FXML private Button clearDataButton;
    @FXML private Button clearIndexButton;
    @FXML private TextField accessEmailField;
    @FXML private PasswordField accessApiKeyField;
    @FXML private Button trialButton;
    @FXML private CheckBox startupCheckBox;
    @FXML private CheckBox takeoutAutoCheckBox;
    @FXML private Spinner<Integer> reminderDaysSpinner;
    @FXML private Label lastBackupLabel;
    @FXML private TextField mirrorDirField;
    @FXML private Button mirrorButton;
    @FXML private Button mirrorStopButton;
    @FXML private ProgressBar mirrorProgressBar;
    @FXML private Label mirrorStatusLabel;
    @FXML private CheckBox chainSessionsCheckBox;
    @FXML private Button openPickerButton;
    @FXML private Button retryFailedButton;
    @FXML private Label footerVersionLabel;
    @FXML private ImageView aboutIcon;
    @FXML private Label aboutVersion;
    @FXML private Label aboutVersionValue;
    @FXML private Label aboutLicenseEmail;
    @FXML private Label aboutLicenseStatus;
    @FXML private Label aboutLicenseExpiry;
    @FXML private Label aboutLicenseDays;
    @FXML private Label aboutLicenseKey;
    @FXML private Label aboutJava;
    @FXML private Label aboutOs;
    @FXML private Hyperlink aboutDataDir;
    @FXML private Hyperlink aboutDownloadDir;
    @FXML private Hyperlink footerUpdateLink;
    @FXML private Label aboutUpdateStatus;
    @FXML private Hyperlink aboutUpdateLink;
    @FXML private TitledPane takeoutGuidePane;
    @FXML private ListView<String> takeoutSourcesList;
    @FXML private CheckBox takeoutIncludeEditedCheckBox;
    @FXML private Button takeoutStartButton;
    @FXML private Button takeoutPauseButton;
    @FXML private Button takeoutResumeButton;
    @FXML private Button takeoutStopButton;
    @FXML private Button takeoutIndexButton;
    @FXML private Button videoThumbnailsButton;
    @FXML private Button takeoutAnalyseButton;
    @FXML private Button takeoutReportButton;
    @FXML private Label takeoutStatusLabel;
    @FXML private ProgressBar takeoutProgressBar;
    @FXML private Label takeoutProgressLabel;
    @FXML private Label takeoutThreadStatsLabel;
    @FXML private TextArea takeoutLogArea;

    @FXML private VBox coverageContainer;
    @FXML private Label kpiFilesValue;
    @FXML private Label kpiPhotosValue;
    @FXML private Label kpiPhotosSub;
    @FXML private Label kpiVideosValue;
    @FXML private Label kpiVideosSub;
    @FXML private Label kpiBytesValue;
    @FXML private HBox ratioBar;
    @FXML private Label ratioLabel;
    @FXML private VBox yearsBox;
    @FXML private Label appTotalsLabel;
    @FXML private StackPane galleryContainer;
    private GalleryView galleryView;
    private CoverageView coverageView;
    @FXML private TitledPane guidePane;
    @FXML private Label coveredRangeLabel;
    @FXML private Label accessStatusLabel;
    @FXML private Label accessMismatchLabel;
    @FXML private TabPane mainTabPane;
    @FXML private Label localStatsUpdatedLabel;
    @FXML private Button refreshLocalStatsButton;
    @FXML private Label connectionStatusLabel;
    @FXML private TextField pickerUrlField;
    @FXML private Label pickerStatusLabel;
    @FXML private Spinner<Integer> threadCountSpinner;
    @FXML private Button startButton;
    @FXML private Button pauseButton;
    @FXML private Button resumeButton;
    @FXML private Button stopButton;
    @FXML private Label threadStatsLabel;
    @FXML private ProgressBar progressBar;
    @FXML private Label progressLabel;
    @FXML private TextArea logArea;
    @FXML private ListView<String> workerListView;
    @FXML private Button checkThumbnailsButton;
    @FXML private Label thumbnailStatusLabel;
    @FXML private ProgressBar thumbnailProgressBar;
    /**
     * Backing list for workerListView; refreshThreadStats replaces its whole contents on every
     * one-second tick.
     */
    @FXML private final ObservableList<String> workerItems = FXCollections.observableArrayList();
    private Stage stage;
    private AppConfig config;
    private ConfigStore configStore;
    private AuthManager authManager;
    private SyncCoordinator coordinator;
    private SyncStatsStore statsStore;
    private Timeline uiRefreshTimeline;
    /**
     * Set while an OAuth connect task runs. It blocks a second onConnect, and it makes
     * updateConnectionStatus show a busy status and return before the access gates run.
     */
    private volatile boolean authInProgress;

    /**
     * Makes refreshViewerAsync run one gallery load at a time. The task's success or failure
     * handler clears it, and a refresh requested while a load runs is dropped, not queued.
     */
    private volatile boolean viewerLoadInProgress;

    /**
     * Result of the last licence check. It stays false until checkAccessAsync succeeds with
     * allowed, and goes back to false on blank fields or a failed check. The sync, picker and
     * connect gates all read it.
     */
    private volatile boolean accessAllowed;
    private final LicenceClient licenceClient = new LicenceClient();
    /**
     * The callback gets the trial usage count and writes it to the config only when it differs, so
     * an unchanged count causes no save. The null checks cover any report that arrives before
     * onStageReady has loaded the config.
     */
    private final TrialGuard trialGuard = new TrialGuard(used -> {
        if (config != null && configStore != null && config.getTrialUsed() != used)
        {
            config.setTrialUsed(used);
            configStore.save(config);
        }
    });

    private List<ViewerItem> viewerItemsCache = List.of();
    private double viewerCardWidth = VIEWER_CARD_MIN_WIDTH;
    private double viewerCardHeight = VIEWER_CARD_MIN_WIDTH * VIEWER_CARD_ASPECT;
    private int viewerColumns = 1;
    private final ThumbnailService thumbnailService = new ThumbnailService();
    private TakeoutPanel takeoutPanel;
    private ThumbnailPanel thumbnailPanel;
    private AboutPanel aboutPanel;
    private LocalStatsPanel localStatsPanel;
    private SettingsPanel settingsPanel;

    private final ViewerDataService viewerDataService = new ViewerDataService();
    /**
     * True when the app was launched minimized at login. onStageReady reads it to skip the
     * onboarding wizard, so it only has that effect if set before onStageReady runs.
     */
    private boolean startupMode;
    /**
     * Limits maybeAutoImportTakeout to one run per controller, even though every successful
     * licence check calls it.
     */
    private boolean autoImportDone;
    /**
     * Downloaded count for the current sync session. onStatsUpdated writes it from the listener
     * side, and onStart and onRetryFailed reset it to 0. When the state becomes stopped,
     * onStateChanged uses it to decide whether a backup counts as completed.
     */
    private volatile long lastSyncDownloaded;

    /**
     * Text from the latest coverage report naming the months already synced, or null.
     * onNextBlockReady adds it as a hint when a new picker block opens.
     */
    private String coveredMonthsText;
    /**
     * Once a log text area holds more than this many characters, appendLog deletes its older half
     * before adding the next line.
     */
    private static final int LOG_MAX_CHARS = 200_000;

    /**
     * Single-shot timer that delays saving the window bounds while the user moves or resizes the
     * window.
     */
    private Timeline windowBoundsDebounce;

    /**
     * OAuth scope that a stored account must carry for picker sessions. hasPickerScope looks for
     * it as a substring of the account's scope string.
     */
    private static final String PICKER_SCOPE = "https://www.googleapis.com/auth/photospicker.mediaitems.readonly";

    /**
     * Runs once the stage exists and must come before any handler, because it creates the config,
     * store, authManager, coordinator and panels that handlers use without null checks. The order
     * matters. Panels are built first so the later setup calls can reach them. The config is
     * loaded before setupTabs reads the saved tab. The client secret is loaded into authManager
     * before the coordinator receives it.
     */
    public void onStageReady(Stage stage) {
        this.stage = stage;
        // Each panel gets a Nodes bundle of the injected controls it drives, with this controller
        // as host, so panel code reaches config, logging and sync state through PanelHost.
        this.takeoutPanel = new TakeoutPanel(this, new TakeoutPanel.Nodes(
                takeoutSourcesList, takeoutIncludeEditedCheckBox, takeoutGuidePane,
                takeoutStartButton, takeoutPauseButton, takeoutResumeButton,
                takeoutStopButton, takeoutIndexButton, takeoutAnalyseButton,
                takeoutReportButton, takeoutStatusLabel, takeoutProgressBar,
                takeoutProgressLabel, takeoutThreadStatsLabel));
        this.thumbnailPanel = new ThumbnailPanel(this, new ThumbnailPanel.Nodes(
                checkThumbnailsButton, videoThumbnailsButton,
                thumbnailStatusLabel, thumbnailProgressBar), thumbnailService);
        this.aboutPanel = new AboutPanel(this, new AboutPanel.Nodes(
                aboutIcon, aboutVersion, aboutVersionValue, aboutLicenseEmail,
                aboutLicenseStatus, aboutLicenseExpiry, aboutLicenseDays,
                aboutLicenseKey, aboutJava, aboutOs, aboutDataDir,
                aboutDownloadDir, aboutUpdateStatus, aboutUpdateLink,
                footerUpdateLink));
        this.settingsPanel = new SettingsPanel(this, new SettingsPanel.Nodes(
                startupCheckBox, takeoutAutoCheckBox, reminderDaysSpinner,
                lastBackupLabel, mirrorDirField, mirrorButton, mirrorStopButton,
                mirrorProgressBar, mirrorStatusLabel));
        this.localStatsPanel = new LocalStatsPanel(this, new LocalStatsPanel.Nodes(
                kpiFilesValue, kpiPhotosValue, kpiPhotosSub, kpiVideosValue,
                kpiVideosSub, kpiBytesValue, ratioBar, ratioLabel, yearsBox,
                localStatsUpdatedLabel, refreshLocalStatsButton));
        // The custom cell shows a small spinner next to status strings that name active work; see
        // WorkerStatusCell.
        workerListView.setItems(workerItems);
        workerListView.setCellFactory(listView -> new WorkerStatusCell());
        configStore = ConfigStore.defaultStore();
        config = configStore.load();
        setupTabs();
        // A saved thread count of 0 or less falls back to 4 threads. The spinner range is 1 to 16.
        int initialThreads = config.getThreadCount() > 0 ? config.getThreadCount() : 4;
        threadCountSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 16, initialThreads));
        if (config.getDownloadDir() != null) {
            downloadDirField.setText(config.getDownloadDir().toString());
        }
        if (config.getClientSecretPath() != null) {
            clientSecretPathField.setText(config.getClientSecretPath());
        }
        if (config.getAccessEmail() != null) {
            accessEmailField.setText(config.getAccessEmail());
        }
        if (config.getAccessApiKey() != null) {
            accessApiKeyField.setText(config.getAccessApiKey());
        }
        // The accounts, stats, index, coverage-marks and gallery-ratio files all sit in the config
        // file's folder, so onClearLocalData removes them all at once by deleting that folder.
        Path accountsPath = configStore.getConfigPath().getParent().resolve("accounts.json");
        authManager = new AuthManager(new AccountStore(accountsPath));
        reloadClientSecretIfPresent();
        statsStore = new SyncStatsStore(configStore.getConfigPath().getParent().resolve("stats.xml"));
        localStatsPanel.createStore(configStore.getConfigPath().getParent());
        coordinator = new SyncCoordinator(authManager, configStore, statsStore, this, thumbnailService);
        takeoutPanel.createImporter(thumbnailService, configStore.getConfigPath().getParent(),
                FileLog.getDirectory());
        // refreshAccounts may already pick an account. The explicit select afterwards restores the
        // saved one, and the listener is added later so this first selection is not saved again.
        refreshAccounts();
        if (config.getLastAccountEmail() != null) {
            accountComboBox.getSelectionModel().select(config.getLastAccountEmail());
        }
        // Each account change is saved at once and then re-evaluates the connection status, the
        // missing-scope warning and the access gates.
        accountComboBox.getSelectionModel().selectedItemProperty().addListener((obs, oldValue, newValue) -> {
            config.setLastAccountEmail(newValue);
            configStore.save(config);
            updateConnectionStatus();
        });
        // Every edit of the access email saves the config and is shown in the About panel, with a
        // dash when blank. The raw text is saved here; persistAccessFields later turns blank
        // values into null.
        accessEmailField.textProperty().addListener((obs, oldValue, newValue) -> {
            config.setAccessEmail(newValue);
            configStore.save(config);
            if (aboutLicenseEmail != null) {
                aboutLicenseEmail.setText(newValue == null || newValue.isBlank() ? "-" : newValue);
            }
        });
        accessApiKeyField.textProperty().addListener((obs, oldValue, newValue) -> {
            config.setAccessApiKey(newValue);
            configStore.save(config);
        });
        // The Picker button stays disabled while the URL field is empty, meaning no picker session
        // URL has arrived yet.
        if (openPickerButton != null) {
            openPickerButton.disableProperty().bind(pickerUrlField.textProperty().isEmpty());
        }
        if (chainSessionsCheckBox != null) {
            chainSessionsCheckBox.setSelected(config.isChainSessions());
            chainSessionsCheckBox.selectedProperty().addListener((obs, oldValue, newValue) -> {
                config.setChainSessions(newValue);
                configStore.save(config);
            });
        }
        updateCoveredRange(statsStore.read());
        if (footerVersionLabel != null) {
            footerVersionLabel.setText("Sync Google Photo By ACMESOFT  v" + AppInfo.VERSION);
        }
        takeoutPanel.setup();
        setupCoverage();
        aboutPanel.setup();
        // Fills in the last backup time from the stats file when the config has none, but only if
        // an earlier session downloaded at least one file, so a past successful sync counts as the
        // last backup.
        if (config.getLastBackupAt() == null && statsStore != null) {
            SyncStats previous = statsStore.read();
            if (previous != null && previous.getLastUpdatedAt() != null
                    && previous.getTotalFilesDownloaded() > 0) {
                config.setLastBackupAt(previous.getLastUpdatedAt().toString());
                configStore.save(config);
            }
        }
        settingsPanel.setup();
        // The backup reminder check runs 4 seconds after startup rather than during
        // initialization.
        PauseTransition reminder =
                new PauseTransition(Duration.seconds(4));
        reminder.setOnFinished(e -> settingsPanel.checkReminder());
        reminder.play();
        // false marks the automatic check at startup; onCheckUpdate passes true for a check the
        // user asked for.
        aboutPanel.checkUpdate(false);
        setupGallery();
        thumbnailPanel.refreshVideoButton();
        // The setup guide opens expanded unless the download folder, client secret path, access
        // email, access key and at least one account are all present.
        if (guidePane != null) {
            boolean configured = config.getDownloadDir() != null
                    && config.getClientSecretPath() != null
                    && config.getAccessEmail() != null
                    && config.getAccessApiKey() != null
                    && !authManager.getAccounts().isEmpty();
            guidePane.setExpanded(!configured);
        }
        // The wizard is queued to run after initialization finishes. It opens only when onboarding
        // was never completed, the app was not started in startup mode, and the download folder,
        // access email or client secret is missing.
        if (!config.isOnboardingDone() && !startupMode
                && (config.getDownloadDir() == null || config.getAccessEmail() == null
                || config.getClientSecretPath() == null)) {
            Platform.runLater(this::showOnboarding);
        }
        // With no download folder configured, ensureDownloadDir opens a folder chooser right here,
        // during startup.
        ensureDownloadDir();
        setupUiRefresh();
        // Starts a background token refresh for the last used account; on success it also restores
        // that account's picker session.
        refreshTokenOnStartup();
        applyWindowBounds();
        updateSyncButtons();
        updateAccessGates();
        loadSummaryStats();
        localStatsPanel.loadSaved();
        // The licence check is queued only when both email and key are saved. Otherwise
        // accessAllowed stays false and every gated action stays blocked.
        if (config.getAccessEmail() != null && config.getAccessApiKey() != null) {
            Platform.runLater(this::checkAccessAsync);
        }
        log("Sync Google Photo By ACMESOFT démarrée");
    }

    /**
     * Reselects the last saved tab when its index still fits the current tab count, then saves
     * each later tab change. The listener is added after the restore, so restoring does not save
     * again.
     */
    private void setupTabs() {
        if (mainTabPane == null || config == null || configStore == null) {
            return;
        }
        Integer lastIndex = config.getLastTabIndex();
        if (lastIndex != null && lastIndex >= 0 && lastIndex < mainTabPane.getTabs().size()) {
            mainTabPane.getSelectionModel().select(lastIndex);
        }
        mainTabPane.getSelectionModel().selectedIndexProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue != null) {
                config.setLastTabIndex(newValue.intValue());
                configStore.save(config);
            }
        });
    }

    @FXML
    private void onChooseDownloadDir() {
        // Without a stage no dialog is shown and nothing changes. A chosen folder is saved,
        // logged, and triggers a coverage and stats refresh for the new root.
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Choisir un dossier de sauvegarde");
        if (config.getDownloadDir() != null) {
            chooser.setInitialDirectory(config.getDownloadDir().toFile());
        }
        Path selected = null;
        if (stage != null) {
            File result = chooser.showDialog(stage);
            if (result != null) {
                selected = result.toPath();
            }
        }
        if (selected != null) {
            config.setDownloadDir(selected);
            downloadDirField.setText(selected.toString());
            configStore.save(config);
            log("Dossier sauvegarde: " + selected);
            refreshLocalStatsAsync();
        }
    }

    @FXML
    private void onLoadClientSecret() {
        // The chooser starts in the old file's folder only when that file still exists, so it
        // never opens in a folder that is gone. The new path is saved before reloading, and
        // reloadClientSecretIfPresent logs success or the read error.
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Sélectionner client_secret.json");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("JSON", "*.json"));
        if (config.getClientSecretPath() != null) {
            Path existing = Path.of(config.getClientSecretPath());
            if (existing.toFile().exists()) {
                chooser.setInitialDirectory(existing.getParent().toFile());
            }
        }
        File result = chooser.showOpenDialog(stage);
        if (result != null) {
            config.setClientSecretPath(result.getAbsolutePath());
            clientSecretPathField.setText(result.getAbsolutePath());
            configStore.save(config);
            reloadClientSecretIfPresent();
        }
    }

    @FXML
    private void onConnect() {
        // Checks run in this order: email match, validated licence, loaded client secret, then the
        // re-entry flag. Each one logs and returns without starting anything.
        if (!isAccessEmailMatchingSelectedAccount()) {
            log("Email accès différent du compte Google sélectionné");
            return;
        }
        if (!accessAllowed) {
            log("Accès non validé");
            return;
        }
        if (!ensureClientSecret()) {
            return;
        }
        if (authInProgress) {
            log("Connexion déjà en cours");
            return;
        }
        authInProgress = true;
        setConnectUiBusy(true);
        updateConnectionStatus();
        log("Navigateur ouvert. Sur l'écran Google, COCHEZ la case \"Afficher les photos et vidéos que vous sélectionnez\" avant de continuer (elle n'est pas cochée par défaut).");
        // The OAuth flow waits on a browser round trip, so it runs on a daemon thread. Both
        // handlers run on the FX thread and must clear authInProgress and re-enable the UI, or
        // connect would stay locked.
        Task<AccountRecord> task = new Task<>() {
            @Override
            protected AccountRecord call() throws Exception {
                return authManager.connectAccount();
            }
        };
        // On success the new account is listed, selected and saved as last used. The selection
        // listener also saves, so the config can be written twice.
        task.setOnSucceeded(event -> {
            AccountRecord account = task.getValue();
            refreshAccounts();
            accountComboBox.getSelectionModel().select(account.getEmail());
            config.setLastAccountEmail(account.getEmail());
            configStore.save(config);
            log("Compte connecté: " + account.getEmail());
            if (account.getScope() != null && !account.getScope().isBlank()) {
                log("Scopes: " + account.getScope());
            }
            authInProgress = false;
            setConnectUiBusy(false);
            updateConnectionStatus();
        });
        task.setOnFailed(event -> {
            Throwable error = task.getException();
            log("Erreur connexion: " + (error != null ? error.getMessage() : "inconnue"));
            authInProgress = false;
            setConnectUiBusy(false);
            updateConnectionStatus();
        });
        Thread worker = new Thread(task, "oauth-connect");
        worker.setDaemon(true);
        worker.start();
    }

    @FXML
    private void onDisconnect() {
        // Removes the selected account's stored credentials through AuthManager, then rebuilds the
        // account list and status. An IOException leaves the list as it was and is only logged.
        String selected = accountComboBox.getSelectionModel().getSelectedItem();
        if (selected == null) {
            log("Aucun compte sélectionné");
            return;
        }
        try {
            authManager.disconnect(selected);
            refreshAccounts();
            log("Compte déconnecté: " + selected);
            updateConnectionStatus();
        } catch (IOException e) {
            log("Erreur déconnexion: " + e.getMessage());
        }
    }

    @FXML
    private void onCheckAccess() {
        // Saves the fields first, so the saved config matches what the check uses, with blank
        // values stored as null.
        persistAccessFields();
        checkAccessAsync();
    }

    @FXML
    private void onClearLocalData() {
        // Sync and takeout are stopped first so no worker keeps writing into the folder about to
        // be deleted.
        if (coordinator != null && coordinator.isRunning()) {
            coordinator.stop();
        }
        takeoutPanel.stop();
        Path baseDir = configStore.getConfigPath().getParent();
        if (baseDir == null) {
            log("Dossier config introuvable");
            return;
        }
        try {
            if (Files.exists(baseDir)) {
                // The walk is sorted in reverse path order, so children come before their parents
                // and each folder is already empty when deleteIfExists reaches it. The IOException
                // is wrapped because forEach cannot throw checked exceptions, and the first
                // failure ends the walk.
                Files.walk(baseDir)
                        .sorted(Comparator.reverseOrder())
                        .forEach(path -> {
                            try {
                                Files.deleteIfExists(path);
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            }
                        });
            }
            log("Données locales supprimées: " + baseDir);
        } catch (RuntimeException | IOException e) {
            log("Erreur suppression données: " + e.getMessage());
        }
        // Everything tied to the old folder is rebuilt from a fresh default store, since the
        // earlier objects still point at deleted files. The fields, progress and caches are then
        // reset to match the reloaded config.
        configStore = ConfigStore.defaultStore();
        config = configStore.load();
        authManager = new AuthManager(new AccountStore(configStore.getConfigPath().getParent().resolve("accounts.json")));
        statsStore = new SyncStatsStore(configStore.getConfigPath().getParent().resolve("stats.xml"));
        localStatsPanel.createStore(configStore.getConfigPath().getParent());
        coordinator = new SyncCoordinator(authManager, configStore, statsStore, this, thumbnailService);
        takeoutPanel.createImporter(thumbnailService, configStore.getConfigPath().getParent(),
                FileLog.getDirectory());
        threadCountSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(
                1, 16, config.getThreadCount() > 0 ? config.getThreadCount() : 4));
        downloadDirField.setText(config.getDownloadDir() != null ? config.getDownloadDir().toString() : "");
        clientSecretPathField.setText(config.getClientSecretPath() != null ? config.getClientSecretPath() : "");
        pickerUrlField.setText("");
        pickerStatusLabel.setText("En attente");
        progressBar.setProgress(0);
        progressLabel.setText("0 téléchargés");
        workerItems.clear();
        viewerItemsCache = List.of();
        // The access email and key still in the fields, and the chain-sessions choice, are written
        // into the new config, so clearing data keeps those credentials and that preference.
        persistAccessFields();
        if (chainSessionsCheckBox != null) {
            config.setChainSessions(chainSessionsCheckBox.isSelected());
            configStore.save(config);
        }
        reloadClientSecretIfPresent();
        refreshAccounts();
        loadSummaryStats();
        localStatsPanel.loadSaved();
    }

    @FXML
    private void onClearIndex() {
        if (configStore == null) {
            log("Config non chargée");
            return;
        }
        // Deletes only the sync index file in the config folder; if the file does not exist, that
        // is not an error.
        Path indexPath = configStore.getConfigPath().getParent().resolve("sync-index.txt");
        try {
            Files.deleteIfExists(indexPath);
            log("Index supprimé: " + indexPath);
        } catch (IOException e) {
            log("Erreur suppression index: " + e.getMessage());
        }
    }

    @FXML
    private void onCreateSession() {
        // Same checks as onStart, without the running check. selectedAccount also logs and returns
        // null when no account is chosen or the client secret cannot be loaded.
        if (!isAccessEmailMatchingSelectedAccount()) {
            log("Email accès différent du compte Google sélectionné");
            return;
        }
        if (!accessAllowed) {
            log("Accès non validé");
            return;
        }
        String account = selectedAccount();
        if (account == null) {
            return;
        }
        coordinator.createPickerSession(config, account);
    }

    @FXML
    private void onOpenPicker() {
        if (!accessAllowed) {
            log("Accès non validé");
            return;
        }
        // Checks the URL again even though the button is bound to a non-empty field, since this
        // handler can still be reached with an empty one.
        String pickerUrl = pickerUrlField.getText();
        if (pickerUrl != null && !pickerUrl.isBlank()) {
            openInBrowser(pickerUrl);
            return;
        }
        log("Aucune URL Picker disponible");
    }

    @FXML
    private void onCheckUpdate() {
        aboutPanel.checkUpdate(true);
    }

    @FXML
    private void onCopySupportInfo() {
        aboutPanel.copySupportInfo();
    }

    @FXML
    private void onDownloadUpdate() {
        // If downloadUrl returns null the click does nothing.
        if (aboutPanel.downloadUrl() != null) openInBrowser(aboutPanel.downloadUrl());
    }

    @FXML
    private void onOpenRenew() {
        openInBrowser("https://acmesoft.example/syncgooglephoto");
    }

    @FXML
    private void onOpenSupportMail() {
        openInBrowser("mailto:contact@acmesoft.example?subject=SyncGooglePhoto%20v"
                + AppInfo.VERSION);
    }

    @FXML
    private void onOpenLogs() {
        openFolder(FileLog.getDirectory());
    }

    @FXML
    private void onOpenDataDir() {
        openFolder(configStore.getConfigPath().getParent());
    }

    @FXML
    private void onOpenDownloadDir() {
        openFolder(config != null ? config.getDownloadDir() : null);
    }

    private void openFolder(Path dir) {
        // Logs instead of opening when the path is null or not an existing folder, for example a
        // download folder that was never chosen.
        if (dir == null || !Files.isDirectory(dir)) {
            log("Dossier introuvable");
            return;
        }
        openWithDesktop(dir);
    }

    @FXML
    private void onOpenSelvavia() {
        openInBrowser("https://acmesoft.example");
    }

    /**
     * These console and Takeout shortcuts only open fixed pages in the default browser through
     * openInBrowser.
     */
    @FXML
    private void onOpenCloudConsole() {
        openInBrowser("https://console.cloud.google.com/");
    }

    @FXML
    private void onOpenPickerApiPage() {
        openInBrowser("https://console.cloud.google.com/apis/library/photospicker.googleapis.com");
    }

    @FXML
    private void onOpenAuthOverview() {
        openInBrowser("https://console.cloud.google.com/auth/overview");
    }

    @FXML
    private void onOpenAuthAudience() {
        openInBrowser("https://console.cloud.google.com/auth/audience");
    }

    @FXML
    private void onOpenAuthScopes() {
        openInBrowser("https://console.cloud.google.com/auth/scopes");
    }

    @FXML
    private void onOpenCredentials() {
        openInBrowser("https://console.cloud.google.com/apis/credentials");
    }

    @FXML
    private void onOpenTakeout() {
        openInBrowser("https://takeout.google.com/");
    }

    @FXML
    private void onTakeoutAddZips() {
        // The Takeout handlers only forward to TakeoutPanel, which owns the source list, the
        // importer and its buttons.
        takeoutPanel.addZips();
    }

    @FXML
    private void onTakeoutAddFolder() {
        takeoutPanel.addFolder();
    }

    @FXML
    private void onTakeoutRemoveSelected() {
        takeoutPanel.removeSelected();
    }

    @FXML
    private void onTakeoutClearSources() {
        takeoutPanel.clearSources();
    }

    @FXML
    private void onTakeoutStart() {
        takeoutPanel.start(false);
    }

    @FXML
    private void onTakeoutAnalyse() {
        // start(true) runs an analysis of the sources, while onTakeoutStart passes false for a
        // real import.
        takeoutPanel.start(true);
    }

    @FXML
    private void onTakeoutOpenReport() {
        takeoutPanel.openReport();
    }

    @FXML
    private void onTakeoutPause() {
        takeoutPanel.pause();
    }

    @FXML
    private void onTakeoutResume() {
        takeoutPanel.resume();
    }

    @FXML
    private void onTakeoutStop() {
        // The Takeout stop button goes through stopRequested, while onClearLocalData and the
        // window close handler call takeoutPanel.stop directly.
        takeoutPanel.stopRequested();
    }

    @FXML
    private void onTakeoutIndexExisting() {
        takeoutPanel.indexExisting();
    }

    /**
     * These PanelHost accessors return the live fields, which are replaced by new objects after
     * onClearLocalData.
     */
    @Override public AppConfig config() { return config; }
    @Override public ConfigStore configStore() { return configStore; }
    @Override public Stage stage() { return stage; }
    @Override public boolean isSyncRunning() { return coordinator != null && coordinator.isRunning(); }
    @Override public boolean isAccessAllowed() { return accessAllowed; }
    @Override public int threadCount() {
        // Uses the spinner's current value, which may not be saved yet, and falls back to the
        // config only when the spinner is absent.
        return threadCountSpinner != null ? threadCountSpinner.getValue() : config.getThreadCount();
    }
    @Override public boolean trialExhausted() {
        // Returns true, after logging and setting a warning status, only when the trial guard is
        // active and the saved usage count leaves no media remaining.
        if (trialGuard.isActive() && trialGuard.remaining(config.getTrialUsed()) <= 0) {
            String msg = "Essai terminé : " + trialGuard.getLimit() + " médias obtenus. "
                    + "Obtenez une licence sur https://acmesoft.example/syncgooglephoto pour continuer.";
            log(msg);
            UiText.setStatus(accessStatusLabel, "Essai terminé (" + trialGuard.getLimit() + " médias) : licence requise", "warn");
            return true;
        }
        return false;
    }
    @Override public void trialSessionStarted() {
        // Gives the guard the saved usage count at session start, as onStart does, so later track
        // calls count from there.
        trialGuard.sessionStarted(config.getTrialUsed());
    }
    @Override public void enforceTrial(long downloadedThisSession, Runnable stop) {
        // Called with the running session total. When the guard reports the limit reached, it
        // logs, flags the status and runs the stop action the caller passed in, so sync and
        // takeout can each supply their own.
        if (trialGuard.track(downloadedThisSession)) {
            log("Limite de l'essai atteinte (" + trialGuard.getLimit() + " médias) : arrêt.");
            UiText.setStatus(accessStatusLabel, "Essai terminé (" + trialGuard.getLimit() + " médias) : licence requise", "warn");
            stop.run();
        }
    }

    @FXML
    private void onShowOnboarding() {
        showOnboarding();
    }

    private void showOnboarding() {
        // The wizard calls back through this Host, which follows the same steps as the manual
        // controls. Setting the folder saves and refreshes stats, setting access saves and
        // re-checks the licence, and loading the secret reports whether AuthManager now has a
        // client config.
        new OnboardingWizard(new OnboardingWizard.Host() {
            public Path downloadDir() { return config.getDownloadDir(); }
            public void setDownloadDir(Path dir) {
                config.setDownloadDir(dir);
                downloadDirField.setText(dir.toString());
                configStore.save(config);
                log("Dossier sauvegarde: " + dir);
                refreshLocalStatsAsync();
            }
            public String accessEmail() { return config.getAccessEmail(); }
            public String accessKey() { return config.getAccessApiKey(); }
            public void applyAccess(String email, String key) {
                if (accessEmailField != null) accessEmailField.setText(email);
                if (accessApiKeyField != null) accessApiKeyField.setText(key);
                persistAccessFields();
                checkAccessAsync();
            }
            public String clientSecretPath() { return config.getClientSecretPath(); }
            public boolean loadClientSecret(Path file) {
                config.setClientSecretPath(file.toAbsolutePath().toString());
                if (clientSecretPathField != null)
                    clientSecretPathField.setText(file.toAbsolutePath().toString());
                configStore.save(config);
                reloadClientSecretIfPresent();
                return authManager.hasClientConfig();
            }
            public void openInBrowser(String url) { MainController.this.openInBrowser(url); }
            public void showTutorialTab() {
                if (mainTabPane != null) {
                    // Finds the tutorial tab by its visible title, so this text has to match the
                    // tab title in the FXML.
                    mainTabPane.getTabs().stream()
                            .filter(t -> "Tutoriel Google".equals(t.getText()))
                            .findFirst()
                            .ifPresent(t -> mainTabPane.getSelectionModel().select(t));
                }
            }
            public void connectGoogle() {
                if (mainTabPane != null) {
                    // Switches to the first tab, then runs the normal onConnect flow with all its
                    // checks.
                    mainTabPane.getSelectionModel().select(0);
                }
                onConnect();
            }
            public void finished() {
                // Marks onboarding as done and collapses the guide once both the download folder
                // and the access email are set.
                config.setOnboardingDone(true);
                configStore.save(config);
                if (guidePane != null) {
                    guidePane.setExpanded(config.getDownloadDir() == null
                            || config.getAccessEmail() == null);
                }
            }
            public Window owner() { return stage; }
        }).show();
    }

    public void setStartupMode(boolean startupMode) {
        // Has effect only when called before onStageReady, which reads the flag to decide whether
        // to show onboarding.
        this.startupMode = startupMode;
        if (startupMode) {
            log("Démarrage avec Windows : fenêtre réduite");
        }
    }

    @Override
    public void showWindow() {
        // Does nothing before the stage is known. Otherwise it un-minimizes, shows and raises the
        // window, as the auto import does before starting.
        if (stage == null) return;
        stage.setIconified(false);
        stage.show();
        stage.toFront();
    }

    @Override
    public void backupCompleted() {
        settingsPanel.backupCompleted();
    }

    private void maybeAutoImportTakeout() {
        // Called after each successful licence check, but the done flag is set before the busy
        // check. So if a sync or import is already running, auto import is skipped for the whole
        // run rather than retried. It starts a real import, bringing the window forward first,
        // only when newZips finds new archives.
        if (autoImportDone || !accessAllowed || config == null || !config.isTakeoutAuto()) return;
        autoImportDone = true;
        if (isSyncRunning() || takeoutPanel.isImporting()) return;
        List<Path> fresh = takeoutPanel.newZips();
        if (fresh.isEmpty()) return;
        log("Import automatique : " + fresh.size() + " nouveau(x) zip(s) Takeout détecté(s)");
        showWindow();
        takeoutPanel.start(false);
    }

    @FXML
    private void onStartupToggle() {
        settingsPanel.toggleStartup();
    }

    @FXML
    private void onTakeoutAutoToggle() {
        settingsPanel.toggleTakeoutAuto();
    }

    @FXML
    private void onChooseMirrorDir() {
        settingsPanel.chooseMirrorDir();
    }

    @FXML
    private void onRunMirror() {
        settingsPanel.runMirror();
    }

    @FXML
    private void onStopMirror() {
        settingsPanel.stopMirror();
    }

    @Override
    public void refreshLibraryViews() {
        // Reloads coverage, local stats and the gallery after an action changes files in the
        // library.
        refreshLocalStatsAsync();
        refreshViewerAsync();
    }

    @Override
    public void openWithDesktop(Path path) {
        // Opened off the FX thread: on Linux, Desktop.open waits for the GTK lock the FX thread holds.
        Thread opener = new Thread(() -> {
            try {
                Desktop.getDesktop().open(path.toFile());
            } catch (Exception e) {
                // The log call is sent back to the FX thread, because log writes to text areas.
                Platform.runLater(() -> log("Impossible d'ouvrir " + path + ": " + e.getMessage()));
            }
        }, "open-file");
        opener.setDaemon(true);
        opener.start();
    }

    private void openInBrowser(String url) {
        // Runs on the calling thread, unlike openWithDesktop. A missing desktop or a failure is
        // only logged, leaving the user to copy the URL.
        try {
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().browse(URI.create(url));
            } else {
                log("Ouverture navigateur impossible. Copiez l'URL.");
            }
        } catch (Exception e) {
            log("Impossible d'ouvrir le navigateur: " + e.getMessage());
        }
    }

    @FXML
    private void onStart() {
        if (!isAccessEmailMatchingSelectedAccount()) {
            log("Email accès différent du compte Google sélectionné");
            return;
        }
        if (!accessAllowed) {
            log("Accès non validé");
            return;
        }
        if (coordinator.isRunning()) {
            log("Synchronisation déjà en cours");
            return;
        }
        String account = selectedAccount();
        if (account == null) {
            return;
        }
        // The thread count is saved even when the trial check below then refuses to start.
        config.setThreadCount(threadCountSpinner.getValue());
        configStore.save(config);
        if (trialExhausted()) {
            return;
        }
        // The guard gets the saved usage and the session counter is reset before the coordinator
        // starts, so the first stats callback starts from a clean count.
        trialGuard.sessionStarted(config.getTrialUsed());
        lastSyncDownloaded = 0;
        coordinator.start(config, account);
        updateSyncButtons();
    }

    @FXML
    private void onRetryFailed() {
        String account = selectedAccount();
        if (account == null || coordinator.isRunning()) return;
        if (trialExhausted()) {
            return;
        }
        trialGuard.sessionStarted(config.getTrialUsed());
        lastSyncDownloaded = 0;
        // An IllegalStateException from retryFailed is logged as a plain message rather than
        // thrown on; the buttons are updated either way.
        try {
            coordinator.retryFailed(config, account);
        } catch (IllegalStateException e) {
            log(e.getMessage());
        }
        updateSyncButtons();
    }

    @FXML
    private void onPause() {
        // Pause, resume and stop act directly on the coordinator. Buttons are updated at once and
        // again when the coordinator reports its new state through onStateChanged.
        coordinator.pause();
        updateSyncButtons();
    }

    @FXML
    private void onResume() {
        coordinator.resume();
        updateSyncButtons();
    }

    @FXML
    private void onStop() {
        coordinator.stop();
        updateSyncButtons();
    }

    @Override
    public void onLog(String message) {
        // Listener callbacks can arrive from worker threads, so each one moves to the FX thread
        // with Platform.runLater before touching controls.
        Platform.runLater(() -> log(message));
    }

    @Override
    public void onStatsUpdated(SyncStats stats) {
        // Stored before moving to the FX thread, so onStateChanged sees the latest count even
        // while this update is still queued.
        lastSyncDownloaded = stats.getDownloaded();
        Platform.runLater(() -> {
            // The trial limit is checked on every stats update, and the coordinator is stopped
            // once the session total reaches the limit.
            enforceTrial(stats.getDownloaded(), () -> coordinator.stop());
            updateCoveredRange(stats);
            long totalDiscovered = stats.getTotalDiscovered();
            long done = stats.getDownloaded() + stats.getSkipped() + stats.getFailed();
            // While listing is incomplete the total is still growing, so the bar is indeterminate
            // and no percentage is shown.
            if (!stats.isListingComplete()) {
                progressBar.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);
                progressLabel.setText(String.format(
                        "Listing... Téléchargés: %d | Skippés: %d | Échecs: %d | Total: %d | Poids: %s",
                        stats.getDownloaded(),
                        stats.getSkipped(),
                        stats.getFailed(),
                        totalDiscovered,
                        UiText.formatBytes(stats.getBytesDownloaded())
                ));
                return;
            }
            // Progress counts downloaded, skipped and failed items against discovered ones. For
            // example, 30 + 10 + 0 of 80 gives 0.5 and 50%, and zero discovered gives 0. The block
            // prefix appears only from block 2 on.
            double progress = totalDiscovered > 0 ? (double) done / totalDiscovered : 0.0;
            progressBar.setProgress(progress);
            int percent = (int) Math.round(progress * 100);
            String blockPrefix = stats.getBlockCount() > 1 ? "Bloc " + stats.getBlockCount() + " | " : "";
            progressLabel.setText(String.format(
                    "%s%d%% | Téléchargés: %d | Skippés: %d | Échecs: %d | Total: %d | Poids: %s",
                    blockPrefix,
                    percent,
                    stats.getDownloaded(),
                    stats.getSkipped(),
                    stats.getFailed(),
                    totalDiscovered,
                    UiText.formatBytes(stats.getBytesDownloaded())
            ));
        });
    }

    @Override
    public void onStateChanged(String state) {
        Platform.runLater(() -> {
            log("État: " + state);
            updateSyncButtons();
            // The state name is compared ignoring case. Only stopped triggers end-of-session work:
            // a backup is recorded if anything was downloaded, then stats, coverage and gallery
            // are reloaded from disk.
            if ("stopped".equalsIgnoreCase(state)) {
                if (lastSyncDownloaded > 0) {
                    backupCompleted();
                }
                refreshLocalStatsAsync();
                refreshViewerAsync();
            }
        });
    }

    @Override
    public void onPickerUri(String pickerUri) {
        // Setting the URL also enables the Picker button through the binding set up in
        // onStageReady.
        Platform.runLater(() -> pickerUrlField.setText(pickerUri));
    }

    @Override
    public void onSessionStatus(String message) {
        // The message is shortened through UiText.shortStatus with a limit of 100 and styled by
        // the level UiText.statusLevel derives from it.
        Platform.runLater(() -> UiText.setStatus(pickerStatusLabel,
                UiText.shortStatus(message, 100), UiText.statusLevel(message)));
    }

    @Override
    public void onNextBlockReady(String pickerUri, int blockIndex, String coveredRange) {
        Platform.runLater(() -> {
            // For the next block of a chained session, the new URL replaces the old one, coverage
            // is refreshed, and the browser opens with a hint naming months already synced.
            pickerUrlField.setText(pickerUri);
            refreshCoverage();
            String hint = coveredMonthsText != null
                    ? " Déjà synchronisé : " + coveredMonthsText + "."
                    : "";
            pickerStatusLabel.setText(UiText.shortStatus(
                    "Bloc " + blockIndex + " prêt." + hint + " Sélectionnez le bloc suivant.", 120));
            log("Bloc " + blockIndex + " : Picker ouvert." + hint);
            openInBrowser(pickerUri);
        });
    }

    private void refreshLocalStatsAsync() {
        // Coverage is refreshed together with the local stats, since both are computed from the
        // download folder.
        refreshCoverage();
        localStatsPanel.refreshAsync();
    }

    private void updateCoveredRange(SyncStats stats) {
    }

    private void updateCoveredMonths(CoverageReport report) {
        // Runs for each coverage report. It updates the year bars and keeps the months text for
        // block hints, and clears the label when describeMonths returns null.
        localStatsPanel.updateYearBars(report);
        coveredMonthsText = CoverageView.describeMonths(report, 8);
        if (coveredRangeLabel != null) {
            coveredRangeLabel.setText(coveredMonthsText == null
                    ? ""
                    : "Mois déjà synchronisés : " + coveredMonthsText + " — détail dans l'onglet Couverture");
        }
    }

    private void setupUiRefresh() {
        // This one-second timer drives refreshThreadStats, which also sets the pace of coverage
        // refreshes during long jobs.
        uiRefreshTimeline = new Timeline(new KeyFrame(Duration.seconds(1), e -> refreshThreadStats()));
        uiRefreshTimeline.setCycleCount(Timeline.INDEFINITE);
        uiRefreshTimeline.play();
        if (stage != null) {
            // On close, the access fields and window bounds are saved, the timer stopped, and sync
            // and takeout halted.
            stage.setOnCloseRequest(event -> {
                persistAccessFields();
                persistWindowBounds();
                if (uiRefreshTimeline != null) {
                    uiRefreshTimeline.stop();
                }
                coordinator.stop();
                takeoutPanel.stop();
            });
        }
    }

    private void refreshThreadStats() {
        tickCoverageWhileRunning();
        // The pool counters are read from the coordinator on every tick, whether or not a sync is
        // running.
        ThreadPoolStats stats = coordinator.getThreadPoolStats();
        threadStatsLabel.setText(String.format(
                "pool=%d, actifs=%d, file=%d, finis=%d",
                stats.getPoolSize(),
                stats.getActiveCount(),
                stats.getQueueSize(),
                stats.getCompletedTaskCount()
        ));
        // Sync worker snapshots and Takeout workers are merged into one list that is rebuilt whole
        // on each tick.
        List<WorkerStatus> workers = new ArrayList<>(coordinator.getWorkerSnapshot());
        workers.addAll(takeoutPanel.tickWorkers());
        workerItems.setAll(workers.stream().map(WorkerStatus::toString).toList());
    }

    private void refreshViewerAsync() {
        if (viewerLoadInProgress) {
            return;
        }
        // root is null when no download folder is chosen and is passed to loadItems as it is.
        Path root = config != null ? config.getDownloadDir() : null;
        // The flag is set on the FX thread before the worker starts, so a second call made before
        // the load ends returns at once.
        viewerLoadInProgress = true;
        Task<List<ViewerItem>> task = new Task<>() {
            @Override
            protected List<ViewerItem> call() throws Exception {
                return viewerDataService.loadItems(root);
            }
        };
        // The cache and gallery are replaced, then the thumbnail panel learns whether the library
        // is empty and whether sync or import is busy, which decides whether it runs its one-time
        // orientation fix.
        task.setOnSucceeded(event -> {
            viewerItemsCache = task.getValue();
            if (galleryView != null) {
                galleryView.setItems(viewerItemsCache);
            }
            viewerLoadInProgress = false;
            thumbnailPanel.maybeFixOrientationOnce(viewerItemsCache == null || viewerItemsCache.isEmpty(),
                    isSyncRunning() || takeoutPanel.isImporting());
        });
        task.setOnFailed(event -> viewerLoadInProgress = false);
        Thread worker = new Thread(task, "viewer-load");
        worker.setDaemon(true);
        worker.start();
    }

    @Override
    public void log(String message) {
        // Each message goes to the file log and the main log area, with a copy in the Takeout log
        // area. It touches controls, so code off the FX thread must use onLog or
        // Platform.runLater.
        FileLog.info(message);
        appendLog(logArea, message);
        if (takeoutLogArea != null) {
            appendLog(takeoutLogArea, message);
        }
    }

    private static void appendLog(TextArea area, String message) {
        if (area == null) {
            return;
        }
        // Each line is stamped with the local time cut to whole seconds.
        String line = LocalTime.now().withNano(0) + "  " + message + "\n";
        // Keep the log bounded by dropping the older half
        if (area.getLength() > LOG_MAX_CHARS) {
            // The trim happens before the append, so the area can briefly pass the limit by one
            // line. At 200,001 characters, the first 100,000 are deleted.
            area.deleteText(0, area.getLength() / 2);
        }
        area.appendText(line);
    }

    private void ensureDownloadDir() {
        // With no folder set, the chooser opens right away; if it is cancelled the folder stays
        // unset.
        if (config.getDownloadDir() == null) {
            log("Choisissez un dossier de sauvegarde");
            onChooseDownloadDir();
        }
    }

    private void refreshAccounts() {
        List<AccountRecord> accounts = authManager.getAccounts();
        // Items become the account emails. When accounts exist and nothing is selected, the saved
        // last account is preferred, matched ignoring case, and otherwise the first account is
        // selected.
        accountComboBox.getItems().setAll(accounts.stream().map(AccountRecord::getEmail).toList());
        if (!accounts.isEmpty() && accountComboBox.getSelectionModel().getSelectedItem() == null) {
            String last = config.getLastAccountEmail();
            if (last != null && accounts.stream().anyMatch(a -> last.equalsIgnoreCase(a.getEmail()))) {
                accountComboBox.getSelectionModel().select(last);
            } else {
                accountComboBox.getSelectionModel().select(0);
            }
        }
        updateConnectionStatus();
    }

    private void restoreSessionAsync(String email) {
        // Skipped while a sync runs so the live session is not replaced. Otherwise the restore
        // runs on a daemon thread.
        if (coordinator == null || coordinator.isRunning()) {
            return;
        }
        Thread worker = new Thread(() -> coordinator.restoreSession(config, email), "picker-session-restore");
        worker.setDaemon(true);
        worker.start();
    }

    private void refreshTokenOnStartup() {
        String email = config.getLastAccountEmail();
        if (email == null || email.isBlank()) {
            return;
        }
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                // Asking for a token at startup makes an expired or revoked grant show as a
                // reconnect-needed status before the user tries to sync.
                authManager.getAccessToken(email);
                return null;
            }
        };
        task.setOnSucceeded(event -> {
            log("Token rafraîchi pour: " + email);
            // On success the picker session restore starts and the account's saved scopes are
            // logged.
            restoreSessionAsync(email);
            AccountRecord account = authManager.getAccounts().stream()
                    .filter(a -> email.equalsIgnoreCase(a.getEmail()))
                    .findFirst()
                    .orElse(null);
            if (account != null && account.getScope() != null && !account.getScope().isBlank()) {
                log("Scopes: " + account.getScope());
            }
        });
        task.setOnFailed(event -> {
            Throwable error = task.getException();
            String message = error != null ? error.getMessage() : "inconnue";
            log("Erreur rafraîchissement token: " + message);
            UiText.setStatus(connectionStatusLabel,
                    "Reconnexion nécessaire : " + UiText.shortStatus(message, 90), "err");
        });
        Thread worker = new Thread(task, "oauth-refresh-startup");
        worker.setDaemon(true);
        worker.start();
    }

    private void applyWindowBounds() {
        if (stage == null) {
            return;
        }
        // The window is maximized by default when nothing is saved.
        Boolean maximized = config.getWindowMaximized();
        if (maximized == null) {
            maximized = Boolean.TRUE;
        }
        Double w = config.getWindowWidth();
        Double h = config.getWindowHeight();
        Double x = config.getWindowX();
        Double y = config.getWindowY();
        // Saved bounds are used only when all four values exist and both sides exceed 200.
        boolean hasBounds = w != null && h != null && x != null && y != null
                && w > 200 && h > 200;
        if (hasBounds) {
            // Only the top-left area, at most 200 by 100, is tested against the screens. For
            // example, x = 3000 with a single 1920-wide screen finds no screen, so the window is
            // centred instead.
            boolean onScreen = !Screen.getScreensForRectangle(
                    x, y, Math.min(w, 200), Math.min(h, 100)).isEmpty();
            if (onScreen) {
                stage.setWidth(w);
                stage.setHeight(h);
                stage.setX(x);
                stage.setY(y);
            } else {
                stage.centerOnScreen();
            }
        }
        stage.setMaximized(maximized);
        // Listeners are added after the bounds are applied, so restoring them does not trigger an
        // immediate save.
        installWindowBoundsListeners();
    }

    private void installWindowBoundsListeners() {
        windowBoundsDebounce = new Timeline(new KeyFrame(Duration.millis(600),
                e -> persistWindowBounds()));
        windowBoundsDebounce.setCycleCount(1);
        // Every move, resize or maximize change restarts the single 600 ms timer, so a drag that
        // fires many events leads to one save 600 ms after the last event.
        ChangeListener<Object> onChange = (obs, oldValue, newValue) -> {
            windowBoundsDebounce.stop();
            windowBoundsDebounce.playFromStart();
        };
        stage.xProperty().addListener(onChange);
        stage.yProperty().addListener(onChange);
        stage.widthProperty().addListener(onChange);
        stage.heightProperty().addListener(onChange);
        stage.maximizedProperty().addListener(onChange);
    }

    private void persistWindowBounds() {
        if (stage == null || configStore == null || config == null) {
            return;
        }
        // Nothing is saved while minimized, so the minimized position is never stored.
        if (stage.isIconified()) {
            return;
        }
        // While maximized only the flag is saved and the last normal bounds are kept, so
        // un-maximizing later restores the earlier size.
        if (!stage.isMaximized()) {
            config.setWindowX(stage.getX());
            config.setWindowY(stage.getY());
            config.setWindowWidth(stage.getWidth());
            config.setWindowHeight(stage.getHeight());
        }
        config.setWindowMaximized(stage.isMaximized());
        configStore.save(config);
    }

    private void updateConnectionStatus() {
        String selected = accountComboBox.getSelectionModel().getSelectedItem();
        // During a connect it shows a busy status and returns before updateAccessGates, so the
        // gates cannot re-enable the connect button in the middle of the flow.
        if (authInProgress) {
            UiText.setStatus(connectionStatusLabel, "Connexion en cours...", "info");
            if (connectButton != null) connectButton.setDisable(true);
            if (clearDataButton != null) clearDataButton.setDisable(true);
            return;
        }
        if (selected == null) {
            UiText.setStatus(connectionStatusLabel, "Déconnecté", null);
        } else if (!hasPickerScope(selected)) {
            UiText.setStatus(connectionStatusLabel,
                    "Connecté: " + selected + " | SCOPE PICKER MANQUANT: Déconnecter puis Connecter",
                    "err");
            log("Le compte " + selected + " n'a pas le scope " + PICKER_SCOPE
                    + ". Activez la Google Photos Picker API sur le projet Cloud, puis Déconnecter -> Connecter.");
        } else {
            UiText.setStatus(connectionStatusLabel, "Connecté: " + selected, "ok");
        }
        updateAccessGates();
    }

    private boolean hasPickerScope(String email) {
        if (authManager == null || email == null) {
            return false;
        }
        // Finds the account by email, ignoring case. A missing account or a null scope counts as
        // having no picker scope.
        return authManager.getAccounts().stream()
                .filter(a -> email.equalsIgnoreCase(a.getEmail()))
                .findFirst()
                .map(a -> a.getScope() != null && a.getScope().contains(PICKER_SCOPE))
                .orElse(false);
    }

    private void checkAccessAsync() {
        String email = accessEmailField != null ? accessEmailField.getText() : null;
        String apiKey = accessApiKeyField != null ? accessApiKeyField.getText() : null;
        // A blank email or key fails here without a network call and revokes access.
        if (email == null || email.isBlank() || apiKey == null || apiKey.isBlank()) {
            accessAllowed = false;
            updateAccessGates();
            UiText.setStatus(accessStatusLabel, "Renseignez email et API key", "warn");
            return;
        }
        UiText.setStatus(accessStatusLabel, "Vérification...", "info");
        // The licence service is queried on a daemon thread, and its result is applied on the FX
        // thread.
        Task<LicenceClient.Check> task = new Task<>() {
            @Override
            protected LicenceClient.Check call() throws Exception {
                return licenceClient.check(email, apiKey);
            }
        };
        task.setOnSucceeded(event -> {
            LicenceClient.Check check = task.getValue();
            accessAllowed = check.allowed();
            // The trial limit is applied only when access is allowed and the answer marks a trial.
            // The expiry shown in About is cleared when access is refused.
            trialGuard.configure(check.allowed() && check.trial(), check.trialLimit());
            aboutPanel.setLicenseExpiresAt(check.allowed() ? check.expiresAt() : null);
            // Text shows remaining trial media and the end date, or only the expiry for a full
            // licence, or the server's message when refused.
            String text = check.allowed()
                    ? (check.trial()
                        ? "Essai gratuit : " + trialGuard.remaining(config.getTrialUsed())
                            + " média(s) restant(s) sur " + check.trialLimit()
                            + ", jusqu'au "
                        : "Autorisé jusqu'au ")
                        + UiText.formatInstant(check.expiresAt())
                    : check.message();
            UiText.setStatus(accessStatusLabel, text, accessAllowed ? "ok" : "err");
            aboutPanel.updateLicense(accessAllowed ? "ok" : "err", text);
            updateAccessGates();
            updateSyncButtons();
            // The one-time Takeout auto import is attempted only after a check succeeds, and it
            // tests accessAllowed itself.
            maybeAutoImportTakeout();
        });
        task.setOnFailed(event -> {
            // A failed call, for example when offline, revokes access until the next successful
            // check.
            accessAllowed = false;
            Throwable error = task.getException();
            aboutPanel.setLicenseExpiresAt(null);
            aboutPanel.updateLicense("err", "Vérification impossible (hors ligne ?)");
            UiText.setStatus(accessStatusLabel,
                    "Erreur accès: " + (error != null ? error.getMessage() : "inconnue")
                            + " (cliquez Vérifier pour réessayer)",
                    "err");
            updateAccessGates();
            updateSyncButtons();
        });
        Thread worker = new Thread(task, "access-check");
        worker.setDaemon(true);
        worker.start();
    }

    @FXML
    private void onRequestTrial() {
        String email = accessEmailField != null ? accessEmailField.getText() : null;
        // Only a basic local check is made, that the email contains an at sign.
        if (email == null || email.isBlank() || !email.contains("@")) {
            UiText.setStatus(accessStatusLabel, "Saisissez d'abord l'e-mail de votre compte Google", "warn");
            if (accessEmailField != null) accessEmailField.requestFocus();
            return;
        }
        persistAccessFields();
        // The trial button stays disabled during the request and is re-enabled by either handler.
        if (trialButton != null) trialButton.setDisable(true);
        UiText.setStatus(accessStatusLabel, "Demande d'essai en cours…", "info");
        Task<LicenceClient.TrialResponse> task = new Task<>() {
            @Override
            protected LicenceClient.TrialResponse call() throws Exception {
                return licenceClient.requestTrial(email);
            }
        };
        task.setOnSucceeded(event -> {
            LicenceClient.TrialResponse r = task.getValue();
            UiText.setStatus(accessStatusLabel, r.message(), r.ok() ? "ok" : "err");
            log("Essai gratuit : " + r.message());
            // On success the key field asks the user to paste the key received by email, then run
            // the check.
            if (r.ok() && accessApiKeyField != null) {
                accessApiKeyField.setPromptText("Collez la clé reçue par e-mail, puis Vérifier");
                accessApiKeyField.requestFocus();
            }
            if (trialButton != null) trialButton.setDisable(false);
        });
        task.setOnFailed(event -> {
            Throwable error = task.getException();
            UiText.setStatus(accessStatusLabel,
                    "Demande impossible : " + (error != null ? error.getMessage() : "inconnue"), "err");
            if (trialButton != null) trialButton.setDisable(false);
        });
        Thread worker = new Thread(task, "trial-request");
        worker.setDaemon(true);
        worker.start();
    }

    private void persistAccessFields() {
        if (config == null || configStore == null) {
            return;
        }
        String email = accessEmailField != null ? accessEmailField.getText() : null;
        String apiKey = accessApiKeyField != null ? accessApiKeyField.getText() : null;
        // Blank or whitespace-only values are stored as null, which keeps the null tests used by
        // onboarding and the startup licence check in line with an empty field.
        config.setAccessEmail(email != null && !email.isBlank() ? email : null);
        config.setAccessApiKey(apiKey != null && !apiKey.isBlank() ? apiKey : null);
        configStore.save(config);
    }

    @Override
    public void updateSyncButtons() {
        boolean running = coordinator != null && coordinator.isRunning();
        boolean paused = coordinator != null && coordinator.isPaused();
        boolean importing = takeoutPanel.isImporting();
        if (startButton != null) {
            // Start and retry are disabled while a sync runs, a Takeout import runs, or access is
            // not validated.
            startButton.setDisable(running || importing || !accessAllowed);
        }
        takeoutPanel.updateButtons();
        if (pauseButton != null) {
            // Pause needs a running, unpaused sync; resume needs a running, paused one.
            pauseButton.setDisable(!running || paused);
        }
        if (resumeButton != null) {
            resumeButton.setDisable(!running || !paused);
        }
        if (stopButton != null) {
            stopButton.setDisable(!running);
        }
        if (retryFailedButton != null) {
            // The retry button is hidden and takes no layout space when there are no failed items;
            // otherwise its label shows the count, for example Réessayer les échecs (3).
            int failed = coordinator != null ? coordinator.getFailedItems().size() : 0;
            boolean show = failed > 0;
            retryFailedButton.setVisible(show);
            retryFailedButton.setManaged(show);
            retryFailedButton.setText("Réessayer les échecs (" + failed + ")");
            retryFailedButton.setDisable(running || importing || !accessAllowed);
        }
    }

    private void updateAccessGates() {
        // Connect and clear-data are enabled only with validated access, a matching email and no
        // accounts yet. Once any account exists both stay disabled until every account is
        // disconnected.
        boolean hasAccounts = accountComboBox != null && !accountComboBox.getItems().isEmpty();
        boolean emailMatch = isAccessEmailMatchingSelectedAccount();
        if (accessMismatchLabel != null) {
            accessMismatchLabel.setVisible(!emailMatch);
            accessMismatchLabel.setManaged(!emailMatch);
        }
        if (connectButton != null) {
            connectButton.setDisable(!accessAllowed || hasAccounts || !emailMatch);
        }
        if (clearDataButton != null) {
            clearDataButton.setDisable(!accessAllowed || hasAccounts || !emailMatch);
        }
    }

    private boolean isAccessEmailMatchingSelectedAccount() {
        if (accessEmailField == null || accountComboBox == null) {
            return true;
        }
        String accessEmail = accessEmailField.getText();
        String selected = accountComboBox.getSelectionModel().getSelectedItem();
        // A blank access email never matches, which keeps sync and connect blocked until an email
        // is entered.
        if (accessEmail == null || accessEmail.isBlank()) {
            return false;
        }
        // With no account selected yet the check passes, so a first connect is still possible.
        if (selected == null || selected.isBlank()) {
            return true;
        }
        return accessEmail.trim().equalsIgnoreCase(selected.trim());
    }

    @FXML
    private void onRefreshLocalStats() {
        refreshLocalStatsAsync();
    }

    @FXML
    private void onCheckThumbnails() {
        thumbnailPanel.verifyAndCreateMissing();
    }

    @FXML
    private void onVideoThumbnails() {
        thumbnailPanel.installFfmpeg();
    }

    private void setupCoverage() {
        if (coverageContainer == null) {
            return;
        }
        // The coverage view stores its marks in the config folder and gets callbacks for logging,
        // copying a month into the Picker search, and jumping to that month in the gallery.
        coverageView = new CoverageView(new CoverageMarksStore(
                configStore.getConfigPath().getParent().resolve("coverage-marks.properties")),
                this::log, this::searchMonthInPicker, this::showMonthInGallery);
        coverageContainer.getChildren().setAll(coverageView);
        VBox.setVgrow(coverageView, Priority.ALWAYS);
        coverageView.setOnReport(this::updateCoveredMonths);
        coverageView.setOnVerify(() -> {
            // An integrity check needs an existing download folder. The dialog is given the
            // thumbnail repair and a library refresh as follow-up actions.
            if (config.getDownloadDir() == null || !Files.isDirectory(config.getDownloadDir())) {
                log("Choisissez d'abord le dossier de sauvegarde");
                return;
            }
            new IntegrityDialog(stage, config.getDownloadDir(), this::log,
                    thumbnailPanel::verifyAndCreateMissing, this::refreshLibraryViews).show();
        });
        // The root is read through a supplier each time, so a download folder chosen later is used
        // on the next refresh.
        coverageView.setRootSupplier(() -> config != null ? config.getDownloadDir() : null);
        coverageView.refresh();
        if (mainTabPane != null) {
            // The view refreshes again each time the tab titled Couverture is selected, so that
            // text has to match the FXML.
            mainTabPane.getSelectionModel().selectedItemProperty().addListener((obs, oldTab, tab) -> {
                if (tab != null && "Couverture".equals(tab.getText())) {
                    coverageView.refresh();
                }
            });
        }
    }

    private void setupGallery() {
        if (galleryContainer == null) {
            return;
        }
        // The gallery gets its own reload callback, a ratio cache file in the config folder, and
        // the orientation fix from the thumbnail panel, which reports its status back into the
        // gallery.
        galleryView = new GalleryView(this::log, this::refreshViewerAsync);
        galleryView.setRatioCacheFile(configStore.getConfigPath().getParent()
                .resolve("gallery-ratios.txt"));
        galleryView.setOnFixOrientation(thumbnailPanel::fixOrientation);
        thumbnailPanel.setGalleryStatus(galleryView::setStatus);
        galleryView.setOnFindDuplicates(() -> {
            if (config == null || config.getDownloadDir() == null
                    || !Files.isDirectory(config.getDownloadDir())) {
                log("Choisissez d'abord le dossier de sauvegarde");
                return;
            }
            // Duplicate handling is refused while a sync or import runs, since either one could be
            // writing files in the folder being scanned.
            if (isSyncRunning() || takeoutPanel.isImporting()) {
                log("Attendez la fin de la synchronisation ou de l'import avant de traiter les doublons");
                return;
            }
            new DuplicatesDialog(stage, config.getDownloadDir(), this::log,
                    this::refreshLibraryViews).show();
        });
        galleryContainer.getChildren().setAll(galleryView);
        refreshViewerAsync();
    }

    private void showMonthInGallery(YearMonth month) {
        if (mainTabPane != null) {
            // Finds the gallery tab by its visible title before asking the gallery to scroll to
            // that month.
            mainTabPane.getTabs().stream().filter(tab -> "Galerie".equals(tab.getText()))
                    .findFirst().ifPresent(tab -> mainTabPane.getSelectionModel().select(tab));
        }
        if (galleryView != null) galleryView.showMonth(month);
    }

    private void refreshCoverage() {
        if (coverageView != null) {
            coverageView.refresh();
        }
    }

    /**
     * Counts one-second UI ticks while a sync or import runs and is reset to 0 when idle.
     */
    private int coverageTicks;

    private void tickCoverageWhileRunning() {
        boolean running = (coordinator != null && coordinator.isRunning()) || takeoutPanel.isImporting();
        if (!running) {
            coverageTicks = 0;
            return;
        }
        coverageTicks++;
        // With the one-second timer, every 20th tick rebuilds coverage about every 20 seconds
        // during long jobs, for example at ticks 20, 40 and 60.
        if (coverageTicks % 20 == 0) {
            refreshCoverage();
        }
    }

    private void searchMonthInPicker(YearMonth month) {
        // The month label is copied to the clipboard for pasting into the Picker's search box.
        String term = CoverageView.label(month);
        ClipboardContent content = new ClipboardContent();
        content.putString(term);
        Clipboard.getSystemClipboard().setContent(content);
        log("« " + term + " » copié : collez-le dans la recherche du Picker.");
        if (mainTabPane != null) {
            mainTabPane.getSelectionModel().select(0);
        }
        String url = pickerUrlField != null ? pickerUrlField.getText() : null;
        // Reuses the current picker URL, or creates a new session through onCreateSession, with
        // all its checks, when none exists yet.
        if (url == null || url.isBlank()) {
            onCreateSession();
        } else {
            openInBrowser(url);
        }
    }

    private void loadSummaryStats() {
        if (statsStore == null) {
            return;
        }
        // Shows the saved totals of the last session in the progress label until the first live
        // stats update replaces them.
        SyncStats stats = statsStore.read();
        String summary = String.format(
                "Dernière session : %d fichiers | %d photos | %d vidéos | Poids: %s",
                stats.getTotalFilesDownloaded(),
                stats.getPhotosDownloaded(),
                stats.getVideosDownloaded(),
                UiText.formatBytes(stats.getBytesDownloaded())
        );
        progressLabel.setText(summary);
        if (appTotalsLabel != null) {
            appTotalsLabel.setText(String.format(
                    "Téléchargé par l'app (dernière session) : %d fichiers · %s",
                    stats.getTotalFilesDownloaded(),
                    UiText.formatBytes(stats.getBytesDownloaded())
            ));
        }
    }

    private void setConnectUiBusy(boolean busy) {
        // Disables connect and account selection during the OAuth flow, so the selected account
        // cannot change while the connect is running.
        if (connectButton != null) {
            connectButton.setDisable(busy);
        }
        if (accountComboBox != null) {
            accountComboBox.setDisable(busy);
        }
    }

    private boolean ensureClientSecret() {
        if (config.getClientSecretPath() == null || config.getClientSecretPath().isBlank()) {
            log("Veuillez charger le client_secret.json");
            return false;
        }
        // When a path is saved but AuthManager has no client config yet, loading is retried once.
        // Read errors are logged by the reload, not here.
        if (!authManager.hasClientConfig()) {
            reloadClientSecretIfPresent();
        }
        return authManager.hasClientConfig();
    }

    private void reloadClientSecretIfPresent() {
        if (config.getClientSecretPath() == null || config.getClientSecretPath().isBlank()) {
            return;
        }
        try {
            // An IOException is logged and leaves AuthManager without client config, so
            // ensureClientSecret then returns false.
            authManager.loadClientConfig(Path.of(config.getClientSecretPath()));
            log("OAuth config chargé");
        } catch (IOException e) {
            log("Erreur chargement client_secret.json: " + e.getMessage());
        }
    }

    private String selectedAccount() {
        // Returns null, after logging, when no account is chosen or the client secret cannot be
        // loaded; callers just return on null.
        String account = accountComboBox.getSelectionModel().getSelectedItem();
        if (account == null || account.isBlank()) {
            log("Sélectionnez un compte Google");
            return null;
        }
        if (!ensureClientSecret()) {
            return null;
        }
        return account;
    }

    private static class WorkerStatusCell extends ListCell<String> {
        /**
         * Each cell builds one row of a small indeterminate spinner and a label, and reuses that
         * row for every item the recycled cell shows.
         */
        private final ProgressIndicator indicator = new ProgressIndicator();
        private final Label label = new Label();
        private final HBox container = new HBox(8, indicator, label);

        private WorkerStatusCell() {
            indicator.setPrefSize(12, 12);
            indicator.setMaxSize(12, 12);
            indicator.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);
            indicator.setVisible(false);
            HBox.setHgrow(label, Priority.ALWAYS);
        }

        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            // Empty cells must clear both text and graphic, or a reused cell would keep showing an
            // earlier worker's row.
            if (empty || item == null) {
                setText(null);
                setGraphic(null);
                return;
            }
            // The spinner appears only when the status text contains "download", "thumb",
            // "verify" or "import". This depends on the wording of WorkerStatus.toString.
            boolean active = item.contains("download") || item.contains("thumb") || item.contains("verify")
                    || item.contains("import");
            indicator.setVisible(active);
            label.setText(item);
            setGraphic(container);
        }
    }
}
