package com.galtenix.visualest.ui;

import com.galtenix.visualest.FXMLController;
import com.galtenix.visualest.VisualEstApplication;
import com.galtenix.visualest.config.Configurator;
import com.galtenix.visualest.config.bean.ConfigSession;
import com.galtenix.visualest.config.enums.ApplicationTheme;
import com.galtenix.visualest.config.enums.CertificateAuthenticationSource;
import com.galtenix.visualest.config.enums.PrivateKeySource;
import com.galtenix.visualest.ui.dialog.AboutDialog;
import com.galtenix.visualest.ui.dialog.SaveOrLoadConfigurationDialog;
import com.galtenix.visualest.ui.dialog.SupportPackageExportDialog;
import com.galtenix.visualest.ui.dialog.SupportPackageLoadDialog;
import com.galtenix.visualest.ui.enums.TrustAnchorsMode;
import com.galtenix.visualest.ui.node.TabPaneDetacher;
import com.galtenix.visualest.ui.node.ToggleGroupValue;

import de.jensd.fx.glyphs.GlyphsDude;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;

import java.io.File;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;

import org.bouncycastle.cert.X509CertificateHolder;

/**
 * This class provides the helpers to operate for UI administration. Those can be executed for startup or independent
 * of the content of the application window.
 */
public class UIAdjustUtils {

    /** The theme items of the menu 'File -> Theme', bound to the active configuration by UIBindings.adjust */
    public static final ToggleGroupValue<ApplicationTheme> toggleGroupTheme = new ToggleGroupValue<>();

    /**
     * Adjust UI nodes during or successfully finished 1st step of enrollment workflow
     */
    public static void adjustNodesForStepOne(TitledPane titledPaneAuthCert, TitledPane titledPaneAuthCertSummary, TitledPane titledPaneCertEnrollSummary) {
        // All node changes are queued on the FX application thread, so this may be called from any
        // thread. The changes take effect after the method returns.
        Platform.runLater(() -> {
            UINodes uiNodes = UINodes.getInstance();
            uiNodes.getButton("buttonExportGetCACerts").setDisable(true);                                                      // disable export button
            uiNodes.getButton("buttonGetCACerts").setDefaultButton(true);                                                       // change default button to Get CA Certs
            uiNodes.getButton("buttonGetCACerts").requestFocus();                                                              // set focus to Get CA Certs
            titledPaneCertEnrollSummary.setVisible(false);                                                              // hide cert enrollment summary
            titledPaneCertEnrollSummary.setExpanded(false);
            titledPaneCertEnrollSummary.setCollapsible(false);
            titledPaneAuthCertSummary.setExpanded(false);                                                                   // close cert auth summary
            titledPaneAuthCertSummary.setCollapsible(false);
            uiNodes.getProgressIndicator("progressIndicatorEnroll").setVisible(false);                                        // hide enrollment progress indicator
            uiNodes.getProgressIndicator("progressIndicatorGetCaCerts").setVisible(false);                               // hide CA certs progress indicator
            uiNodes.getRadioButton("radioButtonPKUseFromCertAuth").setDisable(true);                                        // disable 'use key pair from cert auth' radio button
        });
    }

    /**
     * Adjust UI nodes during or successfully finished 2nd step of enrollment workflow
     */
    public static void adjustNodesForStepTwo() {
        // Unlike step one, this touches nodes directly and therefore must run on the FX
        // application thread.
        UINodes uiNodes = UINodes.getInstance();
        TreeView<X509CertificateHolder> treeViewCaCerts = uiNodes.getTreeViewX509CertificateHolder("treeViewCaCerts");
        Button buttonCertEnroll = uiNodes.getButton("buttonCertEnroll");
        Button buttonGetCACerts = uiNodes.getButton("buttonGetCACerts");
        // The count includes the root itself, so 1 or fewer means no CA certificate was loaded.
        // For example, a root plus one certificate gives 2 and enables the tree and export.
        boolean disable = UIUtils.countItemsInTree(treeViewCaCerts.getRoot()) <= 1;                                       // check whether root node is empty and disable it if so
        uiNodes.getButton("buttonExportGetCACerts").setDisable(disable);                                                              // disable button 'export cert store' if no certs are there
        treeViewCaCerts.setDisable(disable);
        // Exactly one of the two buttons is default. With certificates present it is Enroll, which
        // also takes focus; otherwise it stays Get CA Certs.
        buttonCertEnroll.setDefaultButton(!disable);                                                                                // change default button to 'enroll'
        if (buttonCertEnroll.isDefaultButton())
            buttonCertEnroll.requestFocus();
        buttonGetCACerts.setDefaultButton(disable);
    }

    /**
     * Adjust all UI nodes that contain a combo box with predefined entries and their default values
     */
    public static void adjustComboBoxes() {
        // addAll appends to the existing items, so a second call would list each key type and TLS
        // entry twice. The trust anchor box uses setAll and is replaced instead.
        UINodes uiNodes = UINodes.getInstance();

        // combo boxes
        ComboBox<String> comboBoxKeyType = uiNodes.getComboBoxString("comboBoxKeyAlgorithm");
        ComboBox<String> comboBoxTls = uiNodes.getComboBoxString("comboBoxTls");
        ComboBox<TrustAnchorsMode> comboBoxTrustAnchoresMode = uiNodes.getComboBoxTrustAnchoresMode("comboBoxTrustAnchoresMode");

        // combo box for type of key
        comboBoxKeyType.getItems().addAll(
                "RSA",
                "DSA",
                "ECDSA"
        );
        comboBoxKeyType.setValue("RSA");

        // combo box for TLS version
        comboBoxTls.getItems().addAll("All Versions", "TLSv1.2", "TLSv1.1");
        // Test mode is read only when the box is filled, so switching it later does not add or
        // remove TLSv1.
        if (Configurator.getInstance().getConfig().getTestModeActivated())                                                  // during testmode, the old protocol version 1 can also be tested
            comboBoxTls.getItems().add("TLSv1");
        comboBoxTls.setValue("All Versions");                                                                               // default is all versions

        // combo box to define where to fetch the trust anchors for certificate authentication
        comboBoxTrustAnchoresMode.getItems().setAll(TrustAnchorsMode.values());
        // Every enum constant is offered, and NOT_SPECIFIED is preselected.
        comboBoxTrustAnchoresMode.setValue(TrustAnchorsMode.NOT_SPECIFIED);

    }

    /**
     * Adjust the menu 'File -> Recent configurations' based on the previous used and presented configurations.
     * @param toggleGroupPrivateKey         The grouped radio button for the private key source.
     * @param toggleGroupCertAuth           The grouped radio button for the certificate to be used to log into.
     * @param titledPaneAuth                The titled pane for authentication.
     * @param titledPaneCsr                 The titled pane for creation of a certificate signing request.
     * @param titledPaneCertEnrollSummary   The titled pane that displays the result certificate of the certificate enrollment.
     */
    public static void adjustMenuFileRecentConfigs(ToggleGroupValue<PrivateKeySource> toggleGroupPrivateKey, ToggleGroupValue<CertificateAuthenticationSource> toggleGroupCertAuth, TitledPane titledPaneAuth, TitledPane titledPaneCsr,  TitledPane titledPaneCertEnrollSummary) {
        ToggleGroupValue<ConfigSession> toggleRecentConfigs = new ToggleGroupValue<>();                                     // group for the radio items
        int index = 0;
        ConfigSession activeSession = null;

        // This method rebuilds the menu after Save As, Load and Clear History. Clearing first
        // keeps entries from being appended twice, and a fresh toggle group is created on each
        // call.
        FXMLController.menuFileRecentConfigs.getItems().clear();
        for (ConfigSession session : Configurator.getInstance().getConfigSessions().getSessions()) {
            // Missing files and directories are skipped. The numbering counts only the listed
            // entries, and an active session whose file is gone is never preselected.
            File sessionFile = new File(session.getConfigFilePath());

            // file does not exist or it is a directory
            if (!sessionFile.exists() || sessionFile.isDirectory())
                continue;

            // determine the active session
            if (session.isActive())
                activeSession = session;

            // show file name and it path (if available)
            String fileName = sessionFile.getName();
            String folderName = "";
            if (sessionFile.getParent() != null) {
                folderName = sessionFile.getParent();
                // The recent-configs label is capped at about 70 characters in total, and the
                // folder gets whatever the file name leaves over. For example, a 20-character file
                // name leaves 50 for the folder, so an 80-character folder becomes its first 47
                // characters plus "...". A file name of 70 or more characters drops the folder
                // entirely. The Math.max keeps substring valid when only 1 to 3 characters remain,
                // which leaves just "...".
                int folderNameMaxChars = 70 - fileName.length();
                if (folderNameMaxChars <= 0)
                    folderName = "";
                else if (folderName.length() > folderNameMaxChars)
                    folderName = folderName.substring(0, Math.max(folderNameMaxChars - 3, 0)) + "...";
                // An emptied folder gets no brackets, so the label shows only the file name.
                if (!folderName.isBlank())
                    folderName = " [" + folderName + "]";
            }

            // add an enumeration, the filename and the path (as well as a spacer if needed)
            RadioMenuItem radioMenuItem = new RadioMenuItem(String.format("%d %s%s", ++index, fileName, folderName));
            // File names and paths may contain underscores; with mnemonic parsing on, the first
            // underscore would be hidden and turned into a key shortcut.
            radioMenuItem.setMnemonicParsing(false);                    // disable mnemonics for the radio menu item (here it is the leading underscores)
            FXMLController.menuFileRecentConfigs.getItems().add(radioMenuItem);           // add the newly created item to the recent configurations menu
            toggleRecentConfigs.add(radioMenuItem, session);            // add radio menu item to the dynamic toggle group with reference to the recent session
        }

        // add an event listener to react in case a specific item is selected
        toggleRecentConfigs.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
            // The cast relies on add having stored the session as the item's user data. Choosing
            // an entry loads that session and then rebinds the panes to the new configuration; in
            // this order the panes never show values from the previous session.
            ConfigSession session = (ConfigSession)newValue.getUserData();
            Configurator.loadConfigSession(session);
            UIBindings.adjust(toggleGroupPrivateKey, toggleGroupCertAuth, titledPaneAuth, titledPaneCsr, titledPaneCertEnrollSummary);
        });

        // toggle the active session
        if (activeSession != null)
            toggleRecentConfigs.setValue(activeSession);

        // add entry for clearing the content
        MenuItem menuItemFileRecentConfigurationClear = new MenuItem("Clear History");
        menuItemFileRecentConfigurationClear.setOnAction(event -> {
            // Clears the stored history, then rebuilds the menu, which leaves only the separator
            // and the Clear History entry.
            Configurator.getInstance().getConfigSessions().clear();
            adjustMenuFileRecentConfigs(toggleGroupPrivateKey, toggleGroupCertAuth, titledPaneAuth, titledPaneCsr, titledPaneCertEnrollSummary);
        });
        // The separator and Clear History are appended on every rebuild, even when no session is
        // listed.
        FXMLController.menuFileRecentConfigs.getItems().addAll(
                new SeparatorMenuItem(),
                menuItemFileRecentConfigurationClear
        );
    }

    /**
     * Add the main menu bar
     * @param menuBarMain                   The menu bar to which the main menus are added.
     * @param toggleGroupPrivateKey         The grouped radio button for the private key source.
     * @param toggleGroupCertAuth           The grouped radio button for the certificate to be used to log into.
     * @param titledPaneAuth                The titled pane for authentication.
     * @param titledPaneCsr                 The titled pane for creation of a certificate signing request.
     * @param titledPaneCertEnrollSummary   The titled pane that displays the result certificate of the certificate enrollment.
     */
    public static void addMenuBarMain(MenuBar menuBarMain, ToggleGroupValue<PrivateKeySource> toggleGroupPrivateKey, ToggleGroupValue<CertificateAuthenticationSource> toggleGroupCertAuth, TitledPane titledPaneAuth, TitledPane titledPaneCsr, TitledPane titledPaneCertEnrollSummary) {
        // 'File' main menu
        Menu menuFile = new Menu("File");
        MenuItem menuItemFileSave = new MenuItem("Save");
        GlyphsDude.setIcon(menuItemFileSave, FontAwesomeIcon.SAVE);
        menuItemFileSave.setOnAction(event -> {
            Configurator.saveConfig();
        });
        // SHORTCUT_DOWN maps to Ctrl on most platforms and to Cmd on macOS.
        KeyCombination keyCombinationCtrlS = new KeyCodeCombination(KeyCode.S, KeyCombination.SHORTCUT_DOWN);
        menuItemFileSave.setAccelerator(keyCombinationCtrlS);

        MenuItem menuItemFileSaveAs = new MenuItem("Save As...");
        GlyphsDude.setIcon(menuItemFileSaveAs, FontAwesomeIcon.SAVE);
        menuItemFileSaveAs.setOnAction(event -> {
            // Passing true opens the dialog for saving. A null or blank path means nothing is
            // written and the menu is left as it was.
            String filePath = SaveOrLoadConfigurationDialog.show(true);
            if (filePath != null && !filePath.isBlank()) {
                Configurator.saveConfigBean(filePath);
                // Rebuilds the recent list so the newly saved file shows up in it.
                adjustMenuFileRecentConfigs(toggleGroupPrivateKey, toggleGroupCertAuth, titledPaneAuth, titledPaneCsr,titledPaneCertEnrollSummary);
            }
        });

        MenuItem menuItemFileLoadPrevious = new MenuItem("Load Previous");           // load the previous session
        menuItemFileLoadPrevious.setOnAction(event -> {
            // Reloads the previous session, then rebinds the panes so they show the reloaded
            // values.
            Configurator.loadConfig();
            UIBindings.adjust(toggleGroupPrivateKey, toggleGroupCertAuth, titledPaneAuth, titledPaneCsr, titledPaneCertEnrollSummary);
        });
        KeyCombination keyCombinationCtrlL = new KeyCodeCombination(KeyCode.L, KeyCombination.SHORTCUT_DOWN);
        menuItemFileLoadPrevious.setAccelerator(keyCombinationCtrlL);
        GlyphsDude.setIcon(menuItemFileLoadPrevious, FontAwesomeIcon.FOLDER_OPEN_ALT);

        MenuItem menuItemFileLoadFrom = new MenuItem("Load...");                     // load from another file
        GlyphsDude.setIcon(menuItemFileLoadFrom, FontAwesomeIcon.FOLDER_OPEN_ALT);
        menuItemFileLoadFrom.setOnAction(event -> {
            String filePath = SaveOrLoadConfigurationDialog.show(false);
            if (filePath != null && !filePath.isBlank()) {
                // The loaded file becomes a session, so the recent list is rebuilt to include it.
                Configurator.loadConfigSessionFromFile(filePath);
                adjustMenuFileRecentConfigs(toggleGroupPrivateKey, toggleGroupCertAuth, titledPaneAuth, titledPaneCsr,titledPaneCertEnrollSummary);
            }
        });

        // update the part for recent sessions
        adjustMenuFileRecentConfigs(toggleGroupPrivateKey, toggleGroupCertAuth, titledPaneAuth, titledPaneCsr,titledPaneCertEnrollSummary);

        // pane for theme
        Menu menuFileTheme = new Menu("Theme");
        RadioMenuItem radioMenuItemThemeAuto = new RadioMenuItem("Automatic");
        RadioMenuItem radioMenuItemThemeLight = new RadioMenuItem("Light");
        RadioMenuItem radioMenuItemThemeDark = new RadioMenuItem("Dark");
        // Toggles join the group first, then each is mapped to its theme value so setValue and the
        // binding can select by enum.
        toggleGroupTheme.getToggles().addAll(radioMenuItemThemeAuto, radioMenuItemThemeLight, radioMenuItemThemeDark);
        toggleGroupTheme.add(radioMenuItemThemeAuto, ApplicationTheme.AUTO);
        toggleGroupTheme.add(radioMenuItemThemeLight, ApplicationTheme.LIGHT);
        toggleGroupTheme.add(radioMenuItemThemeDark, ApplicationTheme.DARK);

        // The initial selection is made before the listener is attached, so showing the stored
        // theme does not trigger a theme change at startup.
        toggleGroupTheme.setValue(Configurator.getInstance().getConfig().getApplicationTheme());      // select the item of the bound theme
        toggleGroupTheme.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
            // The listener ignores the new value. Deferring with runLater lets the selection
            // change finish propagating before the theme is read and applied to the main stage.
            Platform.runLater(() -> {
                UIUtils.setApplicationTheme(VisualEstApplication.mainStage);
            });
        });
        menuFileTheme.getItems().addAll(
                radioMenuItemThemeAuto,
                radioMenuItemThemeLight,
                radioMenuItemThemeDark);

        MenuItem menuItemFileExit = new MenuItem("Exit");                       // exit
        menuItemFileExit.setOnAction(event -> {
            // Ends the JavaFX application normally through the platform's exit path.
            Platform.exit();
        });
        KeyCombination keyCombinationCtrlQ = new KeyCodeCombination(KeyCode.Q, KeyCombination.SHORTCUT_DOWN);
        menuItemFileExit.setAccelerator(keyCombinationCtrlQ);

        // add the 'File' menu items
        menuFile.getItems().addAll(
                menuItemFileLoadFrom,
                menuItemFileLoadPrevious,
                FXMLController.menuFileRecentConfigs,
                new SeparatorMenuItem(),
                menuItemFileSave,
                menuItemFileSaveAs,
                new SeparatorMenuItem(),
                menuFileTheme,
                new SeparatorMenuItem(),
                menuItemFileExit
        );

        // 'Help' main menu
        Menu menuHelp = new Menu("Help");
        MenuItem menuItemHelpAbout = new MenuItem("About");
        menuItemHelpAbout.setOnAction(event -> {
            AboutDialog.show();
        });
        MenuItem menuItemHelpExportSupportPack = new MenuItem("Export Support Package");
        GlyphsDude.setIcon(menuItemHelpExportSupportPack, FontAwesomeIcon.USER_MD);
        menuItemHelpExportSupportPack.setOnAction(event -> {
            SupportPackageExportDialog.show();
        });
        KeyCombination keyCombinationCtrlH = new KeyCodeCombination(KeyCode.H, KeyCombination.SHORTCUT_DOWN);
        menuItemHelpExportSupportPack.setAccelerator(keyCombinationCtrlH);

        MenuItem menuItemHelpLoadSupportPack = new MenuItem("Load Support Package");
        GlyphsDude.setIcon(menuItemHelpLoadSupportPack, FontAwesomeIcon.USER_MD);
        menuItemHelpLoadSupportPack.setOnAction(event -> {
            SupportPackageLoadDialog.show();
        });

        menuHelp.getItems().addAll(
                menuItemHelpExportSupportPack,
                menuItemHelpLoadSupportPack,
                new SeparatorMenuItem(),
                menuItemHelpAbout
        );

        // File comes before Help, and this order is the left-to-right order in the bar.
        menuBarMain.getMenus().addAll(menuFile, menuHelp);
    }

    /**
     * Adjust the size of the key/curve combobox regarding the selected encryption algorithm
     */
    public static void adjustComboBoxKeySize() {
        Platform.runLater( () -> {                                                                                                 // since the method may be triggered from a background thread, run in GUI thread

            UINodes uiNodes = UINodes.getInstance();

            // combo box

            ComboBox<String> comboBoxKeyType = uiNodes.getComboBoxString("comboBoxKeyAlgorithm");
            ComboBox<String> comboBoxKeySize = uiNodes.getComboBoxString("comboBoxKeySizeCurve");
            Label labelPrivateKeySizeCurve = uiNodes.getLabel("labelPrivateKeySizeCurve");

            // adjust the combo box

            switch (comboBoxKeyType.getValue()) {
                // RSA and DSA share the same bit sizes and the "Size:" label.
                case "RSA", "DSA" -> {                                                                                                                // in case 'RSA' or 'DSA'
                    comboBoxKeySize.getItems().clear();
                    comboBoxKeySize.getItems().addAll(
                            "512",
                            "1024",
                            "2048",
                            "4096"
                    );
                    comboBoxKeySize.setValue("2048");                                                                       // default key size
                    labelPrivateKeySizeCurve.setText("Size:");
                }
                // ECDSA offers named curves instead of bit sizes, so the label changes to
                // "Curve:".
                case "ECDSA" -> {                                                                                                                // in case 'ECDSA'
                    comboBoxKeySize.getItems().clear();
                    comboBoxKeySize.getItems().addAll(
                            "P-224",
                            "P-256",
                            "P-384",
                            "P-521"
                    );
                    comboBoxKeySize.setValue("P-256");                                                                      // default curve
                    labelPrivateKeySizeCurve.setText("Curve:");
                }
            }
        });
    }

    /**
     * Set icons for tabs in GUI
     */
    public static void setIcons() {

        // Icons are set on the FX application thread, after the tab pane has been registered in
        // UINodes.
        Platform.runLater( () -> {

            // tabs for the configuration settings
            TabPane tabPaneMain = UINodes.getInstance().getTabPane("tabPaneMain");
            // Tabs are looked up by their node id, so renaming an id in the FXML stops its icon
            // from being set.
            Tab tabGeneral = UIUtils.getTabByNodeId(tabPaneMain, "tabGeneral");
            Tab tabSettings = UIUtils.getTabByNodeId(tabPaneMain, "tabSettings");
            Tab tabLogging = UIUtils.getTabByNodeId(tabPaneMain, "tabLogging");

            GlyphsDude.setIcon(tabLogging, FontAwesomeIcon.TH_LIST);
            GlyphsDude.setIcon(tabSettings, FontAwesomeIcon.GEAR);
            GlyphsDude.setIcon(tabGeneral, FontAwesomeIcon.BOOK);
        });
    }

    /**
     * Make a specific tab pane detachable.
     */
    public static void makeTabPaneDetachable() {

        // Only tabPaneMain is made detachable; its tabs can then be moved into a separate window.
        TabPane tabPaneMain = UINodes.getInstance().getTabPane("tabPaneMain");
        // Make tab pane 'tabPaneMain' detachable to make a secondary window
        TabPaneDetacher.create().makeTabPaneDetachable(tabPaneMain);
    }

}
