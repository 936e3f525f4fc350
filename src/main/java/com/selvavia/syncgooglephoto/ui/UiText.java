/*
 * Static text helpers shared by the panels: size and date formatting, truncation, and mapping a
 * status text to a level that setStatus turns into a style class.
 */
package com.selvavia.syncgooglephoto.ui;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import javafx.scene.control.Label;

/** Helpers de formatage/statut partagés entre les panneaux. */
final class UiText {

    private UiText() {}

    // ── helpers ──────────────────────────────────────────────────────────

    static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " o";
        double value = bytes;
        String[] units = {"Ko", "Mo", "Go", "To"};
        int idx = -1;
        // Divides by 1024 until the value is below 1024 or the largest unit is reached, e.g.
        // 1,572,864 bytes become 1536.0 Ko and then 1.5 Mo, printed with the default locale's
        // decimal sign.
        while (value >= 1024 && idx < units.length - 1) {
            value /= 1024;
            idx++;
        }
        return String.format("%.1f %s", value, units[idx]);
    }

    static String formatInstant(String isoInstant) {
        try {
            var fmt =
                    DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").withZone(ZoneId.systemDefault());
            return fmt.format(Instant.parse(isoInstant));
        } catch (Exception e) {
            return isoInstant;
        }
    }

    /** version coupée pour les endroits exigus. */
    static String shortStatus(String text, int max) {
        if (text == null) return "";
        String t = text.trim();
        if (t.length() <= max) return t;
        // Keeps max-1 characters plus an ellipsis, so the result has length max, e.g. max 5 turns
        // "bonjour" into "bonj…".
        return t.substring(0, Math.max(0, max - 1)) + "…";
    }

    /** niveau de sévérité d'un statut, déduit de son libellé.
     *  {@code null} = neutre. */
    static String statusLevel(String text) {
        if (text == null) return null;
        String t = text.toLowerCase(Locale.ROOT);
        // Checked in order, so a text holding both an error word and a success word is rated err.
        if (t.contains("erreur") || t.contains("expirée") || t.contains("impossible")) return "err";
        if (t.contains("terminé") || t.contains("confirmée") || t.contains("restaurée")) return "ok";
        if (t.contains("attente") || t.contains("bloc")) return "info";
        return null;
    }

    /** pose le statut : libellé + classe {@code status-<niveau>}. */
    static void setStatus(Label label, String text, String level) {
        if (label == null) return;
        label.setText(text);
        // All four status classes are removed first, so a label never keeps an earlier level next
        // to the new one.
        label.getStyleClass().removeAll("status-ok", "status-warn", "status-err", "status-info");
        if (level != null) label.getStyleClass().add("status-" + level);
    }

}
