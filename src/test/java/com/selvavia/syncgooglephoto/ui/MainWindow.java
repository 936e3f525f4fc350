package com.selvavia.syncgooglephoto.ui;

import com.selvavia.syncgooglephoto.app.FileLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

/** Test helper: the main window as SyncGooglePhotoApp.start opens it, on a scratch user.home. */
final class MainWindow implements AutoCloseable {
    final MainController controller;
    final Stage stage;

    private MainWindow(MainController controller, Stage stage) {
        this.controller = controller;
        this.stage = stage;
    }

    /** Seeds config.properties (download.dir = home/photos, onboarding done, plus extra lines), then starts. */
    static MainWindow open(Path home, String extraConfig) throws Exception {
        return start(home, "download.dir=" + home.resolve("photos") + "\nonboarding.done=true\n" + extraConfig);
    }

    /** Writes config.properties (null keeps the file), then the log, the view and onStageReady. */
    static MainWindow start(Path home, String config) throws Exception {
        System.setProperty("user.home", home.toString());
        Path data = Files.createDirectories(home.resolve(".syncgooglephoto"));
        if (config != null) {
            Files.writeString(data.resolve("config.properties"), config);
        }
        FileLog.init(data);
        MainWindow window = Fx.call(() -> {
            FXMLLoader loader = new FXMLLoader(MainController.class.getResource(
                    "/com/selvavia/syncgooglephoto/main-view.fxml"));
            Stage stage = new Stage();
            stage.setScene(new Scene(loader.load(), 980, 680));
            stage.show();
            MainController controller = loader.getController();
            controller.onStageReady(stage);
            return new MainWindow(controller, stage);
        });
        Fx.flush();
        return window;
    }

    /** A private field of the controller (an @FXML node or a panel). */
    <T> T get(String field) throws Exception {
        return field(controller, field);
    }

    /** A private field of any object, declared by its own class. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    /** Runs a handler of the controller (e.g. onCheckAccess) on the FX thread. */
    void fire(String handler) throws Exception {
        Fx.call(() -> handle(handler));
    }

    /** Runs a handler of the controller on this thread, which must be the FX thread. */
    Object handle(String handler) throws Exception {
        Method m = MainController.class.getDeclaredMethod(handler);
        m.setAccessible(true);
        return m.invoke(controller);
    }

    /** Polls the condition on the FX thread for up to 30 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 30_000; !Fx.call(condition); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 30 s");
            }
        }
    }

    @Override
    public void close() throws Exception {
        Fx.run(stage::close);
    }
}
