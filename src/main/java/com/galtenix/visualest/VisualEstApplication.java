package com.galtenix.visualest;

import com.galtenix.visualest.config.Configurator;
import com.galtenix.visualest.file.FileUtils;
import com.galtenix.visualest.ui.StageFactory;
import com.galtenix.visualest.ui.UIUtils;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class VisualEstApplication extends Application {
    //Static resources
    private static ResourceBundle propsVersion = ResourceBundle.getBundle("com/galtenix/visualest/resources/property/version");
    private static ResourceBundle propsResources = ResourceBundle.getBundle("com/galtenix/visualest/resources/property/resources");

    //Non-static resources
    public static Stage mainStage;

    public static void main(String[] args) {
        launch(args);
    }
    
    @Override
    public void start(Stage stage) throws Exception {
        // Assigned first, because registerStage and configureMainStage both work on mainStage.
        mainStage = stage;

        StageFactory.getInstance().registerStage(mainStage); //Register global stages

        configureMainStage();

        mainStage.show();
    }
    
    @Override
    public void stop() {
        // JavaFX calls stop() on a normal application exit, so the config is saved then; a
        // System.exit skips it.
        Configurator.saveConfig(); //Make sure to save the config when exiting the app
    }

    /**
     * Gets the name of the application.
     *
     * @return the name of the application, as defined in the `.property` file.
     */
    public static String getApplicationName() {
        return propsVersion.getString("VEST.Name");
    }

    /**
     * Gets the version of the application.
     *
     * @return the version of the application, as defined in the `.property` file.
     */
    public static String getApplicationVersion() {
        return propsVersion.getString("VEST.Version");
    }

    /**
     * Gets the full name of the application (name + version).
     *
     * @return the name of the application including its version, as defined in the `.property` file.
     */
    public static String getFullApplicationName() {
        // VEST.FullName is a MessageFormat pattern: {0} is the name and {1} the version, e.g. "{0}
        // v{1}" with "App" and "2.1" gives "App v2.1".
        return MessageFormat.format(propsVersion.getString("VEST.FullName"), getApplicationName(), getApplicationVersion());
    }

    private void configureMainStage() throws IOException {
        Parent root = FXMLLoader.load(FileUtils.getFXMLFileURL("scene-main.fxml"));

        Scene scene = new Scene(root);

        mainStage.setScene(scene);

        mainStage.setTitle(getApplicationName());
        // Window sizes come from the resources bundle; a non-integer value throws
        // NumberFormatException and start() fails before show().
        mainStage.setHeight(Integer.parseInt(propsResources.getString("VEST.MainWindowHeight")));
        mainStage.setMinHeight(Integer.parseInt(propsResources.getString("VEST.MainWindowMinHeight")));
        mainStage.setWidth(Integer.parseInt(propsResources.getString("VEST.MainWindowWidth")));
        mainStage.setMinWidth(Integer.parseInt(propsResources.getString("VEST.MainWindowMinWidth")));

        // The theme is applied after the scene is attached to the stage.
        UIUtils.setApplicationTheme(mainStage);
    }
}
