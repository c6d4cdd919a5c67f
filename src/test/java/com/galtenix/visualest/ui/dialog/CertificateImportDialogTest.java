/*
 * Makes a self-signed ECDSA certificate, writes it with its key protected by "secret" as PEM with
 * PKCS#8 to a temporary file, puts that text on the system clipboard and opens the Import
 * Certificate dialog for imported client certificates. The dialog is expected to pick up the
 * pasted text, say in its summary that a password is needed and keep Import disabled. Typing the
 * password into the dialog's password field enables Import. Firing Import stores the base64 of the
 * PEM bytes and the password in the shared configuration and closes the dialog.
 */
package com.galtenix.visualest.ui.dialog;

import static com.galtenix.visualest.WindowTestSupport.node;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtenix.visualest.WindowTestSupport;
import com.galtenix.visualest.config.Configurator;
import com.galtenix.visualest.crypto.CryptoUtils;
import com.galtenix.visualest.crypto.StoreFormat;
import com.galtenix.visualest.ui.node.PeekablePasswordField;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TitledPane;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DataFormat;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Client authentication: a certificate with its password-protected key, pasted as PEM text, imported through
 * the Import... dialog.
 */
public class CertificateImportDialogTest {

    /**
     * JUnit creates a fresh directory for the test and removes it afterwards.
     */
    @TempDir
    Path dir;

    @Test
    void pastedProtectedPemIsCheckedWithTheTypedPasswordAndImported() throws Exception {
        WindowTestSupport.start();
        KeyPair keys = CryptoUtils.generateKeyPair("ECDSA", "P-256");
        // Issuer and subject are the same name and the certificate is signed with its own key; it
        // is valid from now for 86 400 000 ms, one day.
        X509CertificateHolder cert = new JcaX509v3CertificateBuilder(new X500Name("CN=Imported"), BigInteger.ONE, new Date(),
                new Date(System.currentTimeMillis() + 86_400_000L), new X500Name("CN=Imported"), keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256WITHECDSA").setProvider("BC").build(keys.getPrivate()));
        Path file = dir.resolve("client.pem");
        // The same password is typed into the dialog later and expected in the configuration at
        // the end.
        CryptoUtils.writeCertificateAndKey(file.toString(), StoreFormat.PEM_PKCS8, cert, keys, "secret");
        // PEM is plain ASCII; these exact bytes are what the configuration is later compared
        // against.
        String pem = Files.readString(file, StandardCharsets.US_ASCII);

        // the dialog is opened for the first time with the PEM text on the clipboard
        Stage dialog = WindowTestSupport.onFx(() -> {
            // The clipboard is filled before the button fires because the dialog is expected to
            // read it on its first opening.
            Clipboard.getSystemClipboard().setContent(Map.of(DataFormat.PLAIN_TEXT, pem));
            ((CheckBox) node("checkBoxAuthCert")).setSelected(true);
            ((RadioButton) node("radioButtonAuthCertImported")).setSelected(true);
            ((Button) node("buttonAuthCertImport")).fire();
            return WindowTestSupport.showingStage("Import Certificate");
        });
        DialogPane pane = (DialogPane) dialog.getScene().getRoot();
        // Lets pending FX work, such as checking the pasted text, finish before the button state
        // is read.
        WindowTestSupport.waitForFx();
        // The first button type of the pane is taken to be Import.
        Button buttonImport = (Button) pane.lookupButton(pane.getButtonTypes().get(0));
        // Child 2 of the content box is taken as the summary pane and child 1 as the grid with the
        // password field; a layout change breaks these indexes.
        TitledPane summary = (TitledPane) ((VBox) pane.getContent()).getChildren().get(2);
        assertTrue(WindowTestSupport.onFx(summary::getText).contains("password"), summary.getText());
        assertTrue(buttonImport.isDisabled());

        WindowTestSupport.runOnFx(() -> ((GridPane) ((VBox) pane.getContent()).getChildren().get(1)).getChildren().stream()
                .filter(child -> child instanceof PeekablePasswordField).map(PeekablePasswordField.class::cast)
                .findFirst().orElseThrow().setText("secret"));
        // The password check runs on the FX thread, so the test waits before reading the button
        // state again.
        WindowTestSupport.waitForFx();
        assertFalse(buttonImport.isDisabled(), summary.getText());

        WindowTestSupport.runOnFx(buttonImport::fire);
        WindowTestSupport.waitForFx();
        // Expects the raw PEM file bytes in base64, not a re-encoded key store.
        assertEquals(Base64.getEncoder().encodeToString(pem.getBytes(StandardCharsets.US_ASCII)),
                Configurator.getInstance().getConfig().getAuthCertKeyStoreData());
        assertEquals("secret", Configurator.getInstance().getConfig().getAuthCertKeyStoreDataPassword());
        assertFalse(dialog.isShowing());
    }
}
