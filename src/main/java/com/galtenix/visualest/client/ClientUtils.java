/*
 * Helpers that sit around the EST client's operations. They write the received CA and leaf
 * certificates to files, pick a CSR signature algorithm, obtain the CSR key pair from the
 * configured source, build key managers for TLS client-certificate authentication, assemble a
 * PKCS#10 request builder, and settle the trust-anchor set. Every method is static. Each one reads
 * the current ConfigBean from the Configurator singleton or certificates from the VisualEstClient
 * singleton, so its result depends on whatever those objects hold at call time. Progress and
 * failures are reported through the VisualEST log component.
 */
package com.galtenix.visualest.client;

import com.galtenix.visualest.config.Configurator;
import com.galtenix.visualest.config.bean.ConfigBean;
import com.galtenix.visualest.config.bean.SanEntry;
import com.galtenix.visualest.crypto.CryptoUtils;
import com.galtenix.visualest.crypto.StoreFormat;
import com.galtenix.visualest.exception.CSRGenerationException;
import com.galtenix.visualest.exception.CertificateOperationException;
import com.galtenix.visualest.exception.InvalidAlgorithmParameterException;
import com.galtenix.visualest.exception.InvalidStoreException;
import com.galtenix.visualest.file.FileUtils;
import com.galtenix.visualest.log.Component;
import com.galtenix.visualest.log.Log;
import com.galtenix.visualest.ui.UIUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import javafx.collections.ObservableList;
import javafx.util.Pair;

import javax.net.ssl.KeyManager;

import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.est.jcajce.JcaJceUtils;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class ClientUtils {
    /**
     * Prepare the byte arrays of the CA certificates obtained from the EST server.
     *
     * @return list of key/value pairs where:
     *          key - String, the filename of the certificate
     *          value - byte[], the cert's bytes
     * @throws IOException
     */
    public static List<Pair<String,byte[]>> getCaCertificatesAsBytes() throws IOException {
        // The list starts empty and is returned as is when the client holds no CA certificates, so
        // callers get an empty list rather than null.
        List<Pair<String,byte[]>> certsAsByteArray = new ArrayList<>();
        X509CertificateHolder[] estCaCerts = VisualEstClient.getInstance().getCaCertificates();
        if(estCaCerts == null || estCaCerts.length == 0)
            return certsAsByteArray;

        for(X509CertificateHolder certHolder : estCaCerts){
            // The display name is passed through FileUtils.getValidFileName with the "cer"
            // extension to form each entry's file name.
            String friendlyName = FileUtils.getValidFileName(CryptoUtils.getCertificateDisplayName(certHolder), "cer");
            // X509CertificateHolder.getEncoded returns the certificate's ASN.1 encoding, so each
            // file holds binary certificate data.
            certsAsByteArray.add(new Pair<>(friendlyName, certHolder.getEncoded()));
        }

        return certsAsByteArray;
    }

    /**
     * Export CA Certificates. This method tries to export all certificates received. It writes information in the log
     * using Log interface.
     *
     * @param path the selected path to save the certificate.
     */
    public static void exportCaCertificates(String path) {
        Log log = Log.getInstance(Component.VisualEST);
        List<Pair<String, byte[]>> certsAsByteArray;
        try {
            // If preparing the bytes fails, the method returns before writing any file.
            certsAsByteArray = getCaCertificatesAsBytes();
        } catch (IOException ioe) {
            log.errorWithException("Unable to prepare certificates for export.", ioe);
            return;
        }

        log.info("Exporting CA certificates.");
        if(certsAsByteArray == null || certsAsByteArray.size() == 0) {
            log.info("No certificates exported.");
            return;
        }

        // Each certificate is written on its own. A failed write is logged, and the loop moves on
        // to the remaining certificates.
        for(Pair<String,byte[]> pair : certsAsByteArray){
            File certFile = new File(path, pair.getKey());
            // FileOutputStream creates the file or truncates an existing one with the same name,
            // and try-with-resources closes it even when the write throws.
            try (FileOutputStream fileWrite = new FileOutputStream(certFile)) {
                fileWrite.write(pair.getValue(), 0 , pair.getValue().length);
                fileWrite.flush();

                log.info(String.format("Certificate '%s' successfully exported to '%s'.", pair.getKey(), certFile.getAbsolutePath()));
            } catch (IOException e) {
                log.errorWithException("Unable to export certificate " + certFile.getAbsolutePath(), e);
            }
        }
    }

    /**
     * Writes each leaf certificate held by the client into the directory given by path. When there
     * are none, it only logs this.
     */
    public static void exportLeafCertificate(String path) {
        Log log = Log.getInstance(Component.VisualEST);
        X509CertificateHolder[] estLeafCertificates = VisualEstClient.getInstance().getLeafCertificates();

        log.info("Exporting the leaf certificate.");
        if(estLeafCertificates == null || estLeafCertificates.length == 0) {
            log.info("No certificates exported.");
            return;
        }

        for(X509CertificateHolder cert : estLeafCertificates){
            String friendlyName = CryptoUtils.getCertificateDisplayName(cert, false);
            // The file name is the display name from getCertificateDisplayName(cert, false)
            // followed by ".cer".
            File certPath = new File(path, friendlyName + ".cer");
            // An IOException here is logged, and the loop continues with the next certificate.
            try (FileOutputStream fileWrite = new FileOutputStream(certPath)) {
                fileWrite.write(cert.getEncoded());
                fileWrite.flush();

                log.info("\t Certificate with Subject " + friendlyName + " successfully exported to " + certPath.getAbsolutePath());
            } catch (IOException e) {
                log.errorWithException("Unable to export certificate " + certPath.getAbsolutePath(), e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps the key algorithm name to a SHA-256 signature algorithm name. For example, "EC" and
     * "ECDSA" both give "SHA256WITHECDSA", "RSA" gives "SHA256withRSA", and any other name such as
     * "Ed25519" raises InvalidAlgorithmParameterException. A null argument makes the switch throw
     * NullPointerException.
     */
    public static String getCsrSignatureAlgorithm(String privateKeyAlgorithm) {
        switch (privateKeyAlgorithm){
            case "EC":
            case "ECDSA":
                return "SHA256WITHECDSA";
            case "RSA":
                return "SHA256withRSA";
            case "DSA":
                return "SHA256withDSA";
            default:
                throw new InvalidAlgorithmParameterException(String.format("Invalid key type '%s'", privateKeyAlgorithm));
        }
    }

    /**
     * Returns the key pair for the CSR, chosen by the configured private key source. It generates
     * a new pair, loads one from a PEM or key store file, or reuses the key from the
     * certificate-authentication key store.
     */
    public static KeyPair getKeyPairForCsr() {
        KeyPair keyPair = null;
        ConfigBean config = Configurator.getInstance().getConfig();
        Log log = Log.getInstance(Component.VisualEST);

        // Switching on a null enum would throw NullPointerException, so this check turns that case
        // into a readable IllegalArgumentException.
        if(config.getPrivateKeySource() == null)
            throw new IllegalArgumentException("No private key source is selected in Certificate Request Details section.");

        switch (config.getPrivateKeySource()){
            case GENERATE_NEW:
                log.info(String.format("Generating new Private and Public key (%s %s).", config.getKeyAlgorithm(), config.getKeySizeCurve()));
                // The algorithm and the size or curve both come from the configuration. For
                // example, "RSA" with "2048" is passed unchanged to CryptoUtils.generateKeyPair.
                keyPair = CryptoUtils.generateKeyPair(config.getKeyAlgorithm(), config.getKeySizeCurve());
                log.info(String.format("Private and Public key (%s %s) was successfully generated.", config.getKeyAlgorithm(), config.getKeySizeCurve()));
                break;
            case LOAD_FROM_STORE_FILE:
                String privateKeyPemOrKeyStoreFile = config.getPrivateKeyPemOrKeyStoreFile();
                log.info(String.format("Loading Private and Public keys from '%s'.", privateKeyPemOrKeyStoreFile));

                // A null or whitespace-only path is rejected before any file access is attempted.
                if(privateKeyPemOrKeyStoreFile == null || privateKeyPemOrKeyStoreFile.isBlank())
                    throw new IllegalArgumentException("The private key is set to be loaded from file, but no file is selected.");

                Pair<X509CertificateHolder, KeyPair> pair = CryptoUtils.loadCertHolderAndKeyPairFromFile(privateKeyPemOrKeyStoreFile, config.getPrivateKeyPemOrKeyStoreFilePass());

                // Only the key pair is used. The certificate half of the loaded pair is ignored,
                // but a missing key pair is an error.
                if (pair == null || pair.getValue()==null)
                    throw new InvalidStoreException(String.format("Unable to load key pair from key store file '%s'.", privateKeyPemOrKeyStoreFile));

                keyPair = pair.getValue();

                log.info(String.format("Private and Public keys loaded from '%s'.", privateKeyPemOrKeyStoreFile));
                break;
            case USE_AUTH_CERT_KEY:
                log.info("Loading Private and Public keys from the imported KeyStore used for certificate authentication.");

                // The key store and its password both come from the configuration's
                // certificate-authentication data.
                KeyStore keyStore = config.getAuthCertKeyStoreDataAsKeyStore();
                Pair<X509CertificateHolder, KeyPair> pairKS = CryptoUtils.getCertHolderAndKeyPairKeyStore(keyStore, config.getAuthCertKeyStoreDataPassword());
                keyPair = pairKS.getValue();

                log.info("Private and Public keys loaded from the imported KeyStore used for certificate authentication.");
                break;
            default: //Should never reach to this point
                throw new IllegalArgumentException(String.format("Not specified or unknown source for the private key provided '%s', ", config.getPrivateKeySource()));
        }

        return keyPair;
    }

    /**
     * Builds X509 key managers for client-certificate authentication. The key store either comes
     * from the configuration or is assembled from the certificate and key pair that the client has
     * already enrolled.
     */
    public static KeyManager[] getKeyManagerForCertAuth() {
        KeyStore keyStore = null;
        String keyStorePassword = "";
        ConfigBean config = Configurator.getInstance().getConfig();

        // The source is read without a null check, so a null source makes this switch throw
        // NullPointerException.
        switch (config.getCertificateAuthenticationSource()){
            case LOAD_FROM_STORE:
                //The key store data is base64 encoded.
                if(config.getAuthCertKeyStoreData() == null || config.getAuthCertKeyStoreData().isBlank())
                    throw new IllegalArgumentException("Authentication using certificate is enabled, but no key store is available.");

                // Base64.getDecoder throws IllegalArgumentException if the stored text is not
                // valid Base64.
                byte[] certData = Base64.getDecoder().decode(config.getAuthCertKeyStoreData());
                keyStore = CryptoUtils.loadKeyStoreFromStream(new ByteArrayInputStream(certData), config.getAuthCertKeyStoreDataPassword());
                // The same password opens the key store and, at the end of the method, recovers
                // its private key.
                keyStorePassword = config.getAuthCertKeyStoreDataPassword();
                break;
            case LOAD_FROM_ENROLLED_CERT:
                VisualEstClient vec = VisualEstClient.getInstance();
                // Both the leaf certificate and its key pair must be present, since the key store
                // needs the certificate and the key together.
                if(vec.getLeafCertificate() == null || vec.getLeafKeyPair()==null)
                    throw new IllegalArgumentException("Leaf certificate or keypair are not present.");

                // An in-memory JKS store is built under the empty password held in
                // keyStorePassword, and the key manager factory below reads the key back with that
                // same empty password.
                keyStore = CryptoUtils.generateKeyStore(StoreFormat.JKS, vec.getLeafKeyPair(), vec.getLeafCertificate(), null, keyStorePassword);
                break;
            default: //Should never reach to this point
                throw new IllegalArgumentException(String.format("Not specified or unknown source for the cerificate authentication provided '%s', ", config.getCertificateAuthenticationSource()));
        }

        try {
            // The 'null' argument is where JcaJceUtils.createKeyManagerFactory takes a provider
            // name. The four checked exceptions are wrapped in CertificateOperationException.
            return JcaJceUtils.createKeyManagerFactory("X509", null, keyStore, keyStorePassword.toCharArray()).getKeyManagers();
        } catch (UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException | NoSuchProviderException e) {
            //TODO: Exception flows!
            throw new CertificateOperationException(e);
        }
    }

    /**
     * Starts a PKCS#10 request with the configured subject and the given public key, and adds the
     * extension and attribute data. Signing is left to the caller, which needs the matching
     * private key.
     */
    public static PKCS10CertificationRequestBuilder getPKCS10CertificationRequestBuilder(KeyPair estLeafKeyPair){
        ConfigBean config = Configurator.getInstance().getConfig(); //TODO: To get from param?
        // Only the public half of estLeafKeyPair is placed in the request.
        JcaPKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(config.getCsrSubjectAsX500Name(), estLeafKeyPair.getPublic());

        ExtensionsGenerator extensionsGenerator = new ExtensionsGenerator(); //TODO: To better manage extensions. What extensions to be there?
        try {
            /*TEMP*/extensionsGenerator.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
            /*TEMP*/extensionsGenerator.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(new KeyPurposeId[]{KeyPurposeId.id_kp_clientAuth}));

            // Each configured SAN becomes a GeneralName whose tag is the entry type's code and
            // whose value is its string. For example, a DNS entry with tag 2 becomes a dNSName.
            // The extension is added only when at least one SAN exists.
            ObservableList<SanEntry> sans = UIUtils.getCsrSansAsObservableList(config.getCsrSans());
            if(sans != null && !sans.isEmpty()) {
                List<GeneralName> sansArrayList = new ArrayList<>();
                for(SanEntry san : sans)
                    sansArrayList.add(new GeneralName(san.getType().getCode(), san.getValue()));

                // All three extensions are marked critical.
                GeneralNames subAltNames = new GeneralNames(sansArrayList.toArray(new GeneralName[sansArrayList.size()]));
                extensionsGenerator.addExtension(Extension.subjectAlternativeName, true, subAltNames);
            }

            // The extensionRequest attribute is always added, because keyUsage and
            // extendedKeyUsage are present even when there are no SANs.
            builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensionsGenerator.generate());

            // The challenge password is added as a PrintableString attribute only when it is
            // non-blank, and a warning is logged when it is.
            if(config.getCsrChallengePassword() != null && !config.getCsrChallengePassword().isBlank()){
                Log.getInstance(Component.VisualEST).warn("ChallengePassword is set.");
                builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword, new DERPrintableString(config.getCsrChallengePassword()));
            }

        } catch (IOException e) {
            // An IOException raised while encoding any extension or attribute is rethrown as
            // CSRGenerationException.
            throw new CSRGenerationException(e);
        }

        return builder;
    }

    /**
     * Decides the final trust-anchor set from the anchors passed in, usually those from Get CA
     * Certificates, and the configured trust anchor file, then logs the subject of each anchor.
     */
    public static Set<TrustAnchor> getTrustAnchors(Set<TrustAnchor> trustAnchors) {
        ConfigBean config = Configurator.getInstance().getConfig();
        Log log = Log.getInstance(Component.VisualEST);
        // When no file is configured, the mode is ignored and the incoming set is kept unchanged.
        if(config.getTrustAnchorFile() != null && !config.getTrustAnchorFile().isBlank()) { //NOT SPECIFIED is also possible.
            switch (config.getTrustAnchorsMode()) {
                case USE_ONLY:
                    if (trustAnchors != null && !trustAnchors.isEmpty())
                        log.warn(String.format("Trust anchors are already populated after Get CA Certificate operation. The user specified to be replaced with the one from '%s'.", config.getTrustAnchorFile()));
                    // USE_ONLY discards the incoming set and returns only the anchors read from
                    // the file.
                    trustAnchors = CryptoUtils.readTrustAnchorsFromFile(config.getTrustAnchorFile());
                    break;
                case ADDITIONAL:
                    log.info(String.format("Additional trust anchors to be added from '%s'.", config.getTrustAnchorFile()));

                    // ADDITIONAL adds the file's anchors into the set that was passed in, so the
                    // caller's own set object is changed and then returned.
                    Set<TrustAnchor> additionalTrustAnchors = CryptoUtils.readTrustAnchorsFromFile(config.getTrustAnchorFile());
                    // A file that yields no anchors raises an alert and leaves the incoming set as
                    // it was.
                    if ((additionalTrustAnchors == null || additionalTrustAnchors.isEmpty()))
                        log.errorWithAlert(String.format("Additional trust anchors are specified, but the file '%s' does not contain any trust anchors.", config.getTrustAnchorFile()));
                    else
                        trustAnchors.addAll(additionalTrustAnchors);
                    break;
                case NOT_SPECIFIED:
                    //Do nothing. Use whatever is received from GetCaCerts()
                    break;
                default:
                    throw new IllegalArgumentException(String.format("Invalid option for TrustAnchoresMode - '%s'", config.getTrustAnchorsMode()));
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append("Trust anchors are: ");
        if(trustAnchors==null || trustAnchors.size() == 0)
            sb.append("None");
        else {
            for(TrustAnchor ta : trustAnchors){
                X509Certificate cert = ta.getTrustedCert();
                // Anchors built from a name and key rather than a certificate have no trusted
                // certificate, and these are left out of the log listing.
                if(cert==null)
                    continue;
                sb.append("\n\t");
                sb.append(cert.getSubjectDN());
            }
        }
        log.info(sb.toString());

        return trustAnchors;
    }

    /**
     * Returns the local host name. Any failure is logged as a warning and gives an empty string
     * instead of an exception.
     */
    public static String getHostname() {
        try {
            InetAddress localhost = InetAddress.getLocalHost();
            return localhost.getHostName();
        } catch (Exception e) {
            Log.getInstance(Component.VisualEST).warn(String.format("Unable to get hostname of the current device. Details: %s", e.getMessage()));
            return "";
        }
    }
}
