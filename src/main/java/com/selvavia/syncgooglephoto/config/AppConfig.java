/*
 * Holds every persisted application setting in one mutable bean: the download and mirror folders,
 * worker thread count, last sync page token, session and account, client secret path, access
 * credentials, saved window geometry and tab, and Takeout, trial, reminder and onboarding
 * preferences. The constructor sets only the first fourteen values; the later fields keep their
 * declared defaults until their setters run. ConfigStore builds an instance in load() by calling
 * the constructor and then those setters, and writes it back through the getters in save(). Only
 * the trial time, reminder delay and Takeout source setters adjust what they receive.
 */
package com.selvavia.syncgooglephoto.config;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AppConfig {
    private Path downloadDir;
    /**
     * Not checked here, so zero or negative values can be stored; ConfigStore.load replaces a
     * stored value below 1 with 4.
     */
    private int threadCount;
    /**
     * These strings are null when nothing is stored: ConfigStore.load turns an empty or missing
     * property into null, and save leaves the key out for null.
     */
    private String lastPageToken;
    private String lastSessionId;
    private String lastAccountEmail;
    private String clientSecretPath;
    private String accessEmail;
    private String accessApiKey;
    /**
     * Boxed so that null can mean no saved geometry; save writes none of these keys while they are
     * null.
     */
    private Double windowX;
    private Double windowY;
    private Double windowWidth;
    private Double windowHeight;
    private Boolean windowMaximized;
    private Integer lastTabIndex;

    /** Chaîner automatiquement les sessions. */
    private boolean chainSessions = true;
    /** Clés des sources Takeout choisies. */
    private List<String> takeoutSources = new ArrayList<>();
    /** Inclure les photos modifiées dans l'import Takeout. */
    private boolean takeoutIncludeEdited = true;
    /** Temps consommé de la période d'essai. */
    private long trialUsed;

    private boolean startupLaunch;        // lancer au démarrage
    private int reminderDays = 30;        // délai de rappel en jours (0 à 365)
    private boolean takeoutAuto;          // mode automatique Takeout
    private Path mirrorDir;               // dossier miroir (facultatif)
    private String lastBackupAt;          // date de la dernière sauvegarde
    private boolean onboardingDone;       // assistant premier lancement terminé

    /**
     * Arguments are not in field order: accessEmail and accessApiKey come after windowMaximized
     * and before lastTabIndex. Fields declared after lastTabIndex are not parameters, so a new
     * instance has chainSessions and takeoutIncludeEdited true, reminderDays 30, trialUsed 0, and
     * the other later fields false or null.
     */
    public AppConfig(Path downloadDir, int threadCount, String lastPageToken, String lastSessionId, String lastAccountEmail, String clientSecretPath, Double windowX, Double windowY,
            Double windowWidth,
            Double windowHeight,
            Boolean windowMaximized,
            String accessEmail,
            String accessApiKey,
            Integer lastTabIndex) {
        this.downloadDir = downloadDir;
        this.threadCount = threadCount;
        this.lastPageToken = lastPageToken;
        this.lastSessionId = lastSessionId;
        this.lastAccountEmail = lastAccountEmail;
        this.clientSecretPath = clientSecretPath;
        this.windowX = windowX;
        this.windowY = windowY;
        this.windowWidth = windowWidth;
        this.windowHeight = windowHeight;
        this.windowMaximized = windowMaximized;
        this.accessEmail = accessEmail;
        this.accessApiKey = accessApiKey;
        this.lastTabIndex = lastTabIndex;
    }

    public Path getDownloadDir() {
        return downloadDir;
    }

    public void setDownloadDir(Path downloadDir) {
        this.downloadDir = downloadDir;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public String getLastPageToken() {
        return lastPageToken;
    }

    public void setLastPageToken(String lastPageToken) {
        this.lastPageToken = lastPageToken;
    }

    public String getLastSessionId() {
        return lastSessionId;
    }

    public void setLastSessionId(String lastSessionId) {
        this.lastSessionId = lastSessionId;
    }

    public String getLastAccountEmail() {
        return lastAccountEmail;
    }

    public void setLastAccountEmail(String lastAccountEmail) {
        this.lastAccountEmail = lastAccountEmail;
    }

    public String getClientSecretPath() {
        return clientSecretPath;
    }

    public void setClientSecretPath(String clientSecretPath) {
        this.clientSecretPath = clientSecretPath;
    }

    public String getAccessEmail() {
        return accessEmail;
    }

    public void setAccessEmail(String accessEmail) {
        this.accessEmail = accessEmail;
    }

    public String getAccessApiKey() {
        return accessApiKey;
    }

    public void setAccessApiKey(String accessApiKey) {
        this.accessApiKey = accessApiKey;
    }

    public Double getWindowX() {
        return windowX;
    }

    public void setWindowX(Double windowX) {
        this.windowX = windowX;
    }

    public Double getWindowY() {
        return windowY;
    }

    public void setWindowY(Double windowY) {
        this.windowY = windowY;
    }

    public Double getWindowWidth() {
        return windowWidth;
    }

    public void setWindowWidth(Double windowWidth) {
        this.windowWidth = windowWidth;
    }

    public Double getWindowHeight() {
        return windowHeight;
    }

    public void setWindowHeight(Double windowHeight) {
        this.windowHeight = windowHeight;
    }

    public Boolean getWindowMaximized() {
        return windowMaximized;
    }

    public void setWindowMaximized(Boolean windowMaximized) {
        this.windowMaximized = windowMaximized;
    }

    public Integer getLastTabIndex() {
        return lastTabIndex;
    }

    public void setLastTabIndex(Integer lastTabIndex) {
        this.lastTabIndex = lastTabIndex;
    }

    /**
     * True only when a download folder is set; a freshly loaded config has none when the property
     * was missing or blank.
     */
    public boolean hasDownloadDir() {
        return downloadDir != null;
    }

    /**
     * Lists the constructor-set fields except accessEmail and accessApiKey, and none of the fields
     * declared after lastTabIndex.
     */
    @Override
    public String toString() {
        return "AppConfig{" +
                "downloadDir=" + downloadDir +
                ", threadCount=" + threadCount +
                ", lastPageToken='" + lastPageToken + '\'' +
                ", lastSessionId='" + lastSessionId + '\'' +
                ", lastAccountEmail='" + lastAccountEmail + '\'' +
                ", clientSecretPath='" + clientSecretPath + '\'' +
                ", windowX=" + windowX +
                ", windowY=" + windowY +
                ", windowWidth=" + windowWidth +
                ", windowHeight=" + windowHeight +
                ", windowMaximized=" + windowMaximized +
                ", lastTabIndex=" + lastTabIndex +
                '}';
    }

    /**
     * Compares threadCount and the eleven object fields below. Two configs that differ only in
     * accessEmail, accessApiKey or a field declared after lastTabIndex are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        AppConfig appConfig = (AppConfig) o;
        return threadCount == appConfig.threadCount &&
                Objects.equals(downloadDir, appConfig.downloadDir) &&
                Objects.equals(lastPageToken, appConfig.lastPageToken) &&
                Objects.equals(lastSessionId, appConfig.lastSessionId) &&
                Objects.equals(lastAccountEmail, appConfig.lastAccountEmail) &&
                Objects.equals(clientSecretPath, appConfig.clientSecretPath) &&
                Objects.equals(windowX, appConfig.windowX) &&
                Objects.equals(windowY, appConfig.windowY) &&
                Objects.equals(windowWidth, appConfig.windowWidth) &&
                Objects.equals(windowHeight, appConfig.windowHeight) &&
                Objects.equals(windowMaximized, appConfig.windowMaximized) &&
                Objects.equals(lastTabIndex, appConfig.lastTabIndex);
    }

    /**
     * Hashes the same twelve values that equals compares; a field added to one method must be
     * added to the other to keep equal objects at equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(downloadDir, threadCount, lastPageToken, lastSessionId, lastAccountEmail, clientSecretPath, windowX, windowY, windowWidth, windowHeight, windowMaximized, lastTabIndex);
    }

    public boolean isChainSessions() {
        return chainSessions;
    }

    public void setChainSessions(boolean chainSessions) {
        this.chainSessions = chainSessions;
    }

    /**
     * Returns the stored list itself, not a copy, so adding or removing entries through it changes
     * this config directly.
     */
    public List<String> getTakeoutSources() {
        return takeoutSources;
    }

    /**
     * Stores a copy, so later changes to the caller's list do not reach this config; null becomes
     * an empty list, so the field is never null.
     */
    public void setTakeoutSources(List<String> takeoutSources) {
        this.takeoutSources = takeoutSources != null ? new ArrayList<>(takeoutSources) : new ArrayList<>();
    }

    public boolean isTakeoutIncludeEdited() {
        return takeoutIncludeEdited;
    }

    public void setTakeoutIncludeEdited(boolean takeoutIncludeEdited) {
        this.takeoutIncludeEdited = takeoutIncludeEdited;
    }

    public long getTrialUsed() {
        return trialUsed;
    }

    /**
     * Clamps negatives to zero: -5 is stored as 0 and 120 stays 120. ConfigStore.load also falls
     * back to 0 when the stored text is not a number.
     */
    public void setTrialUsed(long trialUsed) {
        this.trialUsed = Math.max(0L, trialUsed);
    }

    public boolean isStartupLaunch() {
        return startupLaunch;
    }

    public void setStartupLaunch(boolean startupLaunch) {
        this.startupLaunch = startupLaunch;
    }

    public int getReminderDays() {
        return reminderDays;
    }

    /**
     * Clamps into 0..365: 400 becomes 365, -3 becomes 0 and 30 is kept unchanged.
     */
    public void setReminderDays(int reminderDays) {
        this.reminderDays = Math.max(0, Math.min(365, reminderDays));
    }

    public boolean isTakeoutAuto() {
        return takeoutAuto;
    }

    public void setTakeoutAuto(boolean takeoutAuto) {
        this.takeoutAuto = takeoutAuto;
    }

    public Path getMirrorDir() {
        return mirrorDir;
    }

    public void setMirrorDir(Path mirrorDir) {
        this.mirrorDir = mirrorDir;
    }

    public String getLastBackupAt() {
        return lastBackupAt;
    }

    public void setLastBackupAt(String lastBackupAt) {
        this.lastBackupAt = lastBackupAt;
    }

    public boolean isOnboardingDone() {
        return onboardingDone;
    }

    public void setOnboardingDone(boolean onboardingDone) {
        this.onboardingDone = onboardingDone;
    }
}
