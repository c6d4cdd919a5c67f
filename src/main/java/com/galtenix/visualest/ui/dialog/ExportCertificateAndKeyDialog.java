/*
 * Builds and shows an application-modal dialog that writes one certificate, and its key pair when
 * one is given, to a file. The user picks one of five formats, a path (typed or set through the
 * browse handler) and an optional password. An event filter on the Export button writes the file
 * through CryptoUtils.writeCertificateAndKey and logs the outcome. On failure the filter consumes
 * the event so the dialog stays open; on success the event goes on and the dialog closes.
 */
package com.galtenix.visualest.ui.dialog;

import com.galtenix.visualest.crypto.CryptoUtils;
import com.galtenix.visualest.crypto.StoreFormat;
import com.galtenix.visualest.log.Component;
import com.galtenix.visualest.log.Log;
import com.galtenix.visualest.ui.UIUtils;
import com.galtenix.visualest.ui.handler.ExportCertificateHandler;
import com.galtenix.visualest.ui.node.PeekablePasswordField;

import java.security.KeyPair;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

import org.bouncycastle.cert.X509CertificateHolder;

/**
 * Dialog that exports a certificate, with its private key when there is one, as JKS, PEM (PKCS #8),
 * PEM (OpenSSL), PKCS #12 or DER.
 */
public class ExportCertificateAndKeyDialog {

	/**
	 * @param certificateHolder - the certificate to export
	 * @param keyPair - its key pair, or null: then only the certificate can be exported (DER)
	 */
	public static void show(X509CertificateHolder certificateHolder, KeyPair keyPair) {
		// Successful exports and failures are both logged under the CRYPTO component.
		Log log = Log.getInstance(Component.CRYPTO);
		String certificateName = CryptoUtils.getCertificateDisplayName(certificateHolder);

		Dialog<Void> dialog = new Dialog<>();
		dialog.setTitle("Export Certificate");
		dialog.initModality(Modality.APPLICATION_MODAL);
		dialog.setHeaderText(keyPair == null
				? String.format("Export the certificate '%s'.\nThere is no private key: only the certificate can be exported.", certificateName)
				: String.format("Export the certificate '%s' and its private key.", certificateName));
		dialog.setResizable(true);
		dialog.getDialogPane().setPrefWidth(550);
		UIUtils.setDialogTheme(dialog);

		VBox vBoxMain = new VBox();
		vBoxMain.setPrefWidth(Control.USE_COMPUTED_SIZE);
		vBoxMain.setSpacing(5);

		GridPane grid = new GridPane();
		grid.setHgap(5);
		grid.setVgap(5);
		grid.setPadding(new Insets(10, 10, 10, 10));
		// The label column's minimum width is its preferred width, so labels are not cut off; it
		// never grows and keeps its text right-aligned.
		ColumnConstraints col0 = new ColumnConstraints(Control.USE_PREF_SIZE, Control.USE_COMPUTED_SIZE,
				Control.USE_COMPUTED_SIZE);
		col0.setHalignment(HPos.RIGHT);
		col0.setHgrow(Priority.NEVER);
		ColumnConstraints col1 = new ColumnConstraints(Control.USE_COMPUTED_SIZE, Control.USE_COMPUTED_SIZE,
				Control.USE_COMPUTED_SIZE);
		// Only the field column takes extra width when the dialog is resized.
		col1.setHgrow(Priority.ALWAYS);
		grid.getColumnConstraints().addAll(col0, col1);

		/*------------------- formats -----------------*/
		ToggleGroup toggleGroupFormat = new ToggleGroup();
		RadioButton radioButtonFormatJKS = new RadioButton("JKS");
		RadioButton radioButtonFormatPemPKCS = new RadioButton("PEM (PKCS #8)");
		RadioButton radioButtonFormatPemOpenSSL = new RadioButton("PEM (OpenSSL)");
		RadioButton radioButtonFormatPKCS12 = new RadioButton("PKCS #12");
		RadioButton radioButtonFormatDer = new RadioButton("DER");
		VBox vBoxFormats = new VBox(5);
		for (RadioButton radioButton : new RadioButton[] { radioButtonFormatJKS, radioButtonFormatPemPKCS,
				radioButtonFormatPemOpenSSL, radioButtonFormatPKCS12, radioButtonFormatDer }) {
			radioButton.setToggleGroup(toggleGroupFormat);
			// every format but DER holds the private key
			radioButton.setDisable(keyPair == null && radioButton != radioButtonFormatDer);
			vBoxFormats.getChildren().add(radioButton);
		}
		// DER is the default without a key because it is the only enabled choice; with a key the
		// default is PKCS #12.
		if (keyPair == null) {
			radioButtonFormatDer.setSelected(true);
		} else {
			radioButtonFormatPKCS12.setSelected(true);
		}

		/*------------------- file path -----------------*/
		HBox hBoxFilePath = new HBox();
		hBoxFilePath.setSpacing(5);

		TextField textFieldFilePath = new TextField();
		textFieldFilePath.setPromptText("Required");
		HBox.setHgrow(textFieldFilePath, Priority.ALWAYS);

		Button buttonBrowseFilePath = new Button("Browse...");
		// The handler gets the five format buttons and the path field, the same inputs the export
		// step reads.
		buttonBrowseFilePath.setOnAction(ExportCertificateHandler.getEventHandler(radioButtonFormatJKS,
				radioButtonFormatPemPKCS, radioButtonFormatPemOpenSSL, radioButtonFormatPKCS12, radioButtonFormatDer,
				textFieldFilePath));

		hBoxFilePath.getChildren().addAll(textFieldFilePath, buttonBrowseFilePath);

		/*------------------- password -----------------*/
		PeekablePasswordField passwordFieldPass = new PeekablePasswordField();
		passwordFieldPass.setPromptText("Optional");
		HBox.setHgrow(passwordFieldPass, Priority.ALWAYS);
		// DER holds only the certificate: nothing to protect
		passwordFieldPass.disableProperty().bind(radioButtonFormatDer.selectedProperty());

		/*------------------- export -----------------*/
		ButtonType buttonTypeExport = new ButtonType("Export", ButtonBar.ButtonData.OK_DONE);
		dialog.getDialogPane().getButtonTypes().addAll(buttonTypeExport, ButtonType.CANCEL);

		// The "Export" button is enabled only if there is text in the File Path field.
		Button buttonExport = ((Button) dialog.getDialogPane().lookupButton(buttonTypeExport));
		// The button starts disabled because the path field starts empty; the listener below
		// enables it once the text is not blank, so "  " keeps it disabled.
		buttonExport.setDisable(true);
		textFieldFilePath.textProperty().addListener((observable, oldValue, newValue) -> {
			buttonExport.setDisable(newValue == null || newValue.isBlank());
		});

		// This is a filter rather than an onAction handler, so it runs before the dialog pane
		// handles the button and consuming the event can stop the close.
		buttonExport.addEventFilter(ActionEvent.ACTION, event -> {
			// Trimmed so surrounding spaces do not become part of the file name; the enable rule
			// already ensures the text is not blank.
			String filePath = textFieldFilePath.getText().trim();
			// This cannot be null: a default is selected above, and clicking a selected radio
			// button does not deselect it. The label is used only in the log messages.
			String formatName = ((RadioButton) toggleGroupFormat.getSelectedToggle()).getText();
			try {
				StoreFormat storeFormat = UIUtils.getSelectedStoreFormat(radioButtonFormatJKS, radioButtonFormatPemPKCS,
						radioButtonFormatPemOpenSSL, radioButtonFormatPKCS12, radioButtonFormatDer);
				// keyPair can be null here only when DER is selected, since the other formats are
				// disabled without a key. The password text is passed even when its field is
				// disabled for DER.
				CryptoUtils.writeCertificateAndKey(filePath, storeFormat, certificateHolder, keyPair,
						passwordFieldPass.getText());
				log.info(String.format("Certificate '%s' was exported as %s to '%s'.", certificateName, formatName,
						filePath));
			} catch (Exception e) {
				// keep the dialog open so the user can correct the path or the format
				event.consume();
				log.errorWithException(String.format("Unable to export the certificate '%s' as %s to '%s'.",
						certificateName, formatName, filePath), e);
			}
		});

		// Deferred with runLater so the focus request runs after dialog.show() below has put the
		// button into a showing window.
		Platform.runLater(() -> buttonBrowseFilePath.requestFocus());

		// Each further row is pre-incremented, so the three label and field pairs land in rows 0,
		// 1 and 2.
		int row = 0;
		Label labelFormat = new Label("Format:");
		GridPane.setValignment(labelFormat, VPos.TOP);
		grid.add(labelFormat, 0, row);
		grid.add(vBoxFormats, 1, row);

		grid.add(new Label("Export File:"), 0, ++row);
		grid.add(hBoxFilePath, 1, row);

		grid.add(new Label("Password:"), 0, ++row);
		grid.add(passwordFieldPass, 1, row);

		dialog.getDialogPane().setContent(vBoxMain);
		vBoxMain.getChildren().addAll(grid);

		// show() returns at once and the dialog result is never read; all work happens in the
		// Export filter.
		dialog.show();
	}
}
