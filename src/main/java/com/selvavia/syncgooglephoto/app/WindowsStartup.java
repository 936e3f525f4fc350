package com.selvavia.syncgooglephoto.app;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Lancement au démarrage de Windows : une valeur de la clé Run de l'utilisateur courant
 * (écrite et lue par {@code reg.exe}) lance l'exécutable de l'application installée avec
 * {@code --startup}. Aucune méthode ne lève d'exception.
 */
public final class WindowsStartup {

    private static final String RUN_KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run";
    private static final String VALUE_NAME = "SyncGooglePhoto";
    /** Exécutable du lanceur natif, renseigné par jpackage ; absent hors application installée. */
    private static final String APP_PATH = System.getProperty("jpackage.app-path");

    private WindowsStartup() {
    }

    /** Vrai sous Windows pour l'application installée uniquement. */
    public static boolean isSupported() {
        return APP_PATH != null && System.getProperty("os.name", "").startsWith("Windows");
    }

    /** Vrai si la valeur de démarrage existe dans la clé Run. */
    public static boolean isEnabled() {
        return isSupported() && reg("query", RUN_KEY, "/v", VALUE_NAME) == null;
    }

    /** Ajoute ou retire la valeur de démarrage ; {@code null} si c'est fait, sinon le texte de l'erreur. */
    public static String setEnabled(boolean enabled) {
        if (!isSupported()) {
            return "réservé à l'application installée sous Windows";
        }
        // The escaped quotes keep a path with spaces in one piece once reg.exe has parsed its
        // command line: the stored value reads "C:\...\SyncGooglePhoto.exe" --startup.
        return enabled
                ? reg("add", RUN_KEY, "/v", VALUE_NAME, "/t", "REG_SZ",
                        "/d", "\\\"" + APP_PATH + "\\\" --startup", "/f")
                : reg("delete", RUN_KEY, "/v", VALUE_NAME, "/f");
    }

    /** Exécute reg.exe ; {@code null} si son code de sortie vaut 0, sinon sa sortie ou l'erreur. */
    private static String reg(String... args) {
        List<String> command = new ArrayList<>(List.of("reg.exe"));
        command.addAll(List.of(args));
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), Charset.defaultCharset()).trim();
            return process.waitFor() == 0 ? null : output.isEmpty() ? "reg.exe a échoué" : output;
        } catch (IOException | InterruptedException e) {
            return "reg.exe : " + e.getMessage();
        }
    }
}
