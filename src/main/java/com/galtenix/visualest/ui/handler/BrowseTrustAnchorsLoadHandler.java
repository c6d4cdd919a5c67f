/*
 * Builds the click handler for the trust anchors Browse button. It opens a file-open dialog
 * filtered to certificate file extensions and puts the picked file's absolute path into the
 * textFieldTrustAnchorsFilePath field.
 */
package com.galtenix.visualest.ui.handler;

import com.galtenix.visualest.ui.UINodes;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.stage.FileChooser;

/**
 * Load trust anchors Browse button hander to set the value in the input text
 * field.
 *
 */
public class BrowseTrustAnchorsLoadHandler {
	public static EventHandler<ActionEvent> getEventHandler() {
		return new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				FileChooser fileChooser = new FileChooser();
				fileChooser.getExtensionFilters().addAll(
						new FileChooser.ExtensionFilter("Trust Anchors File (.pem, .p7b, .cer, or .crt)", "*.pem",
								"*.p7b", "*.p7", "*.cer", "*.crt"));
				File selectedFile = fileChooser.showOpenDialog(null);
				// Null means the user dismissed the dialog, and the text field is left unchanged.
				if (selectedFile == null) {
					return;
				}
				UINodes.getInstance().getTextField("textFieldTrustAnchorsFilePath")
						.setText(selectedFile.getAbsolutePath());
			}
		};
	}
}
