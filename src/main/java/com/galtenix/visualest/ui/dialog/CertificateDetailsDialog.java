/*
 * Builds and shows an application-modal JavaFX dialog that lays out an X.509 certificate's
 * details. The top has a summary row with an icon, the subject CN, the issuer and the expiry.
 * Below it is a two-column grid of labelled values, grouped into sections. CryptoUtils supplies
 * every extracted string and each ready-made label/value node pair. The Export button hands the
 * certificate and the optional key pair to ExportCertificateAndKeyDialog and leaves this dialog
 * open.
 */
package com.galtenix.visualest.ui.dialog;

import com.galtenix.visualest.crypto.CryptoUtils;
import com.galtenix.visualest.file.FileUtils;
import com.galtenix.visualest.ui.UIUtils;
import com.galtenix.visualest.ui.node.SelectableLabel;

import java.security.KeyPair;
import java.util.Date;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.HPos;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.util.Pair;

import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;

public class CertificateDetailsDialog  {

    /**
     * Convenience form for a certificate with no key pair; the export dialog receives null as the
     * key pair.
     */
    public static void show(X509CertificateHolder certificateHolder) {

        show(certificateHolder, null);
    }
    /**
     * keyPair is used only by being passed on to the export dialog, so it may be null here.
     */
    public static void show(X509CertificateHolder certificateHolder, KeyPair keyPair) {

        // The subject CN serves both as the window title and as the first header label.
        String certificateCN = CryptoUtils.getCNFromX500Name(certificateHolder.getSubject());
        Date validFrom = certificateHolder.getNotBefore();
        Date validTo = certificateHolder.getNotAfter();
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(certificateCN);
        // Application-modal blocks input to the application's other windows. The dialog is opened
        // with show() rather than showAndWait(), so this method returns without waiting for it to
        // close.
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setResizable(true);
        dialog.getDialogPane().setMinWidth(650);

        UIUtils.setDialogTheme(dialog);

        GridPane gridCertDetails = new GridPane();
        // Column 0 holds the field names, right-aligned and never widened. Column 1 holds the
        // values and takes all spare width. All three sizes are computed from content.
        ColumnConstraints col0 = new ColumnConstraints(Control.USE_COMPUTED_SIZE, Control.USE_COMPUTED_SIZE, Control.USE_COMPUTED_SIZE);
        col0.setHalignment(HPos.RIGHT);
        col0.setHgrow(Priority.NEVER);
        ColumnConstraints col1 = new ColumnConstraints(Control.USE_COMPUTED_SIZE, Control.USE_COMPUTED_SIZE, Control.USE_COMPUTED_SIZE);
        col1.setFillWidth(true);
        col1.setHgrow(Priority.ALWAYS);
        gridCertDetails.getColumnConstraints().addAll(col0, col1);

        VBox vBoxMain = new VBox();
        vBoxMain.setPrefWidth(Control.USE_COMPUTED_SIZE);
        HBox hBoxCertSummary = new HBox();
        hBoxCertSummary.setAlignment(Pos.CENTER_LEFT);
        hBoxCertSummary.setSpacing(5);
        VBox vBoxCertSummaryInfo = new VBox();
        HBox.setHgrow(vBoxCertSummaryInfo, Priority.ALWAYS);
        ImageView certImage = FileUtils.getCertImage(64);
        SelectableLabel certCN = new SelectableLabel(certificateCN);
        SelectableLabel certIssuer = new SelectableLabel("Issued by: " + CryptoUtils.getCNFromX500Name(certificateHolder.getIssuer()));
        SelectableLabel certExpires = new SelectableLabel("Expires: " + certificateHolder.getNotAfter());

        // The dialog pane creates a Button node for each ButtonType. lookupButton then fetches
        // that node so it can be styled and rewired.
        ButtonType buttonTypeExport = new ButtonType("Export...", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(buttonTypeExport, ButtonType.CLOSE);
        Button buttonExport = (Button) dialog.getDialogPane().lookupButton(buttonTypeExport);
        buttonExport.setDefaultButton(true);
        // Deferred to the FX event queue, so focus is requested only after show() at the end of
        // this method has displayed the window.
        Platform.runLater(() -> buttonExport.requestFocus());
        // consume the event so the export button opens the export dialog instead of closing this one
        buttonExport.addEventFilter(ActionEvent.ACTION, event -> {
            ExportCertificateAndKeyDialog.show(certificateHolder, keyPair);
            event.consume();
        });

        vBoxCertSummaryInfo.getChildren().addAll(certCN, certIssuer, certExpires);
        // Adding buttonExport to this HBox reparents it: JavaFX removes the node from the button
        // bar, so it appears beside the summary instead.
        hBoxCertSummary.getChildren().addAll(certImage, vBoxCertSummaryInfo, buttonExport);
        vBoxMain.getChildren().addAll(hBoxCertSummary, gridCertDetails);


        HBox.setHgrow(vBoxCertSummaryInfo, Priority.ALWAYS);
        // Row 0 stays unused. Each add pre-increments row before placing a name, so every
        // name/value pair and every section heading gets a fresh row.
        int row=1;
        gridCertDetails.add(new Label("Details"), 0, row);
        gridCertDetails.add(new Separator(Orientation.HORIZONTAL), 1, row);
        gridCertDetails.add(new Label("Algorithm:"), 0, ++row);
        gridCertDetails.add(new SelectableLabel(CryptoUtils.getAlgorithmFromCertificateHolder(certificateHolder)), 1, row);

        gridCertDetails.add(new Label("Key Usages:"), 0, ++row);
        gridCertDetails.add(new SelectableLabel(CryptoUtils.getKeyUsages(certificateHolder)), 1, row);

        gridCertDetails.add(new Label("Valid From:"), 0, ++row);
        gridCertDetails.add(new SelectableLabel(validFrom.toString()), 1, row);

        gridCertDetails.add(new Label("Valid To:"), 0, ++row);
        gridCertDetails.add(new SelectableLabel(validTo.toString()), 1, row);

        gridCertDetails.add(new Label("Serial Number:"), 0, ++row);
        // Printed as uppercase hex with no separators or padding; a serial of 255 shows as "FF".
        gridCertDetails.add(new SelectableLabel(certificateHolder.getSerialNumber().toString(16).toUpperCase()), 1, row);

        gridCertDetails.add(new Label("Version:"), 0, ++row);
        gridCertDetails.add(new SelectableLabel(String.valueOf(certificateHolder.getVersionNumber())), 1, row);

        // Subject Name
        gridCertDetails.add(new Label(""), 0, ++row);
        // Together with the blank label above, this leaves an empty spacer row before the section
        // heading.
        gridCertDetails.add(new Label(""), 0, row);
        gridCertDetails.add(new Label("Subject Name"), 0, ++row);
        gridCertDetails.add(new Separator(Orientation.HORIZONTAL), 1, row);
        // Each subject attribute becomes one row. If the list is empty, only the heading and its
        // separator appear.
        for (Pair<Label, SelectableLabel> pair: CryptoUtils.getAttributeNameValueFromX500Name(certificateHolder.getSubject())) {
            gridCertDetails.add(pair.getKey(), 0, ++row);
            gridCertDetails.add(pair.getValue(), 1, row);
        }
        // Subject Alternative Name
        gridCertDetails.add(new Label(""), 0, ++row);
        gridCertDetails.add(new Label(""), 0, row);
        gridCertDetails.add(new Label("Subject Alternative Names"), 0, ++row);
        gridCertDetails.add(new Separator(Orientation.HORIZONTAL), 1, row);
        // The name and value nodes come prebuilt from CryptoUtils and are placed directly into the
        // two columns.
        for (Pair<Label, SelectableLabel> pair : CryptoUtils.getAttributeNameValueFromSAN(certificateHolder)) {
            gridCertDetails.add(pair.getKey(), 0, ++row);
            gridCertDetails.add(pair.getValue(), 1, row);
        }

        // Extended Key Usage
        gridCertDetails.add(new Label(""), 0, ++row);
        gridCertDetails.add(new Label(""), 0, row);
        gridCertDetails.add(new Label("Extended Key Usage"), 0, ++row);
        gridCertDetails.add(new Separator(Orientation.HORIZONTAL), 1, row);
        // BouncyCastle returns null when the certificate has no extended key usage extension; in
        // that case the section shows only its heading.
        Extension extension = certificateHolder.getExtension(Extension.extendedKeyUsage);

        if (extension != null) {
            // The parsed ASN.1 value is converted into an ExtendedKeyUsage so its purposes can be
            // listed one per row.
            ExtendedKeyUsage extendedKeyUsage = ExtendedKeyUsage.getInstance(extension.getParsedValue());
            for (Pair<Label, SelectableLabel> pair : CryptoUtils.getAttributeNameValueFromExtendedKeyUsage(extendedKeyUsage)) {
                gridCertDetails.add(pair.getKey(), 0, ++row);
                gridCertDetails.add(pair.getValue(), 1, row);
            }
        }
        // Fingerprints
        gridCertDetails.add(new Label(""), 0, ++row);
        gridCertDetails.add(new Label(""), 0, row);
        gridCertDetails.add(new Label("Fingerprints"), 0, ++row);
        gridCertDetails.add(new Separator(Orientation.HORIZONTAL), 1, row);
        gridCertDetails.add(new Label("SHA-256:"), 0, ++row);
        // The digest is chosen by its standard algorithm name; SHA-256 is listed before SHA-1.
        gridCertDetails.add(new SelectableLabel(CryptoUtils.getFingerprint(certificateHolder, "SHA-256")), 1, row);
        gridCertDetails.add(new Label("SHA-1:"), 0, ++row);
        gridCertDetails.add(new SelectableLabel(CryptoUtils.getFingerprint(certificateHolder, "SHA-1")), 1, row);

        // Issuer Name
        gridCertDetails.add(new Label(""), 0, ++row);
        gridCertDetails.add(new Label(""), 0, row);
        gridCertDetails.add(new Label("Issuer Name"), 0, ++row);
        gridCertDetails.add(new Separator(Orientation.HORIZONTAL), 1, row);
        // The issuer's attributes use the same row layout as the subject section and close the
        // grid.
        for (Pair<Label, SelectableLabel> pair: CryptoUtils.getAttributeNameValueFromX500Name(certificateHolder.getIssuer())) {
            gridCertDetails.add(pair.getKey(), 0, ++row);
            gridCertDetails.add(pair.getValue(), 1, row);
        }

        // The content is attached only after every row has been added, so the pane is sized from
        // the finished layout when it is shown.
        dialog.getDialogPane().setContent(vBoxMain);
        dialog.show();

    }

}
