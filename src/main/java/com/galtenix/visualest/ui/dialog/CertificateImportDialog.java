/*
 * Builds a modal dialog that takes certificate or key store data from pasted text, a chosen or
 * dropped file, or the clipboard. It checks that the data loads as a key store with the optional
 * password, and on Import it stores the data in the configuration. Each edit to the text area,
 * file field or password field reruns a check. handleText or handleFiles Base64-encodes the raw
 * bytes into certDataB64, checkCertificateContent decodes them and loads keyStore, and
 * updateCertSummary enables Import and fills the summary pane only on success. The static fields
 * are state shared by the listeners and these helpers, and each opening of the dialog overwrites
 * them.
 */
package com.galtenix.visualest.ui.dialog;

import com.galtenix.visualest.config.Configurator;
import com.galtenix.visualest.crypto.CryptoUtils;
import com.galtenix.visualest.crypto.PEMUtils;
import com.galtenix.visualest.ui.UINodes;
import com.galtenix.visualest.ui.UIUtils;
import com.galtenix.visualest.ui.node.PeekablePasswordField;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.util.Pair;

/**
 * All members are static, so only one dialog's controls and data are tracked at a time; opening
 * the dialog again repoints the fields to the new controls.
 */
public class  CertificateImportDialog {

    private static TextField passwordFieldPassword = null;
    private static TextField textFieldFilePath = null;
    private static Button buttonImport = null;
    private static TextArea textArea = null;
    /**
     * Base64 of whichever source was checked last, text or file; it is what Import saves.
     */
    private static String certDataB64 = null;
    /**
     * Set by checkCertificateContent on every check and read by updateCertSummary to render the
     * summary; it stays null after a failed load.
     */
    private static KeyStore keyStore = null;
    private static String keyStorePassword = null;

    /**
     * Returns a handler that builds a fresh dialog on every action; the two panes passed in belong
     * to the calling window and are refreshed only after Import.
     */
    public static EventHandler<ActionEvent> getEventHandler(TitledPane titledPaneAuthCertSummary, TitledPane titledPaneAuth){
        return new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                final Dialog<ButtonType> dialog = new Dialog<>();
                dialog.setTitle("Import Certificate");
                // APPLICATION_MODAL blocks input to the application's other windows while the
                // dialog is open.
                dialog.initModality(Modality.APPLICATION_MODAL);
                dialog.setResizable(true);
                UIUtils.setDialogTheme(dialog);

                ButtonType buttonTypeImport = new ButtonType("Import", ButtonBar.ButtonData.OK_DONE);
                dialog.getDialogPane().getButtonTypes().addAll(buttonTypeImport, ButtonType.CANCEL);
                // lookupButton returns the Button the pane made for the Import type; it starts
                // disabled until a check passes.
                buttonImport = (Button) dialog.getDialogPane().lookupButton(buttonTypeImport);
                buttonImport.setDisable(true);
                VBox vBoxMain = new VBox();
                vBoxMain.setPrefWidth(Control.USE_COMPUTED_SIZE);

                // Starts hidden; updateCertSummary writes either the key store summary or the
                // error message into it.
                TitledPane titledPane = new TitledPane();
                titledPane.setVisible(false);
                titledPane.setExpanded(false);
                titledPane.setCollapsible(false);

                /*------------------- first row of main vbox -----------------*/
                textArea = new TextArea();
                textArea.setPromptText("Paste or Drag & Drop Certificate Here");
                textArea.setEditable(true);
                textArea.setWrapText(false);
                textArea.setStyle("-fx-font-family: monospace");
                textArea.setPrefSize(600, 400);
                // Every text change, including the clipboard fill below, reruns the text check,
                // which replaces certDataB64 with the bytes of the text.
                textArea.textProperty().addListener((observable, oldValue, newValue) -> {
                    updateCertSummary(handleText(), titledPane);
                });
                VBox.setVgrow(textArea, Priority.ALWAYS);


                /*------------------- second row of main vbox -----------------*/
                GridPane grid = new GridPane();
                grid.setHgap(5);
                grid.setVgap(5);
                grid.setPadding(new Insets(10, 10, 10, 10));

                // Column 0 holds right-aligned labels at their natural width, and column 1 takes
                // all extra width.
                final ColumnConstraints col0 = new ColumnConstraints(Control.USE_COMPUTED_SIZE, Control.USE_COMPUTED_SIZE, Control.USE_COMPUTED_SIZE);
                col0.setHalignment(HPos.RIGHT);
                col0.setHgrow(Priority.NEVER);
                final ColumnConstraints col1 = new ColumnConstraints(Control.USE_COMPUTED_SIZE, Control.USE_COMPUTED_SIZE, Control.USE_COMPUTED_SIZE);
                col1.setHgrow(Priority.ALWAYS);

                grid.getColumnConstraints().addAll(col0, col1);

                int row = 0;
                passwordFieldPassword = new PeekablePasswordField();
                passwordFieldPassword.setPromptText("(Optional)");
                // A password change rechecks the same source: the text when the file field is
                // blank, otherwise the file. For example, with a path set, typing one character
                // reloads that file using the new password.
                passwordFieldPassword.textProperty().addListener((observable, oldValue, newValue) -> {
                    updateCertSummary(textFieldFilePath.getText().isBlank() ? handleText() : handleFiles(), titledPane);
                });
                textFieldFilePath = new TextField();
                textFieldFilePath.setPromptText("PEM or Key Store File (.p12, .pfx, or .jks)");
                // Any path change, whether typed or set by the chooser, a drop or the clipboard,
                // checks the file; clearing the field gives No file selected and disables Import.
                textFieldFilePath.textProperty().addListener((observable, oldValue, newValue) -> {
                    updateCertSummary(handleFiles(), titledPane);
                });
                textFieldFilePath.setOnMouseClicked(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent mouseEvent) {
                        // Only a left click on an empty field opens the chooser, so clicking to
                        // edit a typed path does not reopen it.
                        if(mouseEvent.getButton().equals(MouseButton.PRIMARY)){
                            if(textFieldFilePath.getText().isBlank()){
                                //open file chooser
                                textFieldFilePath.setText(showFileDialog(dialog));
                            }
                        }
                    }
                });
                final Button buttonFilePath = new Button("Browse...");
                buttonFilePath.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        // A cancelled chooser returns an empty string, so Browse... then clears
                        // any earlier path.
                        textFieldFilePath.setText(showFileDialog(dialog));
                    }
                });

                // the clipboard may fill the text area or the file field: both and the password field exist now
                textArea.setText(readClipboard());

                /*------------------- on import, add data to configuration -----------------*/
                buttonImport.setOnAction(importButtonEvent -> {
                    // Saves the Base64 of the last checked source with the current password text;
                    // the button is enabled only when that check passed.
                    Configurator.getInstance().getConfig().setAuthCertKeyStoreData(certDataB64);
                    Configurator.getInstance().getConfig().setAuthCertKeyStoreDataPassword(passwordFieldPassword.getText());

                    // Refreshing the calling window's panes is queued to run after this action
                    // completes.
                    Platform.runLater(() -> {
                        RadioButton radioButtonPKUseFromCertAuth  = UINodes.getInstance().getRadioButton("radioButtonPKUseFromCertAuth");
                        UIUtils.loadSummaryForCertAuth(titledPaneAuthCertSummary, radioButtonPKUseFromCertAuth);
                        UIUtils.setTitledPaneAuthTitle(titledPaneAuth, titledPaneAuthCertSummary);
                    });
                });

                HBox hBoxFilePath = new HBox();
                HBox.setHgrow(textFieldFilePath, Priority.ALWAYS);
                HBox.setHgrow(buttonFilePath, Priority.NEVER);
                hBoxFilePath.getChildren().addAll(textFieldFilePath, buttonFilePath);

                // row goes from 0 to 1, placing File above Password.
                grid.add(new Label("File:"), 0, row);
                grid.add(hBoxFilePath, 1, row);
                grid.add(new Label("Password:"), 0, ++row);
                grid.add(passwordFieldPassword, 1, row);

                /*------------------- accept file drops on the main box -----------------*/
                vBoxMain.setOnDragOver(new EventHandler<DragEvent>() {
                    @Override
                    public void handle(DragEvent event) {
                        Dragboard db = event.getDragboard();
                        // Only file drags get a transfer mode, and only COPY; other drags get
                        // none, so they cannot drop here.
                        if (db.hasFiles()) {
                            event.acceptTransferModes(TransferMode.COPY);

                        } else {
                            event.consume();
                        }
                    }
                });
                /*
                 * Dropping over surface
                 */
                vBoxMain.setOnDragDropped(new EventHandler<DragEvent>() {
                    @Override
                    public void handle(DragEvent event) {
                        Dragboard db = event.getDragboard();
                        boolean success = false;
                        if (db.hasFiles()) {
                            success = true;
                            // Only the first dropped file is used; setting its path fires the file
                            // check.
                            for (File file : db.getFiles()) {
                                //try load file
                                textFieldFilePath.setText(file.getAbsolutePath());
                                break;
                            }
                        }
                        // Reports success whenever files were present, whether or not the file
                        // then loads as a key store.
                        event.setDropCompleted(success);

                        event.consume();
                    }
                });
                /*----------------- assembling everything ----------------*/
                vBoxMain.getChildren().addAll(textArea, grid, titledPane);

                dialog.getDialogPane().setContent(vBoxMain);
                // show returns at once; from here on, all work happens in the listeners and the
                // Import action.
                dialog.show();
            }

        };
    }

    private static Pair<Boolean, String> handleText(){
        // Blank text, or no text area yet, fails without changing certDataB64.
        if(textArea == null || textArea.getText().isBlank()){
            return new Pair<>(false, "No text is pasted");
        }

        try{
            // getBytes uses the platform default charset; the bytes are Base64-encoded so that
            // text and files share one stored form.
            certDataB64 = Base64.getEncoder().encodeToString(textArea.getText().getBytes());
        }
        catch (Exception ex){
            return new Pair<>(false, UIUtils.getMessageWithoutClassName(ex.getMessage()));
        }
        return checkCertificateContent();
    }

    private static Pair<Boolean, String> handleFiles(){
        final String filePath = textFieldFilePath.getText();
        // Checks run in order: blank path, missing file, directory, then read; each has its own
        // message.
        if(filePath.isBlank()){
            return new Pair<>(false, "No file selected.");
        }
        final File file = new File(filePath);
        if(!file.exists()) {
            return new Pair<>(false, "File does not exist.");
        }
        if(file.isDirectory()) {
            return new Pair<>(false, "Instead file, a directory is selected.");
        }

        try{
            final byte[] certData = Files.readAllBytes(file.toPath());
            certDataB64 = Base64.getEncoder().encodeToString(certData);
        }
        catch (Exception ex){
            return new Pair<>(false, UIUtils.getMessageWithoutClassName(ex.getMessage()));
        }
        return checkCertificateContent();
    }

    private static Pair<Boolean, String> checkCertificateContent(){
        // Cleared first so that a failed load leaves no key store from an earlier check for the
        // summary.
        keyStore = null;
        // The password is read here, so both sources use the field's current text, which is empty
        // when left blank.
        keyStorePassword = passwordFieldPassword.getText();

        try{
            // Decodes what handleText or handleFiles has just encoded, so this must run only after
            // one of them sets certDataB64.
            final byte[] certData = Base64.getDecoder().decode(certDataB64);

            keyStore = CryptoUtils.loadKeyStoreFromStream(new ByteArrayInputStream(certData), keyStorePassword);
        }
        catch (Exception ex){
            return new Pair<>(false, UIUtils.getMessageWithoutClassName(ex.getMessage()));
        }

        // A null result without an exception is treated as a failure too.
        if(keyStore == null){
            return new Pair<>(false, "KeyStore is null.");
        }
        else{
            return new Pair<>(true, "");
        }
    }

    private static String showFileDialog(Dialog<ButtonType> dialog){
        final FileChooser fileChooser = new FileChooser();
        // A single filter covers all four extensions, so the chooser lists only those files.
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("PEM or Key Store File (.p12, .pfx, or .jks)", "*.pem", "*.jks", "*.p12", "*.pfx")
        );

        // The chooser is owned by the dialog's window and blocks until the user picks a file or
        // cancels.
        final File selectedFile = fileChooser.showOpenDialog(dialog.getDialogPane().getScene().getWindow());

        if (selectedFile == null) {
            return "";
        }
        else{
            return selectedFile.getAbsolutePath();
        }
    }

    private static void updateCertSummary(Pair<Boolean, String> result, TitledPane titledPane){
        // Queued with runLater, so the controls change after the current event finishes.
        Platform.runLater(() -> {
            // Import is enabled exactly when the check passed.
            buttonImport.setDisable(!result.getKey());
            if (result.getKey()) {
                UIUtils.loadSummaryForCertAuth(titledPane, null, keyStore, keyStorePassword);
                buttonImport.requestFocus();
            }
            else {
                UIUtils.setTitledPaneStatus(titledPane, true, result.getValue(), new ArrayList<>());
                // An error message that contains "password", in any case, moves focus to the
                // password field unless it already has focus; for example, a wrong key store
                // password sends the user there.
                if(result.getValue().toLowerCase().contains("password") && !passwordFieldPassword.isFocused()){
                    passwordFieldPassword.requestFocus();
                }
            }
        });
    }

    /**
     * Called once while the dialog is built. It returns PEM text for the text area, or an empty
     * string, after possibly putting a clipboard file's path into the file field.
     */
    private static String  readClipboard() {
        try {

            Clipboard clipboard = Clipboard.getSystemClipboard();
            if (!clipboard.hasString()) {
                // With files and no string, only the first file's path is set, which triggers the
                // file check.
                if(clipboard.hasFiles()){
                    List<File> files = clipboard.getFiles();
                    for (File file : files) {
                        textFieldFilePath.setText(file.getAbsolutePath());
                        break;
                    }
                }
                return "";
            }

            String content = clipboard.getString();

            // Text that PEMUtils does not accept as PEM content is dropped, so unrelated clipboard
            // text leaves the area empty.
            if(content == null || !PEMUtils.isPemContent(content)){
                return "";
            }
            else{
                return content;
            }
        }
        catch (Exception e){
            // clipboard contents are optional; fall back to an empty text area
        }

        return "";
    }
}
