/*
 * Looks up nodes under one window root by fx:id and casts each to the control type the caller
 * expects. The root is set by getInstance(Parent), which replaces any earlier instance on every
 * call. The no-argument getInstance returns that latest instance, or null before the first call,
 * so the root must be registered before any lookup.
 */
package com.galtenix.visualest.ui;

import com.galtenix.visualest.log.LogEntry;
import com.galtenix.visualest.ui.enums.TrustAnchorsMode;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeView;

import org.bouncycastle.cert.X509CertificateHolder;

/**
 * Typed look-ups of the nodes of the main window by their fx:id.
 */
public class UINodes {
    /**
     * Holds the instance from the latest getInstance(Parent) call; it stays null until that method
     * has run once.
     */
    private static UINodes instance = null;

    private final Parent root;

    private UINodes(Parent root) {
        this.root = root;
    }

    public static synchronized UINodes getInstance(Parent root) {
        // A new instance is made on every call, even for the same root, so lookups made later use
        // the most recently given root.
        instance = new UINodes(root);
        return instance;
    }

    public static UINodes getInstance() {
        return instance;
    }

    public Button getButton(String id) {
        // The cast throws ClassCastException when the id belongs to a node of another type.
        return (Button) UIUtils.getNodeById(root, id);
    }

    public Label getLabel(String id) {
        return (Label) UIUtils.getNodeById(root, id);
    }

    public TextField getTextField(String id) {
        return (TextField) UIUtils.getNodeById(root, id);
    }

    /**
     * Each call looks the field up again instead of keeping a reference.
     */
    public String getTextFieldValue(String id) {
        return getTextField(id).getText();
    }

    public CheckBox getCheckBox(String id) {
        return (CheckBox) UIUtils.getNodeById(root, id);
    }

    public boolean getCheckBoxValue(String id) {
        return getCheckBox(id).isSelected();
    }

    public RadioButton getRadioButton(String id) {
        return (RadioButton) UIUtils.getNodeById(root, id);
    }

    @SuppressWarnings("unchecked")
    public ComboBox<String> getComboBoxString(String id) {
        // The cast is unchecked: the item type is not verified, so a combo box with other items
        // fails only when a value is read as String.
        return (ComboBox<String>) UIUtils.getNodeById(root, id);
    }

    @SuppressWarnings("unchecked")
    public ComboBox<TrustAnchorsMode> getComboBoxTrustAnchoresMode(String id) {
        return (ComboBox<TrustAnchorsMode>) UIUtils.getNodeById(root, id);
    }

    public ProgressIndicator getProgressIndicator(String id) {
        return (ProgressIndicator) UIUtils.getNodeById(root, id);
    }

    public TabPane getTabPane(String id) {
        return (TabPane) UIUtils.getNodeById(root, id);
    }

    @SuppressWarnings("unchecked")
    public TableView<LogEntry> getTableViewLog(String id) {
        return (TableView<LogEntry>) UIUtils.getNodeById(root, id);
    }

    @SuppressWarnings("unchecked")
    public TreeView<X509CertificateHolder> getTreeViewX509CertificateHolder(String id) {
        return (TreeView<X509CertificateHolder>) UIUtils.getNodeById(root, id);
    }
}
