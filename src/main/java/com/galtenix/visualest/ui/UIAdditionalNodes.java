package com.galtenix.visualest.ui;

import com.galtenix.visualest.FXMLController;
import com.galtenix.visualest.ui.node.PeekablePasswordField;

import javafx.scene.control.TabPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * Nodes of the main window that the FXML layout cannot hold and that are added by code.
 */
public class UIAdditionalNodes {

    /**
     * Creates the password fields of the main window (HTTP authentication password, password of the private key
     * file) and puts each into its place holder of the layout.
     */
    public static void addPasswordFields() {
        TabPane tabPaneMain = UINodes.getInstance().getTabPane("tabPaneMain");

        // The fields are stored on FXMLController, and UIBindings.adjust binds these static
        // fields. Run this first, or adjust meets null fields.
        FXMLController.passwordFieldAuthPassword = addPasswordField(tabPaneMain, "hBoxAuthPassword", "passwordFieldAuthPassword");
        FXMLController.passwordFieldLoadPKPass = addPasswordField(tabPaneMain, "hBoxLoadPKPass", "passwordFieldLoadPKPass");
        FXMLController.passwordFieldLoadPKPass.setPromptText("(Optional)");
    }

    private static PeekablePasswordField addPasswordField(TabPane tabPaneMain, String placeHolderId, String fieldId) {
        // The place holder must be an HBox with this id inside the main tab pane, or the cast
        // fails.
        HBox placeHolder = (HBox) UIUtils.getNodeById(tabPaneMain, placeHolderId);
        PeekablePasswordField passwordField = new PeekablePasswordField();
        passwordField.setId(fieldId);
        HBox.setHgrow(passwordField, Priority.ALWAYS);
        placeHolder.getChildren().add(passwordField);
        return passwordField;
    }
}
