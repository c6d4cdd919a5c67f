/*
 * Builds the Export button handler that passes the client's current leaf certificate and key pair
 * to ExportCertificateAndKeyDialog.
 */
package com.galtenix.visualest.ui.handler;

import com.galtenix.visualest.client.VisualEstClient;
import com.galtenix.visualest.ui.dialog.ExportCertificateAndKeyDialog;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Handler for the Export button for exporting a certificate and key pair.
 */
public class CertificateEnrollmentExportButtonHandler {

	public static EventHandler<ActionEvent> getEventHandler() {
		return new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Both values are read from the shared client singleton at click time, so the
				// dialog shows whatever the client holds when the button is pressed.
				VisualEstClient estClient = VisualEstClient.getInstance();
				ExportCertificateAndKeyDialog.show(estClient.getLeafCertificate(), estClient.getLeafKeyPair());
			}
		};
	}

}
