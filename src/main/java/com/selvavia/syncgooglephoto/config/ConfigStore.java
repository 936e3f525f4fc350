/*
 * Reads and writes an AppConfig as a Java properties file at one fixed path, with one key per
 * setting. load() parses each key into its typed field. Missing, blank or unparsable values become
 * null or a default, so a missing file yields a usable config. save() builds a fresh property set
 * from the getters and overwrites the whole file, leaving out keys whose values are null; a later
 * load turns those absent keys back into nulls. Read and write failures surface as
 * IllegalStateException wrapping the IOException.
 */
package com.selvavia.syncgooglephoto.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ConfigStore {
    private static final String KEY_DOWNLOAD_DIR = "download.dir";
    private static final String KEY_THREAD_COUNT = "thread.count";
    private static final String KEY_LAST_PAGE_TOKEN = "sync.last.page.token";
    private static final String KEY_LAST_SESSION_ID = "sync.last.session.id";
    private static final String KEY_LAST_ACCOUNT = "auth.last.account";
    private static final String KEY_CLIENT_SECRET_PATH = "auth.client.secret.path";
    private static final String KEY_ACCESS_EMAIL = "auth.access.email";
    private static final String KEY_ACCESS_API_KEY = "auth.access.api_key";
    private static final String KEY_WINDOW_X = "ui.window.x";
    private static final String KEY_WINDOW_Y = "ui.window.y";
    private static final String KEY_WINDOW_WIDTH = "ui.window.width";
    private static final String KEY_WINDOW_HEIGHT = "ui.window.height";
    private static final String KEY_WINDOW_MAXIMIZED = "ui.window.maximized";
    private static final String KEY_LAST_TAB = "ui.last.tab";
    private static final String KEY_CHAIN_SESSIONS = "sync.chain.sessions";
    private static final String KEY_TAKEOUT_SOURCES = "takeout.sources"; // "key1|key2"
    private static final String KEY_TAKEOUT_EDITED = "takeout.include_edited";
    private static final String KEY_TRIAL_USED = "trial.used";
    private static final String KEY_STARTUP_LAUNCH = "startup.launch";
    private static final String KEY_REMINDER_DAYS = "reminder.days";
    private static final String KEY_TAKEOUT_AUTO = "takeout.auto";
    private static final String KEY_MIRROR_DIR = "mirror.dir";
    private static final String KEY_LAST_BACKUP = "backup.last";
    private static final String KEY_ONBOARDING = "onboarding.done";

    /**
     * Fixed for the store's lifetime; both load and save use this exact file.
     */
    private final Path configPath;

    public ConfigStore(Path configPath) {
        this.configPath = configPath;
    }

    /**
     * Resolves to .syncgooglephoto/config.properties under the user's home directory; the folder
     * need not exist yet because save creates it.
     */
    public static ConfigStore defaultStore() {
        Path path = Paths.get(System.getProperty("user.home"), ".syncgooglephoto", "config.properties");
        return new ConfigStore(path);
    }

    public Path getConfigPath() {
        return configPath;
    }

    /**
     * The constructor-set fields are parsed first and passed in one call, then the fields it does
     * not accept are applied through setters so their own rules run, such as the reminder clamp.
     */
    public AppConfig load() {
        Properties properties = new Properties();
        // With no file, every getProperty below falls back to its default, giving an empty-path
        // config with 4 threads.
        if (Files.exists(configPath)) {
            try (InputStream in = Files.newInputStream(configPath)) {
                properties.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Impossible de lire la configuration", e);
            }
        }

        // Each value is trimmed before use, so a line holding only spaces counts as empty.
        String downloadDirValue = properties.getProperty(KEY_DOWNLOAD_DIR, "").trim();
        String threadValue = properties.getProperty(KEY_THREAD_COUNT, "4").trim();
        String lastPageTokenValue = properties.getProperty(KEY_LAST_PAGE_TOKEN, "").trim();
        String lastSessionIdValue = properties.getProperty(KEY_LAST_SESSION_ID, "").trim();
        String lastAccountValue = properties.getProperty(KEY_LAST_ACCOUNT, "").trim();
        String clientSecretPathValue = properties.getProperty(KEY_CLIENT_SECRET_PATH, "").trim();
        String accessEmailValue = properties.getProperty(KEY_ACCESS_EMAIL, "").trim();
        String accessApiKeyValue = properties.getProperty(KEY_ACCESS_API_KEY, "").trim();
        String windowXValue = properties.getProperty(KEY_WINDOW_X, "").trim();
        String windowYValue = properties.getProperty(KEY_WINDOW_Y, "").trim();
        String windowWidthValue = properties.getProperty(KEY_WINDOW_WIDTH, "").trim();
        String windowHeightValue = properties.getProperty(KEY_WINDOW_HEIGHT, "").trim();
        String windowMaximizedValue = properties.getProperty(KEY_WINDOW_MAXIMIZED, "").trim();
        String lastTabValue = properties.getProperty(KEY_LAST_TAB, "").trim();

        // Blank strings become null rather than empty values, matching save, which skips null
        // fields; this keeps a save-then-load round trip stable.
        Path downloadDir = downloadDirValue.isEmpty() ? null : Paths.get(downloadDirValue);
        int threadCount = parseThreadCount(threadValue, 4);
        String lastPageToken = lastPageTokenValue.isEmpty() ? null : lastPageTokenValue;
        String lastSessionId = lastSessionIdValue.isEmpty() ? null : lastSessionIdValue;
        String lastAccount = lastAccountValue.isEmpty() ? null : lastAccountValue;
        String clientSecretPath = clientSecretPathValue.isEmpty() ? null : clientSecretPathValue;
        String accessEmail = accessEmailValue.isEmpty() ? null : accessEmailValue;
        String accessApiKey = accessApiKeyValue.isEmpty() ? null : accessApiKeyValue;
        Double windowX = parseDouble(windowXValue);
        Double windowY = parseDouble(windowYValue);
        Double windowWidth = parseDouble(windowWidthValue);
        Double windowHeight = parseDouble(windowHeightValue);
        Boolean windowMaximized = parseBoolean(windowMaximizedValue);
        Integer lastTabIndex = parseInteger(lastTabValue);

        AppConfig config = new AppConfig(
                downloadDir,
                threadCount,
                lastPageToken,
                lastSessionId,
                lastAccount,
                clientSecretPath,
                windowX,
                windowY,
                windowWidth,
                windowHeight,
                windowMaximized,
                accessEmail,
                accessApiKey,
                lastTabIndex);

        // Absent or blank means true. Any text other than "true" in any letter case, such as
        // "yes", parses to false and turns chaining off.
        Boolean chain = parseBoolean(properties.getProperty(KEY_CHAIN_SESSIONS, "").trim());
        config.setChainSessions(chain == null || chain);

        // Splits on a literal "|" and drops blank pieces: " a| |b " gives ["a", "b"]. When the
        // property is empty the config keeps its default empty list.
        String src = properties.getProperty(KEY_TAKEOUT_SOURCES, "").trim();
        if (!src.isEmpty()) {
            List<String> list = new ArrayList<>();
            for (String part : src.split("\\|")) {
                if (!part.isBlank()) {
                    list.add(part.trim());
                }
            }
            config.setTakeoutSources(list);
        }

        // Same rule as chaining: defaults to true when the key is missing or blank.
        Boolean edited = parseBoolean(properties.getProperty(KEY_TAKEOUT_EDITED, "").trim());
        config.setTakeoutIncludeEdited(edited == null || edited);

        // Unparsable text such as "abc" falls back to 0; a negative number parses but the setter
        // clamps it to 0.
        try {
            config.setTrialUsed(Long.parseLong(properties.getProperty(KEY_TRIAL_USED, "0").trim()));
        } catch (NumberFormatException e) {
            config.setTrialUsed(0L);
        }

        // Unlike chaining, a missing or blank value means false here, and the same holds for
        // takeoutAuto and onboarding below.
        Boolean startup = parseBoolean(properties.getProperty(KEY_STARTUP_LAUNCH, "").trim());
        config.setStartupLaunch(startup != null && startup);

        // A missing or non-integer value gives 30; a parsed value passes through the setter, so
        // "500" ends as 365.
        Integer reminderDays = parseInteger(properties.getProperty(KEY_REMINDER_DAYS, "").trim());
        config.setReminderDays(reminderDays != null ? reminderDays : 30);

        Boolean takeoutAuto = parseBoolean(properties.getProperty(KEY_TAKEOUT_AUTO, "").trim());
        config.setTakeoutAuto(takeoutAuto != null && takeoutAuto);

        // Blank means no mirror folder, mapped to null like the download folder.
        String mirror = properties.getProperty(KEY_MIRROR_DIR, "").trim();
        config.setMirrorDir(mirror.isEmpty() ? null : Paths.get(mirror));

        String backup = properties.getProperty(KEY_LAST_BACKUP, "").trim();
        config.setLastBackupAt(backup.isEmpty() ? null : backup);

        Boolean onboarding = parseBoolean(properties.getProperty(KEY_ONBOARDING, "").trim());
        config.setOnboardingDone(onboarding != null && onboarding);

        return config;
    }

    /**
     * Starts from an empty property set rather than the file's current contents, so keys not
     * written here disappear from the file on each save.
     */
    public void save(AppConfig config) {
        Properties properties = new Properties();
        // Null values are skipped instead of being written as empty text; load maps the missing
        // key back to null.
        if (config.getDownloadDir() != null) {
            properties.setProperty(KEY_DOWNLOAD_DIR, config.getDownloadDir().toString());
        }
        properties.setProperty(KEY_THREAD_COUNT, String.valueOf(config.getThreadCount()));
        properties.setProperty(KEY_CHAIN_SESSIONS, String.valueOf(config.isChainSessions()));
        // An empty list writes an empty value, which load leaves as the default empty list. An
        // entry that itself contains "|" comes back from load as separate entries.
        properties.setProperty(KEY_TAKEOUT_SOURCES, String.join("|", config.getTakeoutSources()));
        properties.setProperty(KEY_TAKEOUT_EDITED, String.valueOf(config.isTakeoutIncludeEdited()));
        properties.setProperty(KEY_TRIAL_USED, String.valueOf(config.getTrialUsed()));
        properties.setProperty(KEY_STARTUP_LAUNCH, String.valueOf(config.isStartupLaunch()));
        properties.setProperty(KEY_REMINDER_DAYS, String.valueOf(config.getReminderDays()));
        properties.setProperty(KEY_TAKEOUT_AUTO, String.valueOf(config.isTakeoutAuto()));
        if (config.getMirrorDir() != null) {
            properties.setProperty(KEY_MIRROR_DIR, config.getMirrorDir().toString());
        }
        if (config.getLastBackupAt() != null) {
            properties.setProperty(KEY_LAST_BACKUP, config.getLastBackupAt());
        }
        properties.setProperty(KEY_ONBOARDING, String.valueOf(config.isOnboardingDone()));
        if (config.getLastPageToken() != null) {
            properties.setProperty(KEY_LAST_PAGE_TOKEN, config.getLastPageToken());
        }
        if (config.getLastSessionId() != null) {
            properties.setProperty(KEY_LAST_SESSION_ID, config.getLastSessionId());
        }
        if (config.getLastAccountEmail() != null) {
            properties.setProperty(KEY_LAST_ACCOUNT, config.getLastAccountEmail());
        }
        if (config.getClientSecretPath() != null) {
            properties.setProperty(KEY_CLIENT_SECRET_PATH, config.getClientSecretPath());
        }
        if (config.getAccessEmail() != null) {
            properties.setProperty(KEY_ACCESS_EMAIL, config.getAccessEmail());
        }
        if (config.getAccessApiKey() != null) {
            properties.setProperty(KEY_ACCESS_API_KEY, config.getAccessApiKey());
        }
        if (config.getWindowX() != null) {
            properties.setProperty(KEY_WINDOW_X, String.valueOf(config.getWindowX()));
        }
        if (config.getWindowY() != null) {
            properties.setProperty(KEY_WINDOW_Y, String.valueOf(config.getWindowY()));
        }
        if (config.getWindowWidth() != null) {
            properties.setProperty(KEY_WINDOW_WIDTH, String.valueOf(config.getWindowWidth()));
        }
        if (config.getWindowHeight() != null) {
            properties.setProperty(KEY_WINDOW_HEIGHT, String.valueOf(config.getWindowHeight()));
        }
        if (config.getWindowMaximized() != null) {
            properties.setProperty(KEY_WINDOW_MAXIMIZED, String.valueOf(config.getWindowMaximized()));
        }
        if (config.getLastTabIndex() != null) {
            properties.setProperty(KEY_LAST_TAB, String.valueOf(config.getLastTabIndex()));
        }

        // Creates the parent folders on first save; newOutputStream then replaces any existing
        // file rather than appending to it.
        try {
            Files.createDirectories(configPath.getParent());
            try (OutputStream out = Files.newOutputStream(configPath)) {
                properties.store(out, "Sync Google Photos configuration");
            }
        } catch (IOException e) {
            throw new IllegalStateException("Impossible d'enregistrer la configuration", e);
        }
    }

    /**
     * Falls back on both non-numeric text and values below 1: "0" gives 4, "x" gives 4, "8" gives
     * 8.
     */
    private int parseThreadCount(String value, int fallback) {
        try {
            int parsed = Integer.parseInt(value);
            return parsed < 1 ? fallback : parsed;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Returns null instead of throwing, so a corrupt window value only drops that coordinate
     * rather than failing the whole load.
     */
    private Double parseDouble(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Null for missing or blank input, so callers can tell "not set" apart from false and choose
     * their own default.
     */
    private Boolean parseBoolean(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        return Boolean.parseBoolean(value);
    }

    /**
     * Null for blank input and for text that is not a whole int, such as "2.5" or a value beyond
     * the int range.
     */
    private Integer parseInteger(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
