/*
 * Controller for the main FXML scene. After FXMLLoader injects the annotated panes and menu bar,
 * initialize wires up the window through a fixed sequence of UI helper calls. The two
 * ToggleGroupValue instances are created here, and the same objects are passed to the handler,
 * binding and menu-bar helpers, so all of them share one selection state. The static fields expose
 * shared nodes to code outside this instance.
 */
package com.galtenix.visualest;

import com.galtenix.visualest.config.enums.CertificateAuthenticationSource;
import com.galtenix.visualest.config.enums.PrivateKeySource;
import com.galtenix.visualest.ui.UIAdditionalNodes;
import com.galtenix.visualest.ui.UIAdjustUtils;
import com.galtenix.visualest.ui.UIBindings;
import com.galtenix.visualest.ui.UINodes;
import com.galtenix.visualest.ui.UIValidators;
import com.galtenix.visualest.ui.handler.HandlerUtils;
import com.galtenix.visualest.ui.node.PeekablePasswordField;
import com.galtenix.visualest.ui.node.ToggleGroupValue;

import javafx.fxml.FXML;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;

import org.controlsfx.control.NotificationPane;

public class FXMLController {
    @FXML
    private BorderPane paneMain;

    @FXML
    private TitledPane titledPaneAuth;

    @FXML
    private TitledPane titledPaneCsr;

    @FXML
    private TitledPane titledPaneAuthCertSummary;

    @FXML
    private TitledPane titledPaneCertEnrollSummary;

    @FXML
    private MenuBar menuBarMain;

    private ToggleGroupValue<PrivateKeySource> toggleGroupPrivateKey = new ToggleGroupValue<>();

    private ToggleGroupValue<CertificateAuthenticationSource> toggleGroupCertAuth = new ToggleGroupValue<>();

    /**
     * These three fields are not assigned anywhere in this class, so they stay null until other
     * code sets them.
     */
    public static PeekablePasswordField passwordFieldAuthCertKeyStoreFilePass;
    public static PeekablePasswordField passwordFieldAuthPassword;
    public static PeekablePasswordField passwordFieldLoadPKPass;

    public static NotificationPane notificationPane = null;

    /**
     * Built once when the class loads, and shared by every controller instance.
     */
    public static final Menu menuFileRecentConfigs = new Menu("Recent Configurations");

    /**
     * FXMLLoader calls this after field injection, so paneMain and the titled panes are already
     * non-null here. paneMain goes to UINodes before the later helper calls that take no pane
     * argument.
     */
    public void initialize() {
        // Sets a JVM-wide system property, so it affects every Bouncy Castle EST call made after
        // this point.
        System.setProperty("org.bouncycastle.debug.est", "all");
        
        UINodes.getInstance(paneMain);
        UIAdditionalNodes.addPasswordFields();
        UIAdjustUtils.adjustComboBoxes();
        UIValidators.addValidators();
        HandlerUtils.setHandlers(paneMain, toggleGroupPrivateKey, toggleGroupCertAuth, titledPaneAuthCertSummary, titledPaneCertEnrollSummary, titledPaneAuth);
        UIAdjustUtils.adjustNodesForStepOne(titledPaneAuth, titledPaneAuthCertSummary, titledPaneCertEnrollSummary);
        UIBindings.adjust(toggleGroupPrivateKey, toggleGroupCertAuth, titledPaneAuth,titledPaneCsr, titledPaneCertEnrollSummary);
        UIAdjustUtils.addMenuBarMain(menuBarMain, toggleGroupPrivateKey, toggleGroupCertAuth, titledPaneAuth,titledPaneCsr, titledPaneCertEnrollSummary);
        UIAdjustUtils.setIcons();
        UIAdjustUtils.makeTabPaneDetachable();
    }
}
