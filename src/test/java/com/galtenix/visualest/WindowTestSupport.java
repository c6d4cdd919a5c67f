package com.galtenix.visualest;

import com.galtenix.visualest.config.enums.CertificateAuthenticationSource;
import com.galtenix.visualest.config.enums.PrivateKeySource;
import com.galtenix.visualest.file.FileUtils;
import com.galtenix.visualest.log.Component;
import com.galtenix.visualest.log.Log;
import com.galtenix.visualest.ui.StageFactory;
import com.galtenix.visualest.ui.UIBindings;
import com.galtenix.visualest.ui.UINodes;
import com.galtenix.visualest.ui.UIUtils;
import com.galtenix.visualest.ui.node.ToggleGroupValue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Toggle;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Starts the real main window of Visual EST once per JVM, for tests that work through the window.
 * <p>
 * {@link #start()} (idempotent, call it first, e.g. in {@code @BeforeAll}):
 * <ol>
 * <li>points {@code user.home} at a new temporary folder (the configuration goes to {@code <home>/.visual_est}),
 * before any class of Visual EST that reads the configuration is touched;</li>
 * <li>starts the JavaFX platform ({@code Platform.startup}, implicit exit off);</li>
 * <li>on the FX thread, loads {@code scene-main.fxml} through {@code FileUtils.getFXMLFileURL} with the real
 * {@code FXMLController} into a 1000x800 stage, sets {@code VisualEstApplication.mainStage}, registers it with
 * {@code StageFactory}, applies the theme and shows it;</li>
 * <li>waits for the work that the start queued with {@code Platform.runLater}.</li>
 * </ol>
 * After it, {@code UINodes.getInstance()}, {@code Configurator.getInstance()} and {@code Log.getInstance(...)} are
 * live. Other members:
 * <ul>
 * <li>{@link #onFx(Callable)} / {@link #runOnFx(FxRunnable)}: run code on the FX thread, wait for it (30 s at most)
 * and return its result or rethrow its exception;</li>
 * <li>{@link #waitForFx()}: wait until the FX work queued so far (also the runLater calls made by that work) has
 * run;</li>
 * <li>{@link #waitUntil(BooleanSupplier, long)}: poll a condition on the FX thread, e.g. until a background task
 * has filled a node; fails after the timeout;</li>
 * <li>{@link #node(String)}: any node of the window by its fx:id ({@code UIUtils.getNodeById});</li>
 * <li>{@link #menuItem(List, String)}: a menu item by its text; {@link #showingStage(String)}: a showing window (a
 * dialog, a detached tab) by its title;</li>
 * <li>{@link #rebind()}: {@code UIBindings.adjust(...)} with the window's own toggle groups and panes, as the File
 * menu does after a configuration has been loaded (call it from the test thread, it waits for the FX work);</li>
 * <li>{@link #getStage()}, {@link #getHome()}, {@link #getStartLog()} (the log as CSV right after the start) and
 * {@link #getUncaughtExceptions()} (what any thread threw uncaught since the start).</li>
 * </ul>
 */
public final class WindowTestSupport {

    /** Code for the FX thread that may throw. */
    public interface FxRunnable {
        void run() throws Exception;
    }

    private static Path home;

    private static Stage stage;

    private static String startLog;

    private static final List<Throwable> uncaughtExceptions = new CopyOnWriteArrayList<>();

    private WindowTestSupport() {
    }

    /**
     * Synchronized with the stage check, so concurrent or repeated calls start the window once. If
     * a step fails before the stage is set, the next call starts over with a new home folder.
     */
    public static synchronized void start() throws Exception {
        if (stage != null) {
            return;
        }
        home = Files.createTempDirectory("visualest-home");
        // Must come before any class that reads the configuration is loaded. After that, changing
        // user.home no longer moves the configuration.
        System.setProperty("user.home", home.toString());
        // This replaces the default handler for every thread of the JVM.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            uncaughtExceptions.add(e);
            e.printStackTrace();
        });

        CompletableFuture<Void> started = new CompletableFuture<>();
        try {
            // Platform.startup throws IllegalStateException when the platform is already running.
            // That case counts as started.
            Platform.startup(() -> started.complete(null));
        } catch (IllegalStateException e) {
            started.complete(null);  // the platform runs already
        }
        started.get(30, TimeUnit.SECONDS);
        // Without this, closing the last window, for example a dialog in a test, would end the FX
        // platform for every later test.
        Platform.setImplicitExit(false);

        stage = onFx(() -> {
            Stage newStage = new Stage();
            // The stage is set and registered before the FXML is loaded, so anything the load runs
            // can already reach it.
            VisualEstApplication.mainStage = newStage;
            StageFactory.getInstance().registerStage(newStage);
            Parent root = FXMLLoader.load(FileUtils.getFXMLFileURL("scene-main.fxml"));
            newStage.setScene(new Scene(root, 1000, 800));
            newStage.setTitle(VisualEstApplication.getApplicationName());
            UIUtils.setApplicationTheme(newStage);
            newStage.show();
            return newStage;
        });
        // Lets the runLater work queued during the start finish before the start log is read.
        waitForFx();
        startLog = onFx(() -> Log.getInstance(Component.VisualEST).getLogEntriesAsCSV());
    }

    public static Stage getStage() {
        return stage;
    }

    public static Path getHome() {
        return home;
    }

    public static String getStartLog() {
        return startLog;
    }

    public static List<Throwable> getUncaughtExceptions() {
        return uncaughtExceptions;
    }

    public static <T> T onFx(Callable<T> callable) throws Exception {
        // On the FX thread the code runs inline. Queuing it and waiting would block the FX thread
        // on itself until the 30 s timeout.
        if (Platform.isFxApplicationThread()) {
            return callable.call();
        }
        CompletableFuture<T> future = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                future.complete(callable.call());
            } catch (Throwable e) {
                future.completeExceptionally(e);
            }
        });
        try {
            // On timeout a TimeoutException is thrown, and the queued code may still run later.
            return future.get(30, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            // Errors such as failed assertions are rethrown as they are, not wrapped.
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw (Exception) e.getCause();
        }
    }

    public static void runOnFx(FxRunnable runnable) throws Exception {
        onFx(() -> {
            runnable.run();
            return null;
        });
    }

    public static void waitForFx() throws Exception {
        // each round lets the runLater calls made by the round before run
        for (int i = 0; i < 5; i++) {
            runOnFx(() -> { });
        }
    }

    public static void waitUntil(BooleanSupplier condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        // The condition is evaluated on the FX thread, so it can read nodes there. It is polled
        // every 50 ms: a 20000 ms timeout gives about 400 polls.
        while (!onFx(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Condition not met within " + timeoutMillis + " ms");
            }
            Thread.sleep(50);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Node> T node(String id) throws Exception {
        // The cast is unchecked. A node of another type fails only where the caller uses it as T.
        return onFx(() -> (T) UIUtils.getNodeById(stage.getScene().getRoot(), id));
    }

    public static MenuItem menuItem(List<MenuItem> items, String text) {
        // The first item with exactly that text wins. NoSuchElementException is thrown when none
        // matches.
        return items.stream().filter(item -> text.equals(item.getText())).findFirst().orElseThrow();
    }

    public static Stage showingStage(String title) {
        // Only showing stages count, and the first one with exactly that title is returned.
        return (Stage) Window.getWindows().stream()
                .filter(window -> window.isShowing() && window instanceof Stage && title.equals(((Stage) window).getTitle()))
                .findFirst().orElseThrow();
    }

    @SuppressWarnings("unchecked")
    public static void rebind() throws Exception {
        runOnFx(() -> {
            UINodes uiNodes = UINodes.getInstance();
            Toggle radioPrivateKey = uiNodes.getRadioButton("radioButtonPKGenerateNew");
            Toggle radioCertAuth = uiNodes.getRadioButton("radioButtonAuthCertImported");
            // The casts rely on the window's toggle groups being ToggleGroupValue instances.
            UIBindings.adjust((ToggleGroupValue<PrivateKeySource>) radioPrivateKey.getToggleGroup(),
                    (ToggleGroupValue<CertificateAuthenticationSource>) radioCertAuth.getToggleGroup(),
                    node("titledPaneAuth"), node("titledPaneCsr"), (TitledPane) node("titledPaneCertEnrollSummary"));
        });
        // If called on the FX thread, every round runs inline and waits for nothing.
        waitForFx();
    }
}
