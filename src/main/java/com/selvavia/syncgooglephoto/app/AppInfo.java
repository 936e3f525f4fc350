package com.selvavia.syncgooglephoto.app;

/** Informations sur l'application ; la version suit celle du pom.xml. */
public final class AppInfo {
    /** Version affichée et envoyée aux serveurs ; "dev" pour une version de développement. */
    public static final String VERSION = "1.2.1";

    private AppInfo() {
    }
}
