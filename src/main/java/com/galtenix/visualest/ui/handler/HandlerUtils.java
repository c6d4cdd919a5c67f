package com.galtenix.visualest.ui.handler;

import com.galtenix.visualest.client.VisualEstClient;
import com.galtenix.visualest.config.enums.CertificateAuthenticationSource;
import com.galtenix.visualest.config.enums.PrivateKeySource;
import com.galtenix.visualest.log.Component;
import com.galtenix.visualest.log.Log;
import com.galtenix.visualest.ui.UINodes;
import com.galtenix.visualest.ui.UIUtils;
import com.galtenix.visualest.ui.dialog.CertificateImportDialog;
import com.galtenix.visualest.ui.node.ToggleGroupValue;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;

/**
 * Joins the controls of the main window to their handlers.
 */
public class HandlerUtils {

	/**
	 * Sets the handler of every button of the main window, puts the radio buttons into their toggle groups, marks
	 * the log viewed when its tab is selected and shows the stored client authentication certificate.
	 * @param paneMain                    The root pane of the main window.
	 * @param toggleGroupPrivateKey       The grouped radio buttons for the private key source.
	 * @param toggleGroupCertAuth         The grouped radio buttons for the certificate to be used to log into.
	 * @param titledPaneAuthCertSummary   The titled pane that displays the client authentication certificate.
	 * @param titledPaneCertEnrollSummary The titled pane that displays the result certificate of the enrollment.
	 * @param titledPaneAuth              The titled pane for authentication.
	 */
	public static void setHandlers(BorderPane paneMain, ToggleGroupValue<PrivateKeySource> toggleGroupPrivateKey,
			ToggleGroupValue<CertificateAuthenticationSource> toggleGroupCertAuth, TitledPane titledPaneAuthCertSummary,
			TitledPane titledPaneCertEnrollSummary, TitledPane titledPaneAuth) {
		UINodes uiNodes = UINodes.getInstance();
		// The same client instance goes to the CA certificates handler and to the enrollment
		// handler.
		VisualEstClient estClient = VisualEstClient.getInstance();

		// EST operations
		uiNodes.getButton("buttonGetCACerts").setOnAction(GetCaCertsOperationHandler.getEventHandler(estClient));
		uiNodes.getButton("buttonExportGetCACerts").setOnAction(GetCaCertsExportButtonHandler.getEventHandler());

		// the export button of the enrolled certificate is usable only after a successful enrollment
		Button buttonExportEnrolledCert = uiNodes.getButton("buttonExportEnrolledCert");
		// buttonsToEnable starts empty and can be changed. buttonsToDisable comes from List.of, so
		// it cannot be changed; any attempt to modify it throws.
		List<Button> buttonsToEnable = new ArrayList<>();
		List<Button> buttonsToDisable = List.of(buttonExportEnrolledCert);
		uiNodes.getButton("buttonCertEnroll").setOnAction(CertificateEnrollmentOperationHandler.getEventHandler(estClient,
				titledPaneCertEnrollSummary, buttonsToEnable, buttonsToDisable));
		buttonExportEnrolledCert.setOnAction(CertificateEnrollmentExportButtonHandler.getEventHandler());

		// client authentication and certificate request
		uiNodes.getButton("buttonAuthCertImport")
				.setOnAction(CertificateImportDialog.getEventHandler(titledPaneAuthCertSummary, titledPaneAuth));
		uiNodes.getButton("buttonCSRSubjectEdit").setOnAction(CSRSubjectDNEditButtonHandler.getEventHandler());
		uiNodes.getButton("buttonCsrSanEdit").setOnAction(CSRSansEditButtonHandler.getEventHandler());
		uiNodes.getButton("buttonLoadPKBrowse").setOnAction(BrowseLoadPKButtonHandler.getEventHandler());

		// settings
		uiNodes.getButton("buttonTrustAnchorsBrowse").setOnAction(BrowseTrustAnchorsLoadHandler.getEventHandler());

		// log
		uiNodes.getButton("buttonLogClear").setOnAction(LogClearButtonHandler.getEventHandler());
		uiNodes.getButton("buttonLogExport").setOnAction(LogExportButtonHandler.getEventHandler());
		Tab tabLogging = UIUtils.getTabByNodeId(uiNodes.getTabPane("tabPaneMain"), "tabLogging");
		// Only a change to selected marks the log viewed; leaving the tab does nothing.
		tabLogging.selectedProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue) {
				Log.getInstance(Component.VisualEST).logViewed(true);
			}
		});

		// radio buttons with the values they stand for
		RadioButton radioButtonPKUseFromCertAuth = uiNodes.getRadioButton("radioButtonPKUseFromCertAuth");
		// Each radio button joins its group together with the value it stands for.
		toggleGroupPrivateKey.add(uiNodes.getRadioButton("radioButtonPKGenerateNew"), PrivateKeySource.GENERATE_NEW);
		toggleGroupPrivateKey.add(uiNodes.getRadioButton("radioButtonPKLoadFromFile"), PrivateKeySource.LOAD_FROM_STORE_FILE);
		toggleGroupPrivateKey.add(radioButtonPKUseFromCertAuth, PrivateKeySource.USE_AUTH_CERT_KEY);
		toggleGroupCertAuth.add(uiNodes.getRadioButton("radioButtonAuthCertImported"),
				CertificateAuthenticationSource.LOAD_FROM_STORE);
		toggleGroupCertAuth.add(uiNodes.getRadioButton("radioButtonAuthCertEnrolled"),
				CertificateAuthenticationSource.LOAD_FROM_ENROLLED_CERT);

		// the stored client authentication certificate
		UIUtils.loadSummaryForCertAuth(titledPaneAuthCertSummary, radioButtonPKUseFromCertAuth);
		UIUtils.setTitledPaneAuthTitle(titledPaneAuth, titledPaneAuthCertSummary);
	}
}
