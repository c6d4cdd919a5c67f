/*
 * Starts the main window once and checks, on the FX thread, its tabs, menus and the nodes the code
 * looks up by fx:id. It also checks the wiring done at start. After leaving the FX thread, it
 * checks that no thread threw an uncaught exception and that the log taken right after the start
 * holds no error entry. Assertions inside runOnFx fail the test because onFx rethrows an Error
 * from the FX thread on the test thread.
 */
package com.galtenix.visualest;

import static com.galtenix.visualest.WindowTestSupport.node;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtenix.visualest.ui.UINodes;

import java.util.List;

import javafx.scene.control.MenuBar;
import javafx.scene.control.Menu;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;

import org.junit.jupiter.api.Test;

/**
 * Start of the main window through the real FXML and FXMLController.
 */
public class MainWindowTest {

    @Test
    void windowStartsWithTabsMenusAndEveryLookedUpNode() throws Exception {
        // start is idempotent, so if another test class started the window first, this reuses that
        // stage and the start log captured then.
        WindowTestSupport.start();

        WindowTestSupport.runOnFx(() -> {
            UINodes uiNodes = UINodes.getInstance();
            TabPane tabPane = uiNodes.getTabPane("tabPaneMain");
            assertEquals(List.of("tabGeneral", "tabSettings", "tabLogging"), tabPane.getTabs().stream().map(Tab::getId).toList());
            // Any " *" is stripped from each tab title before comparing, so a title such as
            // "Settings *" still matches "Settings".
            assertEquals(List.of("General", "Settings", "Log"), tabPane.getTabs().stream().map(tab -> tab.getText().replace(" *", "")).toList());
            MenuBar menuBar = node("menuBarMain");
            assertEquals(List.of("File", "Help"), menuBar.getMenus().stream().map(Menu::getText).toList());

            // the fx:ids that the code looks up, through its typed look-ups
            for (String id : List.of("textFieldFQDN", "textFieldPort", "textFieldCSRSubject", "textFieldCsrSan", "textFieldLoadPK",
                    "textFieldTrustAnchorsFilePath", "textFieldLogFilter")) {
                // The result is dropped: the check is only that each typed look-up returns without
                // throwing for the id.
                uiNodes.getTextField(id);
            }
            for (String id : List.of("buttonGetCACerts", "buttonExportGetCACerts", "buttonCertEnroll")) {
                uiNodes.getButton(id);
            }
            for (String id : List.of("checkBoxCertReEnroll", "checkBoxFilterLogLevelDebug", "checkBoxFilterLogLevelInfo",
                    "checkBoxFilterLogLevelWarn", "checkBoxFilterLogLevelError", "checkBoxFilterLogLevelTrace")) {
                uiNodes.getCheckBox(id);
            }
            for (String id : List.of("titledPaneAuth", "titledPaneAuthCertSummary", "titledPaneCsr", "titledPaneCertEnrollSummary")) {
                // TitledPanes are found through node(), which searches the scene graph by fx:id,
                // not through UINodes.
                assertTrue(WindowTestSupport.<TitledPane>node(id) != null);
            }
            uiNodes.getProgressIndicator("progressIndicatorGetCaCerts");
            uiNodes.getProgressIndicator("progressIndicatorEnroll");
            uiNodes.getTreeViewX509CertificateHolder("treeViewCaCerts");
            uiNodes.getRadioButton("radioButtonPKUseFromCertAuth");
            uiNodes.getComboBoxString("comboBoxTls");
            uiNodes.getComboBoxTrustAnchoresMode("comboBoxTrustAnchoresMode");
            // The log table must have exactly four columns.
            assertEquals(4, uiNodes.getTableViewLog("tableViewLog").getColumns().size());

            // joined at start: password fields in their places, key sizes of the key algorithm, a theme
            assertSame(FXMLController.passwordFieldAuthPassword, node("passwordFieldAuthPassword"));
            // The static password fields of FXMLController must be the very nodes placed in the
            // scene, not copies.
            assertSame(FXMLController.passwordFieldLoadPKPass, node("passwordFieldLoadPKPass"));
            assertFalse(uiNodes.getComboBoxString("comboBoxKeySizeCurve").getItems().isEmpty());
            // get(0) needs at least one stylesheet; the first one must be the theme file the start
            // applied.
            assertTrue(WindowTestSupport.getStage().getScene().getStylesheets().get(0).endsWith("-theme.css"));
        });

        // Runs on the test thread after the FX block; the message supplier is only evaluated when
        // the list is not empty.
        assertTrue(WindowTestSupport.getUncaughtExceptions().isEmpty(), () -> WindowTestSupport.getUncaughtExceptions().toString());
        // ",ERROR," matches an ERROR level field in the CSV log captured at the end of start.
        assertFalse(WindowTestSupport.getStartLog().contains(",ERROR,"), WindowTestSupport.getStartLog());
    }
}
