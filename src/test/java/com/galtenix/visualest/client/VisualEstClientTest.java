/*
 * Runs EST operations against a local EST server on a free port that requires HTTP user and
 * password. The tests type settings into the shared window's nodes. They then either fire the
 * window's buttons and poll until the results show up, or call the VisualEstClient singleton
 * directly. The configuration assert shows that values typed into a field reach ConfigBean. The
 * window and client persist across tests, so each test starts from the same reset state.
 */
package com.galtenix.visualest.client;

import static com.galtenix.visualest.WindowTestSupport.node;
import static com.galtenix.visualest.WindowTestSupport.runOnFx;
import static com.galtenix.visualest.WindowTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtenix.visualest.FXMLController;
import com.galtenix.visualest.WindowTestSupport;
import com.galtenix.visualest.config.Configurator;
import com.galtenix.visualest.config.bean.ConfigBean;
import com.galtenix.visualest.exception.CertificateOperationException;
import com.galtenix.visualest.ui.UINodes;
import com.galtenix.visualest.ui.enums.TrustAnchorsMode;

import eststub.EstServerStandIn;

import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.stream.Stream;

import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeView;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The EST operations against the EST server stand-in on a free localhost port, with HTTP authentication.
 */
public class VisualEstClientTest {
    /**
     * Shared by all tests: started once before them and stopped after them.
     */
    private static EstServerStandIn server;

    @BeforeAll
    static void startServer() throws Exception {
        // The window must exist before any test touches UINodes, Configurator or VisualEstClient.
        WindowTestSupport.start();
        // Port 0 lets the server pick a free port, and getPort returns the real one. The
        // credentials must match the ones typed before each test.
        server = EstServerStandIn.start(0, "estuser", "estpass");
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @BeforeEach
    void typeServerAndHttpAuthentication() throws Exception {
        // Resets every field a test may change, so that certificate authentication, re-enrollment,
        // a wrong password or a USE_ONLY trust-anchor mode do not leak into the next test.
        runOnFx(() -> {
            UINodes uiNodes = UINodes.getInstance();
            uiNodes.getTextField("textFieldFQDN").setText("localhost");
            uiNodes.getTextField("textFieldPort").setText(String.valueOf(server.getPort()));
            uiNodes.getCheckBox("checkBoxAuthHttp").setSelected(true);
            uiNodes.getTextField("textFieldAuthUsername").setText("estuser");
            // The password field is reached through FXMLController's static field rather than a
            // UINodes look-up.
            FXMLController.passwordFieldAuthPassword.setText("estpass");
            // The challenge password field is cleared through getTextField, which works because
            // PasswordField is a TextField.
            uiNodes.getTextField("passwordFieldCsrChallengePassword").setText("");
            uiNodes.getCheckBox("checkBoxAuthCert").setSelected(false);
            uiNodes.getCheckBox("checkBoxCertReEnroll").setSelected(false);
            uiNodes.getComboBoxTrustAnchoresMode("comboBoxTrustAnchoresMode").setValue(TrustAnchorsMode.NOT_SPECIFIED);
        });
    }

    @Test
    void connectEnrollAndReEnrollWithTheEnrolledCertificateThroughTheWindow() throws Exception {
        TreeView<X509CertificateHolder> treeViewCaCerts = node("treeViewCaCerts");
        TitledPane titledPaneCertEnrollSummary = node("titledPaneCertEnrollSummary");
        runOnFx(() -> {
            UINodes uiNodes = UINodes.getInstance();
            uiNodes.getTextField("textFieldCSRSubject").setText("CN=device.example.org, O=Example");
            uiNodes.getTextField("textFieldCsrSan").setText("DNS=device.example.org, IP=127.0.0.1");
            uiNodes.getComboBoxString("comboBoxKeyAlgorithm").setValue("ECDSA");
            // The fetch finishes after fire returns, so the test polls the tree below instead of
            // reading it at once.
            uiNodes.getButton("buttonGetCACerts").fire();
        });
        // Polls on the FX thread every 50 ms for up to 20 s, until the tree holds exactly one
        // child: the server's single CA certificate.
        waitUntil(() -> treeViewCaCerts.getRoot() != null && treeViewCaCerts.getRoot().getChildren().size() == 1, 20000);
        assertEquals(server.getCaCertificate(), treeViewCaCerts.getRoot().getChildren().get(0).getValue());
        // Export All writes each CA certificate as a .cer (DER) file
        Path exportFolder = Files.createTempDirectory(WindowTestSupport.getHome(), "cacerts");
        // Called directly rather than through the export button, after the wait, so the fetched CA
        // certificates are already there.
        ClientUtils.exportCaCertificates(exportFolder.toString());
        try (Stream<Path> exported = Files.list(exportFolder)) {
            // The new folder holds only the exported file, so findFirst is that file; its bytes
            // must equal the DER encoding.
            assertArrayEquals(server.getCaCertificate().getEncoded(), Files.readAllBytes(exported.findFirst().orElseThrow()));
        }

        runOnFx(() -> UINodes.getInstance().getButton("buttonCertEnroll").fire());
        // The summary pane becomes visible once enrollment has finished; the wait is up to 30 s.
        waitUntil(() -> titledPaneCertEnrollSummary.isVisible(), 30000);
        VisualEstClient client = VisualEstClient.getInstance();
        X509CertificateHolder enrolled = client.getLeafCertificate();
        // The pane title is the CN value of the subject typed above.
        assertEquals("device.example.org", titledPaneCertEnrollSummary.getText());
        assertEquals(new X500Name("CN=device.example.org, O=Example"), enrolled.getSubject());
        assertEquals(server.getCaCertificate().getSubject(), enrolled.getIssuer());
        // The certificate must carry the public key of the key pair the client generated, so the
        // key was made locally.
        assertArrayEquals(client.getLeafKeyPair().getPublic().getEncoded(), enrolled.getSubjectPublicKeyInfo().getEncoded());
        // Choosing ECDSA in the combo box yields a key whose JCA algorithm name is "EC".
        assertEquals("EC", client.getLeafKeyPair().getPublic().getAlgorithm());
        GeneralNames sans = GeneralNames.fromExtensions(enrolled.getExtensions(), Extension.subjectAlternativeName);
        // SAN order follows the order typed in textFieldCsrSan: the DNS name first, the IP address
        // second.
        assertEquals(new GeneralName(GeneralName.dNSName, "device.example.org"), sans.getNames()[0]);
        assertEquals(new GeneralName(GeneralName.iPAddress, "127.0.0.1"), sans.getNames()[1]);

        // re-enrollment authenticates with the enrolled certificate only: the stand-in refuses it without one
        runOnFx(() -> {
            UINodes uiNodes = UINodes.getInstance();
            uiNodes.getCheckBox("checkBoxAuthHttp").setSelected(false);
            uiNodes.getCheckBox("checkBoxAuthCert").setSelected(true);
            uiNodes.getRadioButton("radioButtonAuthCertEnrolled").setSelected(true);
            uiNodes.getCheckBox("checkBoxCertReEnroll").setSelected(true);
            uiNodes.getButton("buttonCertEnroll").fire();
        });
        // The pane is still visible from the first enrollment, so the wait also needs a leaf
        // certificate different from the first one.
        waitUntil(() -> !enrolled.equals(client.getLeafCertificate()) && titledPaneCertEnrollSummary.isVisible(), 30000);
        assertNotEquals(enrolled.getSerialNumber(), client.getLeafCertificate().getSerialNumber());
        assertEquals(enrolled.getSubject(), client.getLeafCertificate().getSubject());
    }

    @Test
    void wrongHttpPasswordIsRefused() throws Exception {
        VisualEstClient client = VisualEstClient.getInstance();
        // CA certificates are fetched with the correct password, so the failure below can only
        // come from the enrollment request.
        client.requestCaCertificates();
        runOnFx(() -> FXMLController.passwordFieldAuthPassword.setText("wrong"));

        CertificateOperationException e = assertThrows(CertificateOperationException.class, () -> client.requestCertificateEnrollment(false));
        // The refusal must surface as HTTP status 401 in the exception message.
        assertTrue(e.getMessage().contains("401"), e.getMessage());
    }

    @Test
    void trustAnchorsFileInUseOnlyModeDecidesWhetherTheServerIsTrusted() throws Exception {
        VisualEstClient client = VisualEstClient.getInstance();
        client.requestCaCertificates();
        // The first file holds an unrelated CA, so under USE_ONLY the server cannot be trusted and
        // enrollment must throw.
        Path otherCaFile = writePem(makeOtherCa());
        Path serverCaFile = writePem(server.getCaCertificate());
        ConfigBean config = Configurator.getInstance().getConfig();
        runOnFx(() -> {
            UINodes.getInstance().getComboBoxTrustAnchoresMode("comboBoxTrustAnchoresMode").setValue(TrustAnchorsMode.USE_ONLY);
            UINodes.getInstance().getTextField("textFieldTrustAnchorsFilePath").setText(otherCaFile.toString());
        });

        assertThrows(CertificateOperationException.class, () -> client.requestCertificateEnrollment(false));

        runOnFx(() -> UINodes.getInstance().getTextField("textFieldTrustAnchorsFilePath").setText(serverCaFile.toString()));
        // Typing the path updates ConfigBean directly, with no save or reload step in between.
        assertEquals(serverCaFile.toString(), config.getTrustAnchorFile());
        assertEquals(server.getCaCertificate().getSubject(), client.requestCertificateEnrollment(false).getIssuer());
    }

    /**
     * Builds a self-signed EC certificate with subject and issuer "CN=Other CA" and serial 1,
     * valid from now for 86400000 ms (24 hours).
     */
    private static X509CertificateHolder makeOtherCa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        java.security.KeyPair keyPair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Other CA");
        return new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), name, keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.getPrivate()));
    }

    private static Path writePem(X509CertificateHolder certificate) throws Exception {
        StringWriter pem = new StringWriter();
        // The writer is closed before the StringWriter is read, so the whole PEM block has been
        // flushed into it.
        try (JcaPEMWriter writer = new JcaPEMWriter(pem)) {
            writer.writeObject(certificate);
        }
        // The file goes under the temporary home, beside the test configuration.
        Path file = Files.createTempFile(WindowTestSupport.getHome(), "ca", ".pem");
        Files.writeString(file, pem.toString());
        return file;
    }
}
