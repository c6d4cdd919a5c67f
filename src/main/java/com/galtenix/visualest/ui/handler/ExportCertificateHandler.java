/*
 * Builds the Browse handler for the certificate export target. It asks UIUtils which store format
 * radio button is selected, maps that format to a save-dialog filter description and extension,
 * and writes the chosen path into the given text field. No file is written here.
 */
package com.galtenix.visualest.ui.handler;

import com.galtenix.visualest.crypto.StoreFormat;
import com.galtenix.visualest.ui.UIUtils;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;

/**
 * Handler for the Export button for exporting certificate and key pair.
 */
public class ExportCertificateHandler {

	public static EventHandler<ActionEvent> getEventHandler(RadioButton radioButtonFormatJKS,
			RadioButton radioButtonFormatPemPKCS, RadioButton radioButtonFormatPemOpenSSL,
			RadioButton radioButtonFormatPKCS12, RadioButton radioButtonFormatDer, TextField textFieldFilePath) {
		return new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				FileChooser fileChooser = new FileChooser();
				StoreFormat storeFormat = UIUtils.getSelectedStoreFormat(radioButtonFormatJKS, radioButtonFormatPemPKCS,
						radioButtonFormatPemOpenSSL, radioButtonFormatPKCS12, radioButtonFormatDer);

				// These defaults remain for any format the switch does not match, which gives an
				// all-files filter.
				String extension = "*";
				String description = "Store Format";
				// For example, PKCS12 yields a *.pfx filter, DER uses *.cer, and both PEM variants
				// share *.pem.
				switch (storeFormat) {
				case JKS:
					description = "Java Key Store Format";
					extension = "*.jks";
					break;
				case DER:
					description = "DER (Binary) Format";
					extension = "*.cer";
					break;
				case PKCS12:
					description = "Personal Information Exchange Format (PFX) ";
					extension = "*.pfx";
					break;
				case PEM_OPENSSL:
					description = "PEM (OpenSSL Base64) Format";
					extension = "*.pem";
					break;
				case PEM_PKCS8:
					description = "PEM (PKCS #8 Base64) Format";
					extension = "*.pem";
					break;
				// These key store types have no single extension here, so they fall back to all
				// files.
				case BCFKS:
				case BKS:
				case BKS_V1:
				case JCEKS:
				case UBER:
					description = "Key Store Format";
					extension = "*";
					break;
				default:
					break;
				}

				FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(description, extension);
				fileChooser.getExtensionFilters().add(extFilter);
				File outputFile = fileChooser.showSaveDialog(null);
				if (outputFile == null) {
					return;
				}
				textFieldFilePath.setText(outputFile.getAbsolutePath());
			}
		};
	}
}
