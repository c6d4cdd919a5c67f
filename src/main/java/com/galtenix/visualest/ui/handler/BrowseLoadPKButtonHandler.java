/*
 * Builds the click handler for the private key Browse button. It opens a file-open dialog limited
 * to PEM and key store extensions and writes the chosen file's absolute path into the text field
 * registered as textFieldLoadPK.
 */
package com.galtenix.visualest.ui.handler;

import com.galtenix.visualest.ui.UINodes;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.stage.FileChooser;

/**
 * Load private key Browse button hander to set the value in the input text
 * field.
 *
 */
public class BrowseLoadPKButtonHandler {
	public static EventHandler<ActionEvent> getEventHandler() {
		return new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				FileChooser fileChooser = new FileChooser();
				fileChooser.getExtensionFilters().addAll(
						new FileChooser.ExtensionFilter("PEM or Key Store File (.p12, .pfx, or .jks)", "*.pem",
								"*.jks", "*.p12", "*.pfx"));
				File selectedFile = fileChooser.showOpenDialog(null);
				// A dismissed dialog returns null, so the field keeps its previous text.
				if (selectedFile == null) {
					return;
				}
				UINodes.getInstance().getTextField("textFieldLoadPK").setText(selectedFile.getAbsolutePath());
			}
		};
	}
}
