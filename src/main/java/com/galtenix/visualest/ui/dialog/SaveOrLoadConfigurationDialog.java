/*
 * Opens a native file chooser limited to .json files, as a save or an open dialog depending on the
 * flag, and returns the chosen file's absolute path, or null when the user cancels.
 */
package com.galtenix.visualest.ui.dialog;

import java.io.File;

import javafx.stage.FileChooser;

public class SaveOrLoadConfigurationDialog {

	public static String show(boolean isSaveOperation) {
		FileChooser fileChooser = new FileChooser();
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Configuration File (.json)", "*.json");
		fileChooser.getExtensionFilters().add(extFilter);
		File selectedFile = null;
		if (isSaveOperation) {
			selectedFile = fileChooser.showSaveDialog(null);
		} else {
			selectedFile = fileChooser.showOpenDialog(null);
		}
		if (selectedFile == null) {
			return null;
		}
		return selectedFile.getAbsolutePath();
	}
}
