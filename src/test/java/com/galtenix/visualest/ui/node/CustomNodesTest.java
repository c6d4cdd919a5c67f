/*
 * Drives the window's custom nodes with synthetic mouse events on the FX thread. One test drags
 * the selected tab's header past the right edge of the tab pane so it opens in its own "Settings"
 * window, checks that its nodes are still found through UINodes, focuses a field of the main
 * window, then closes the detached window and expects the tab back in its old place and scene with
 * that field no longer focused. The other presses the eye of a password field twice and checks
 * that the plain text appears, disappears, and the value is kept.
 */
package com.galtenix.visualest.ui.node;

import static com.galtenix.visualest.WindowTestSupport.node;
import static com.galtenix.visualest.WindowTestSupport.runOnFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtenix.visualest.FXMLController;
import com.galtenix.visualest.WindowTestSupport;
import com.galtenix.visualest.ui.UINodes;

import java.util.List;

import javafx.event.EventType;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The nodes of the window that JavaFX does not offer: detachable tabs and password fields whose text can be shown.
 */
public class CustomNodesTest {

    /**
     * The window starts once for the class, so both tests share its state.
     */
    @BeforeAll
    static void startWindow() throws Exception {
        WindowTestSupport.start();
    }

    /**
     * Builds a primary-button event with click count 1, primary button held and no modifier keys;
     * scene coordinates stay 0 and only screen coordinates are given.
     */
    private static void mouse(Node target, EventType<MouseEvent> type, double screenX, double screenY) {
        target.fireEvent(new MouseEvent(type, 0, 0, screenX, screenY, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null));
    }

    private static List<String> tabIds(TabPane tabPane) {
        return tabPane.getTabs().stream().map(Tab::getId).toList();
    }

    @Test
    void tabDraggedOutOfTheWindowComesBackToItsPlaceWhenItsWindowCloses() throws Exception {
        Node userAgent = node("textFieldUserAgent");
        Stage detached = WindowTestSupport.onFx(() -> {
            TabPane tabPane = node("tabPaneMain");
            // With index 1 selected, the tab expected to come off is tabSettings, as the id check
            // after the drop shows.
            tabPane.getSelectionModel().select(1);
            Node header = tabPane.lookup(".tab");
            Bounds bounds = tabPane.localToScreen(tabPane.getBoundsInLocal());
            // The drag starts 5 px inside the pane's top-left corner; the release lies 50 px past
            // its right edge, outside the pane.
            mouse(header, MouseEvent.DRAG_DETECTED, bounds.getMinX() + 5, bounds.getMinY() + 5);
            mouse(header, MouseEvent.MOUSE_RELEASED, bounds.getMaxX() + 50, bounds.getMinY() + 5);

            assertEquals(List.of("tabGeneral", "tabLogging"), tabIds(tabPane));
            return WindowTestSupport.showingStage("Settings");
        });
        // the nodes of the detached tab are still found by their ids
        assertSame(detached.getScene(), WindowTestSupport.onFx(() -> UINodes.getInstance().getComboBoxString("comboBoxTls").getScene()));
        // a field last used in the detached window must not stay focused (and deaf to clicks) once the tab is back
        runOnFx(() -> {
            detached.requestFocus();
            userAgent.requestFocus();
        });
        // Focus moves between windows asynchronously, so this polls for up to 10 000 ms.
        WindowTestSupport.waitUntil(userAgent::isFocused, 10000);
        runOnFx(detached::close);
        // Lets the close handling finish before the tab pane is inspected again.
        WindowTestSupport.waitForFx();

        runOnFx(() -> {
            TabPane tabPane = node("tabPaneMain");
            assertEquals(List.of("tabGeneral", "tabSettings", "tabLogging"), tabIds(tabPane));
            assertSame(WindowTestSupport.getStage().getScene(), UINodes.getInstance().getComboBoxString("comboBoxTls").getScene());
            assertFalse(userAgent.isFocused());
        });
    }

    /**
     * Looks for a Text node showing exactly the given string; getText of the field returns the
     * value whether it is shown or hidden, so it cannot tell the two apart.
     */
    private static boolean showsText(PeekablePasswordField field, String text) {
        return field.lookupAll(".text").stream().anyMatch(node -> node instanceof Text && text.equals(((Text) node).getText()));
    }

    @Test
    void eyeOfAPasswordFieldShowsTheTextAndHidesItAgain() throws Exception {
        runOnFx(() -> {
            PeekablePasswordField field = FXMLController.passwordFieldAuthPassword;
            field.setText("s3cret");
            Node eye = field.lookup(".peek-eye");
            assertFalse(showsText(field, "s3cret"));

            // A press alone toggles the eye; the second press below toggles it back.
            mouse(eye, MouseEvent.MOUSE_PRESSED, 0, 0);
            assertTrue(showsText(field, "s3cret"));

            mouse(eye, MouseEvent.MOUSE_PRESSED, 0, 0);
            assertFalse(showsText(field, "s3cret"));
            assertEquals("s3cret", field.getText());
        });
    }
}
