/*
 * Builds the CA certificates Export handler. It asks for a directory, passes its absolute path to
 * ClientUtils.exportCaCertificates, and logs any exception from the chooser or the export.
 */
package com.galtenix.visualest.ui.handler;

import com.galtenix.visualest.client.ClientUtils;
import com.galtenix.visualest.log.Component;
import com.galtenix.visualest.log.Log;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.stage.DirectoryChooser;

/**
 * Handler for the Export button to export the CA Certificates into a chosen
 * directory.
 */
public class GetCaCertsExportButtonHandler {
	public static EventHandler<ActionEvent> getEventHandler() {
		return new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				try {
					DirectoryChooser directoryChooser = new DirectoryChooser();
					File selectedDirectory = directoryChooser.showDialog(null);
					// Dismissing the chooser returns null and ends the handler without exporting.
					if (selectedDirectory == null) {
						return;
					}
					ClientUtils.exportCaCertificates(selectedDirectory.getAbsolutePath());
				} catch (Exception e) {
					Log.getInstance(Component.VisualEST).errorWithException("Unable to export CA Certs",e);
				}
			}
		};
	}
}
