/**
 * Declares the JavaFX, HTTP, JSON and image-metadata modules the application needs, and exports
 * only the app package.
 */
module com.selvavia.syncgooglephoto {
    requires javafx.controls;
    requires javafx.fxml;
    requires javafx.media;

    requires java.net.http;
    requires java.xml;
    requires java.desktop;

    requires jdk.httpserver;

    requires com.fasterxml.jackson.databind;
    requires metadata.extractor;
    requires org.controlsfx.controls;

    exports com.selvavia.syncgooglephoto.app;
    // These opens clauses allow reflection: FXML injects the ui controllers, and Jackson binds the
    // auth, google and sync types.
    opens com.selvavia.syncgooglephoto.ui to javafx.fxml;
    opens com.selvavia.syncgooglephoto.google to com.fasterxml.jackson.databind;
    opens com.selvavia.syncgooglephoto.auth to com.fasterxml.jackson.databind;
    opens com.selvavia.syncgooglephoto.sync to com.fasterxml.jackson.databind;
}
