/*
 * Opens a resizable dialog that shows one log entry. Its time, level and component appear as
 * selectable labels, and its message appears in a read-only, wrapping text area spanning both
 * columns. The copy button puts the entry's toString() text on the clipboard and leaves the dialog
 * open; Close dismisses it. show() returns right away, so the caller is not blocked.
 */
package com.galtenix.visualest.ui.dialog;

import com.galtenix.visualest.log.LogEntry;
import com.galtenix.visualest.ui.UIUtils;
import com.galtenix.visualest.ui.node.SelectableLabel;

import javafx.event.ActionEvent;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.stage.Modality;

/**
 * Shows one entry of the log with its full message.
 */
public class LogEntryDialog {
	public static void show(LogEntry entry) {
		Dialog<ButtonType> dialog = new Dialog<>();
		dialog.setTitle("Log Entry");
		// With no modality, the main window stays usable and several entry dialogs can be open at
		// once.
		dialog.initModality(Modality.NONE);
		dialog.setResizable(true);
		UIUtils.setDialogTheme(dialog);

		GridPane grid = new GridPane();
		grid.setHgap(5);
		grid.setVgap(5);
		grid.setPadding(new Insets(10));

		// Both columns size to their content; only the value column grows in width.
		ColumnConstraints col0 = new ColumnConstraints(Control.USE_COMPUTED_SIZE, Control.USE_COMPUTED_SIZE,
				Control.USE_COMPUTED_SIZE);
		col0.setHalignment(HPos.RIGHT);
		col0.setHgrow(Priority.NEVER);
		ColumnConstraints col1 = new ColumnConstraints(Control.USE_COMPUTED_SIZE, Control.USE_COMPUTED_SIZE,
				Control.USE_COMPUTED_SIZE);
		col1.setHgrow(Priority.ALWAYS);
		grid.getColumnConstraints().addAll(col0, col1);

		// The message area is read-only but still selectable, so part of a long message can be
		// copied by hand.
		TextArea textAreaMessage = new TextArea(entry.getMessage());
		textAreaMessage.setEditable(false);
		textAreaMessage.setWrapText(true);
		textAreaMessage.setPrefSize(640, 300);
		// The message area takes any extra height when the dialog is resized.
		GridPane.setVgrow(textAreaMessage, Priority.ALWAYS);

		grid.add(new Label("Time:"), 0, 0);
		grid.add(new SelectableLabel(entry.getTime().toString()), 1, 0);
		grid.add(new Label("Level:"), 0, 1);
		grid.add(new SelectableLabel(entry.getLevel()), 1, 1);
		grid.add(new Label("Component:"), 0, 2);
		grid.add(new SelectableLabel(entry.getComponent()), 1, 2);
		grid.add(new Label("Message:"), 0, 3);
		// The message area starts in column 0 and spans two columns and one row, so it runs under
		// both the labels and the values.
		grid.add(textAreaMessage, 0, 4, 2, 1);

		ButtonType buttonTypeCopy = new ButtonType("Copy to Clipboard", ButtonBar.ButtonData.OTHER);
		dialog.getDialogPane().getButtonTypes().addAll(buttonTypeCopy, ButtonType.CLOSE);
		Button buttonCopy = (Button) dialog.getDialogPane().lookupButton(buttonTypeCopy);
		// copy without closing the dialog
		buttonCopy.addEventFilter(ActionEvent.ACTION, event -> {
			UIUtils.putToClipboard(entry.toString());
			event.consume();
		});

		dialog.getDialogPane().setContent(grid);
		dialog.show();
	}
}
