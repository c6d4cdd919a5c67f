package com.galtenix.visualest.ui.node;

import com.galtenix.visualest.ui.StageFactory;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Makes the tabs of a tab pane detachable: a tab dragged by its header and released outside the tab pane opens its
 * content in a window of its own; closing that window puts the tab back at its place.
 */
public class TabPaneDetacher {

	/**
	 * Set by makeTabPaneDetachable; null before that call.
	 */
	private TabPane tabPane;

	/** The tabs in their original order, to find the place of a tab that comes back. */
	private final List<Tab> originalTabs = new ArrayList<>();

	/** Whether the mouse drag in progress started on a tab header. */
	private boolean draggingTab = false;

	public static TabPaneDetacher create() {
		return new TabPaneDetacher();
	}

	/**
	 * Meant to be called once per instance: originalTabs is appended to, not replaced.
	 */
	public TabPaneDetacher makeTabPaneDetachable(TabPane tabPane) {
		this.tabPane = tabPane;
		originalTabs.addAll(tabPane.getTabs());

		tabPane.addEventHandler(MouseEvent.DRAG_DETECTED, event -> {
			// A drag that starts in a tab's content rather than on its header leaves draggingTab
			// false.
			draggingTab = event.getTarget() instanceof Node && isOnTabHeader((Node) event.getTarget());
		});
		tabPane.addEventHandler(MouseEvent.MOUSE_RELEASED, event -> {
			if (!draggingTab) {
				return;
			}
			// Reset on every release, so a later release without a drag does nothing.
			draggingTab = false;
			// localToScreen gives null when the tab pane is not in a shown window; in that case
			// nothing is detached.
			Bounds bounds = tabPane.localToScreen(tabPane.getBoundsInLocal());
			if (bounds != null && !bounds.contains(event.getScreenX(), event.getScreenY())) {
				// The selected tab is detached, because pressing its header selected it.
				detachTab(tabPane.getSelectionModel().getSelectedItem(), event.getScreenX(), event.getScreenY());
			}
		});
		return this;
	}

	/* The header of a tab (pressing it selects the tab) carries the style class "tab". */
	private boolean isOnTabHeader(Node node) {
		for (Node n = node; n != null && n != tabPane; n = n.getParent()) {
			if (n.getStyleClass().contains("tab")) {
				return true;
			}
		}
		return false;
	}

	private void detachTab(Tab tab, double screenX, double screenY) {
		if (tab == null || tab.getContent() == null) {
			return;
		}
		Node content = tab.getContent();
		Scene mainScene = tabPane.getScene();
		Window mainWindow = mainScene.getWindow();
		// The window is at least 300 x 200. For example, content 250 x 400 gives a 300 x 400
		// window.
		double width = Math.max(content.getLayoutBounds().getWidth(), 300);
		double height = Math.max(content.getLayoutBounds().getHeight(), 200);

		// The tab leaves the pane and gives up its content before the content goes into the new
		// window. The hidden handler reverses these steps.
		tabPane.getTabs().remove(tab);
		tab.setContent(null);

		BorderPane root = new BorderPane(content);
		Scene scene = new Scene(root, width, height);
		// While detached, the window follows the main scene's stylesheets; the binding is undone
		// when the window closes.
		Bindings.bindContent(scene.getStylesheets(), mainScene.getStylesheets());

		Stage stage = new Stage();
		stage.initOwner(mainWindow);
		stage.setTitle(tab.getText());
		if (mainWindow instanceof Stage) {
			stage.getIcons().setAll(((Stage) mainWindow).getIcons());
		}
		stage.setScene(scene);
		stage.setX(screenX);
		stage.setY(screenY);
		stage.setOnHidden(event -> {
			// the root takes the focus, so that no field keeps a focused state that a click in the main window won't renew
			root.requestFocus();
			Bindings.unbindContent(scene.getStylesheets(), mainScene.getStylesheets());
			// The root lets go of the content before the tab takes it back.
			root.setCenter(null);
			tab.setContent(content);
			tabPane.getTabs().add(getOriginalIndex(tab), tab);
			tabPane.getSelectionModel().select(tab);
		});

		// registered, so that the nodes of the detached tab are found by their ids
		StageFactory.getInstance().registerStage(stage);
		stage.show();
	}

	/* The index of the tab among the tabs that are in the tab pane now, in their original order. */
	private int getOriginalIndex(Tab tab) {
		// Counts the tabs before this one in the original order that are present now. For example,
		// with original A, B, C, D and B still detached, a returning C goes to index 1. The min
		// keeps the index within the list.
		int index = 0;
		for (Tab originalTab : originalTabs) {
			if (originalTab == tab) {
				break;
			}
			if (tabPane.getTabs().contains(originalTab)) {
				index++;
			}
		}
		return Math.min(index, tabPane.getTabs().size());
	}
}
