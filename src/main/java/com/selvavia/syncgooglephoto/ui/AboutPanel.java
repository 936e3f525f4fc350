/*
 * Fills and refreshes the "À propos" panel from the fifteen nodes the caller passes in a record,
 * reading configuration, the config store and the log through the PanelHost. setup fills the
 * static labels and then calls updateLicense, which reads the expiry text stored by
 * setLicenseExpiresAt, so that text must be set before a refresh for the countdown to appear.
 * checkUpdate runs the update check on a daemon thread, and its handlers, back on the FX thread,
 * keep any update found in a field that downloadUrl returns. copySupportInfo builds a plain-text
 * block from system properties, the configuration and the label texts already on screen.
 */
package com.selvavia.syncgooglephoto.ui;

import com.selvavia.syncgooglephoto.app.AppInfo;
import com.selvavia.syncgooglephoto.app.FileLog;
import com.selvavia.syncgooglephoto.app.UpdateChecker;
import com.selvavia.syncgooglephoto.config.AppConfig;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

import javafx.concurrent.Task;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

/**
 * État et contrôles du panneau « À propos » (version, licence, support, mises à
 * jour). L'appelant lui passe les {@link Nodes} correspondants ; ici vivent la
 * logique et l'état (dont la vérification de mise à jour).
 */
final class AboutPanel {

    /** Nœuds FXML du panneau « À propos » utilisés ici. */
    record Nodes(
            ImageView icon, Label version, Label versionValue,
            Label licenseEmail, Label licenseStatus, Label licenseExpiry, Label licenseDays,
            Label licenseKey, Label java, Label os, Hyperlink dataDir, Hyperlink downloadDir,
            Label updateStatus, Hyperlink updateLink, Hyperlink footerUpdateLink) {}

    /**
     * Source of the configuration, the config store and the log line sink used by every method
     * here.
     */
    private final PanelHost host;
    private final Nodes nodes;

    /**
     * ISO-8601 instant text; null, blank or "-" all mean no known expiry, and it is parsed again
     * on each updateLicense call.
     */
    private String licenseExpiresAt;
    /**
     * Set on a successful check and reset to null when the check finds nothing, but left as is
     * when a check fails, so downloadUrl can still return an earlier URL.
     */
    private UpdateChecker.Update availableUpdate;

    AboutPanel(PanelHost host, Nodes nodes) {
        this.host = host;
        this.nodes = nodes;
    }

    /** Remplit les libellés statiques (version, Java, OS), l'icône et la ligne « Données ». */
    void setup() {
        // A null version label is taken to mean the panel is absent from the loaded view, so
        // nothing else is filled.
        if (nodes.version() == null) {
            return;
        }
        nodes.version().setText("Version " + AppInfo.VERSION);
        nodes.versionValue().setText(AppInfo.VERSION);
        nodes.java().setText(System.getProperty("java.version")
                + " (" + System.getProperty("java.vendor") + ")");
        nodes.os().setText(System.getProperty("os.name") + " "
                + System.getProperty("os.version") + " · " + System.getProperty("os.arch"));
        // The shown data directory is the parent folder of the configuration file.
        nodes.dataDir().setText(host.configStore().getConfigPath().getParent().toString());
        // A missing resource gives a null stream, which leaves the icon empty; try-with-resources
        // closes the stream after the Image has read it.
        try (InputStream in = getClass().getResourceAsStream("/com/selvavia/syncgooglephoto/icon-128.png")) {
            if (in != null) {
                nodes.icon().setImage(new Image(in));
            }
        } catch (IOException ignored) {
            // icône optionnelle
        }
        // First status before any validation, with a null level.
        updateLicense(null, "Non vérifiée");
    }

    /** Mémorise la date d'expiration de la licence (source des compteurs d'échéance). */
    void setLicenseExpiresAt(String iso) {
        this.licenseExpiresAt = iso;
    }

    /**
     * Met à jour le résumé de licence (e-mail, clé masquée, statut, échéance J-N) et le
     * dossier de téléchargement, à partir de la configuration et de la dernière validation.
     */
    void updateLicense(String level, String statusText) {
        // Without the status label the panel is taken as absent and every label stays untouched.
        if (nodes.licenseStatus() == null) {
            return;
        }
        AppConfig config = host.config();
        String email = config != null && config.getAccessEmail() != null ? config.getAccessEmail() : "-";
        nodes.licenseEmail().setText(email);
        String key = config != null ? config.getAccessApiKey() : null;
        // Masked key keeps the first four and last three characters, e.g. "ABCDEFGHIJ" gives
        // "ABCD••••••••HIJ"; a two-character key "AB" gives "AB••••••••AB", because both
        // substrings cover the whole key.
        nodes.licenseKey().setText(key == null || key.isBlank() ? "-"
                : key.substring(0, Math.min(4, key.length()))
                        + "••••••••" + key.substring(Math.max(0, key.length() - 3)));
        UiText.setStatus(nodes.licenseStatus(), statusText, level);
        if (licenseExpiresAt == null || licenseExpiresAt.isBlank() || "-".equals(licenseExpiresAt)) {
            nodes.licenseExpiry().setText("-");
            nodes.licenseDays().setText("-");
        } else {
            nodes.licenseExpiry().setText(UiText.formatInstant(licenseExpiresAt));
            try {
                // toDays truncates toward zero. With 36 hours left it gives 1. Twelve hours after
                // expiry it still gives 0, so "0 jour(s)" shows. Thirty hours after expiry it
                // gives -1, which reads "expirée depuis 1 jour(s)".
                long days = Duration.between(Instant.now(),
                        Instant.parse(licenseExpiresAt)).toDays();
                // Any value under 15, expired ones included, turns the label red and bold;
                // otherwise the style is cleared.
                nodes.licenseDays().setText(days >= 0 ? days + " jour(s)" : "expirée depuis " + (-days) + " jour(s)");
                // Mise en évidence quand l'échéance approche.
                nodes.licenseDays().setStyle(days < 15 ? "-fx-text-fill: #b91c1c; -fx-font-weight: bold;" : "");
            } catch (Exception e) {
                // On an unparseable date the expiry label keeps its formatted text and only the
                // day count falls back to "-".
                nodes.licenseDays().setText("-");
            }
        }
        // With no configuration the download folder label keeps its previous text.
        if (nodes.downloadDir() != null && config != null) {
            nodes.downloadDir().setText(config.getDownloadDir() != null
                    ? config.getDownloadDir().toString() : "-");
        }
    }

    /** URL de téléchargement de la dernière mise à jour proposée, ou {@code null} si aucune. */
    String downloadUrl() {
        return availableUpdate != null ? availableUpdate.downloadUrl() : null;
    }

    /** Vérifie les mises à jour en arrière-plan et affiche le résultat dans le panneau « À propos ». */
    void checkUpdate(boolean manual) {
        // An automatic check leaves the previous status on screen until the result arrives.
        if (manual) {
            UiText.setStatus(nodes.updateStatus(), "Vérification…", "info");
        }
        Task<Optional<UpdateChecker.Update>> task =
                new Task<>() {
                    @Override
                    protected Optional<UpdateChecker.Update> call() throws Exception {
                        // Runs on the worker thread; any exception thrown here ends in the
                        // onFailed handler instead of onSucceeded.
                        return new UpdateChecker().check();
                    }
                };
        // Task handlers run on the FX application thread, so they can update nodes and the shared
        // field directly.
        task.setOnSucceeded(e -> {
            Optional<UpdateChecker.Update> result = task.getValue();
            if (result.isPresent()) {
                availableUpdate = result.get();
                String text = "Version " + availableUpdate.version() + " disponible";
                UiText.setStatus(nodes.updateStatus(), text, "warn");
                showLink(nodes.updateLink(), "Télécharger " + availableUpdate.version());
                showLink(nodes.footerUpdateLink(), "Mise à jour " + availableUpdate.version() + " disponible");
                host.log(text + " : " + availableUpdate.downloadUrl());
            } else {
                availableUpdate = null;
                UiText.setStatus(nodes.updateStatus(),
                        "dev".equals(AppInfo.VERSION) ? "Version de développement"
                                : "À jour (" + AppInfo.VERSION + ")", "ok");
                hideLink(nodes.updateLink());
                hideLink(nodes.footerUpdateLink());
                // An automatic check logs only when an update is found, keeping periodic checks
                // silent.
                if (manual) {
                    host.log("Aucune mise à jour disponible");
                }
            }
        });
        task.setOnFailed(e -> {
            Throwable error = task.getException();
            // An automatic failure uses a null level instead of "err", so a background check does
            // not show an error.
            UiText.setStatus(nodes.updateStatus(), "Vérification impossible",
                    manual ? "err" : null);
            if (manual) {
                host.log("Mise à jour : " + (error != null ? error.getMessage() : "inconnue"));
            }
        });
        Thread worker = new Thread(task, "update-check");
        // Daemon, so a check still waiting on the network does not keep the JVM running at exit.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Toggling managed with visible lets a hidden link take no layout space; a null link is
     * skipped.
     */
    private static void showLink(Hyperlink link, String text) {
        if (link != null) {
            link.setText(text);
            link.setVisible(true);
            link.setManaged(true);
        }
    }

    private static void hideLink(Hyperlink link) {
        if (link != null) {
            link.setVisible(false);
            link.setManaged(false);
        }
    }

    /** Copie dans le presse-papiers un bloc d'informations utiles au support. */
    void copySupportInfo() {
        // The license status and expiry copied below are the label texts from the last
        // updateLicense call, not a fresh validation.
        AppConfig config = host.config();
        StringBuilder sb = new StringBuilder();
        sb.append("SyncGooglePhoto ").append(AppInfo.VERSION).append('\n');
        sb.append("Java: ").append(System.getProperty("java.version"))
                .append(' ').append(System.getProperty("java.vendor")).append('\n');
        sb.append("OS: ").append(System.getProperty("os.name"))
                .append(' ').append(System.getProperty("os.version"))
                .append(' ').append(System.getProperty("os.arch")).append('\n');
        sb.append("Licence: ").append(config.getAccessEmail() != null ? config.getAccessEmail() : "-")
                .append(" | ").append(nodes.licenseStatus() != null ? nodes.licenseStatus().getText() : "-")
                .append(" | expire ").append(nodes.licenseExpiry() != null ? nodes.licenseExpiry().getText() : "-").append('\n');
        sb.append("Compte Google: ").append(config.getLastAccountEmail() != null ? config.getLastAccountEmail() : "-").append('\n');
        sb.append("Dossier: ").append(config.getDownloadDir() != null ? config.getDownloadDir() : "-").append('\n');
        sb.append("Données: ").append(host.configStore().getConfigPath().getParent()).append('\n');
        sb.append("Journaux: ").append(FileLog.getDirectory());
        ClipboardContent content = new ClipboardContent();
        content.putString(sb.toString());
        // Replaces the whole system clipboard content with this single string.
        Clipboard.getSystemClipboard().setContent(content);
        host.log("Infos support copiées dans le presse-papiers");
    }
}
