/*
 * Builds the support pack path picker. With a zip-only filter, it shows a save dialog when
 * isExportOperation is true and an open dialog otherwise, then copies the chosen absolute path
 * into the given text field.
 */
package com.galtenix.visualest.ui.handler;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;

/**
 * Handler for the button for exporting or loading a support pack.
 */
public class ExportOrLoadSupportPackHandler {
	public static EventHandler<ActionEvent> getEventHandler(TextField textFieldFilePath, boolean isExportOperation) {
		return new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				FileChooser fileChooser = new FileChooser();
				FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Zip Archive (.zip)", "*.zip");
				fileChooser.getExtensionFilters().add(extFilter);
				File outputFile = null;
				if (isExportOperation) {
					outputFile = fileChooser.showSaveDialog(null);
				} else {
					outputFile = fileChooser.showOpenDialog(null);
				}
				// Null means the dialog was dismissed, and the field keeps its old value.
				if (outputFile == null) {
					return;
				}
				textFieldFilePath.setText(outputFile.getAbsolutePath());
			}
		};
	}
}
