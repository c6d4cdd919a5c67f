package com.galtenix.visualest.crypto;

import com.galtenix.visualest.exception.CertificateOperationException;
import com.galtenix.visualest.exception.InvalidAlgorithmParameterException;
import com.galtenix.visualest.exception.InvalidStoreException;
import com.galtenix.visualest.exception.InvalidStoreFormatException;
import com.galtenix.visualest.exception.InvalidStorePasswordException;
import com.galtenix.visualest.ui.node.SelectableLabel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.spec.DSAParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.scene.control.Label;
import javafx.util.Pair;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.nist.NISTNamedCurves;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.DSAParameter;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.OperatorCreationException;

/**
 * Keys, key stores and certificates. Key pairs are made by the Bouncy Castle provider ("BC"), which is
 * registered when this class loads; sign with that provider (it has every curve and size offered here).
 * Nothing here writes to the log: failures are raised as the exceptions of com.galtenix.visualest.exception.
 */
public class CryptoUtils {

    static {
        // Runs before any method, so the "BC" provider is always available to the code below.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * DSA domain parameters of 4096 bits (L = 4096, N = 256). FIPS 186 and both the JDK and the Bouncy Castle
     * generators stop at 3072 bits, and generating such parameters takes from seconds to a minute, so they
     * were generated once, with
     * "openssl genpkey -genparam -algorithm DSA -pkeyopt dsa_paramgen_bits:4096 -pkeyopt dsa_paramgen_q_bits:256".
     * Domain parameters are public and may be shared, as the JDK does with its own for 2048 and 3072 bits;
     * each key pair made with them is new.
     */
    private static final DSAParameterSpec DSA_4096_PARAMETERS = new DSAParameterSpec(
            new BigInteger(""
            + "b72ffa46c6cf9d1cd1a71ccb690bc450a13029ef535daa35048d89f9c74bfea8a9d5d5754dfcb9a8f72a6324a248d20e"
            + "4a2ba277b7d274da580279c1473270bb3fb45af33b52b977f2fb63681ea8a996c5b7d88dcf9196d5f6850e0a59b715bc"
            + "2784902e365e4749e13e0a99b02ca379a190cd4dc12a36945ed4d9f324007aaca00957dfbcff871b5411340e2a66eb0f"
            + "e76f9c7bca0dfae180104440891dab02304f7d51f1e63eb54cbcf24ff8eb63c2bd370b8be18dfd60e28059d20bc45d1e"
            + "3a784010882f25918aaae43592599db40c36a4a11d5e2bca63366dad26205a1f98033c834cd829f8ba87e480ad8feee5"
            + "71df1a8414d9e8e2d716f5e119f724ed6a820e962aeced13aafba5c4fa477ebe9f259184a6d83a9571dd16918bc067e0"
            + "8441e1e077caebbe340dc3867f938fb25a9cf94b7788fc5cb16178f67f463ff0d050b6b4e1963b6158a067937f2f44db"
            + "79019a8d84ef18a1ee9f217e321a665e3052a4f2f9288f3407566a79971a26881cd43f8bccac1ba1ea84363aa759427f"
            + "5e602f76ceea873f8ff1a0f0ba13506aab973901db0b8ec645c337dc490700484f652662b1d5b4c432e5d03f7689e034"
            + "c959ebe3f5d0ae92300185bcaf209466c03b4c6860337a535976e12c6df45d67df91675824777102c6e693a8b3fe4ed5"
            + "35a83607e5aa3448276cc1355c3ea465c2cdfa293a1fc105eec8cf13b1919d67", 16),
            new BigInteger("ee7fdab116d32f2ce71988d142382bf5d4d5acc1ab2dc4a7e8ffd4fa1b5f28ad", 16),
            new BigInteger(""
            + "7a649456fb9d810540ef223b79ff7932b99d28110b906c93417836ca94579662c2d98056f1f79f12f712519660fb7ac8"
            + "4982c56abd29f589c7851b0326869d9eab5f4fbdc915257405a7db6fb530c7cccc259e31bf5ec9f2540ea87bd2656424"
            + "7db0af690ea8bb54e81ff01da6ae219daf3fe5df9fe7faffb922a46350ced4c9a51605c847ad31fe73c7fcbff046ee59"
            + "c25074751b46e035cf632da4c718a21fd2f6b96b88fbc4167c924f8946b745e8e54be6c2ba217f2f71f24bbd01a68144"
            + "0c27ddb06eecd651df8a622c42f5567fa8a976e9816033a3f0f0f5699aa6609b8f1d8252e1f8bb9b37f3d0602bca08b9"
            + "d15afb94ceadb6bd3c279da0e7b33ff91378291dad81380e759e208b500298ea44df065997e4adda74049b99c4d123ef"
            + "8103d516cf14690f15c7085eb0729776e7ecb43e350fd52d00e51d75a5e750f6b49d8b51415907795b0ba2118fc63937"
            + "030f483478c397cc41df53511d36b40b2393afeb14a2128defed561863126f538d05212d26070ffb40ac53b914f80701"
            + "2f71fa8108d857ed9af73c879150ddc19889ae6819db778288657eda160beeea1795bd279c4951f8d475c084e70df991"
            + "6f80e2cb8be95676569713563c448141ea5b7d026d7fb087c7fe86a838a6d9a576b361f24628b5eaa49da8953da14985"
            + "2f5b687bd6b6fcbe3f1c6fc746852b5f606cf702b6ae438b2ab522b2788ff166", 16));

    private static final String WRONG_STORE_PASSWORD = "The password is wrong: the key store could not be opened.";

    /**
     * Parallel to KEY_USAGE_BITS: both arrays must keep the same length and order.
     */
    private static final String[] KEY_USAGE_NAMES = {
            "Digital Signature", "Non Repudiation", "Key Encipherment", "Data Encipherment", "Key Agreement",
            "Certificate Signing", "CRL Signing", "Encipher Only", "Decipher Only"
    };

    private static final int[] KEY_USAGE_BITS = {
            KeyUsage.digitalSignature, KeyUsage.nonRepudiation, KeyUsage.keyEncipherment, KeyUsage.dataEncipherment,
            KeyUsage.keyAgreement, KeyUsage.keyCertSign, KeyUsage.cRLSign, KeyUsage.encipherOnly, KeyUsage.decipherOnly
    };

    private static final Map<KeyPurposeId, String> KEY_PURPOSE_NAMES = Map.of(
            KeyPurposeId.id_kp_serverAuth, "Server Authentication",
            KeyPurposeId.id_kp_clientAuth, "Client Authentication",
            KeyPurposeId.id_kp_codeSigning, "Code Signing",
            KeyPurposeId.id_kp_emailProtection, "Email Protection",
            KeyPurposeId.id_kp_timeStamping, "Time Stamping",
            KeyPurposeId.id_kp_OCSPSigning, "OCSP Signing",
            KeyPurposeId.id_kp_ipsecIKE, "IPsec IKE",
            KeyPurposeId.id_kp_smartcardlogon, "Smart Card Logon",
            KeyPurposeId.anyExtendedKeyUsage, "Any Extended Key Usage"
    );

    /**
     * Generates a new key pair with the Bouncy Castle provider.
     *
     * @param algorithm - "RSA", "DSA" or "ECDSA" ("EC" too)
     * @param sizeOrCurve - the key size in bits ("512", "1024", "2048", "4096") or the NIST curve ("P-224", "P-256", "P-384", "P-521")
     * @return the new key pair
     * @throws InvalidAlgorithmParameterException - for an unknown algorithm, size or curve
     */
    public static KeyPair generateKeyPair(String algorithm, String sizeOrCurve) {
        // Checked before the switch so a null algorithm does not throw a NullPointerException.
        if (algorithm == null || sizeOrCurve == null) {
            throw new InvalidAlgorithmParameterException("The key algorithm and the key size or curve must be given.");
        }

        try {
            KeyPairGenerator generator;
            switch (algorithm) {
                case "RSA":
                case "DSA":
                    // Surrounding spaces are ignored; text that is not a number is caught below as
                    // an IllegalArgumentException.
                    int keySize = Integer.parseInt(sizeOrCurve.trim());
                    generator = KeyPairGenerator.getInstance(algorithm, BouncyCastleProvider.PROVIDER_NAME);
                    // Only DSA 4096 uses the fixed parameters; other DSA sizes let the provider
                    // generate its own.
                    if (algorithm.equals("DSA") && keySize == 4096) {
                        generator.initialize(DSA_4096_PARAMETERS, new SecureRandom());
                    }
                    else {
                        generator.initialize(keySize, new SecureRandom());
                    }
                    break;
                case "ECDSA":
                case "EC":
                    // Only NIST names such as "P-256" pass; other curve names are rejected even
                    // when the provider knows them.
                    if (NISTNamedCurves.getOID(sizeOrCurve.trim()) == null) {
                        throw new InvalidAlgorithmParameterException(String.format("Unknown curve '%s'.", sizeOrCurve));
                    }
                    // "ECDSA" and "EC" both make an "EC" generator, so the resulting keys are the
                    // same.
                    generator = KeyPairGenerator.getInstance("EC", BouncyCastleProvider.PROVIDER_NAME);
                    generator.initialize(new ECGenParameterSpec(sizeOrCurve.trim()), new SecureRandom());
                    break;
                default:
                    throw new InvalidAlgorithmParameterException(String.format("Unknown key algorithm '%s'.", algorithm));
            }
            return generator.generateKeyPair();
        }
        catch (GeneralSecurityException | IllegalArgumentException e) {
            // NumberFormatException and InvalidParameterException are IllegalArgumentExceptions
            throw new InvalidAlgorithmParameterException(String.format("Unable to generate a %s key pair with size or curve '%s': %s"
                    , algorithm, sizeOrCurve, e.getMessage()));
        }
    }

    /**
     * Loads a key store from PKCS #12 or JKS bytes, or from PEM text with a certificate (and its chain) and a
     * private key (plain, or encrypted with the password as PKCS #8 or in the OpenSSL traditional form).
     *
     * @param in - the content; it is read to its end
     * @param password - the password of the store or of the encrypted key ("" for none)
     * @return the key store; the key entry of PEM text is protected by the same password
     * @throws InvalidStorePasswordException - for a wrong password
     * @throws InvalidStoreException - for content that is none of these forms
     */
    public static KeyStore loadKeyStoreFromStream(InputStream in, String password) {
        // Null becomes an empty password for JKS and PKCS #12; the PEM branch gets the password as
        // given.
        char[] passwordChars = password == null ? new char[0] : password.toCharArray();
        byte[] data;
        try {
            data = in.readAllBytes();
        }
        catch (IOException e) {
            throw new InvalidStoreException(String.format("Unable to read the key store: %s", e.getMessage()));
        }
        if (data.length == 0) {
            throw new InvalidStoreException("The key store content is empty.");
        }

        // US-ASCII is used only to detect PEM; binary key stores are read from the original bytes.
        String text = new String(data, StandardCharsets.US_ASCII);
        if (PEMUtils.isPemContent(text)) {
            Pair<List<X509CertificateHolder>, KeyPair> pem = PEMUtils.readCertificatesAndKeyPair(text, password);
            if (pem.getValue() == null) {
                throw new InvalidStoreException("The PEM content holds no private key.");
            }
            // The certificate whose public key matches the private key becomes the entry
            // certificate, and the rest form its chain.
            List<X509CertificateHolder> chain = orderChainForKey(pem.getKey(), pem.getValue());
            // The PEM key entry is stored under the same password, so
            // getCertHolderAndKeyPairKeyStore can read it with that password.
            return generateKeyStore(StoreFormat.PKCS12, pem.getValue(), chain.get(0)
                    , chain.subList(1, chain.size()).toArray(new X509CertificateHolder[0]), password);
        }

        // 0xFEEDFEED starts a JKS file; anything else, including shorter content, is tried as PKCS
        // #12.
        boolean isJks = data.length > 4 && (data[0] & 0xff) == 0xfe && (data[1] & 0xff) == 0xed
                && (data[2] & 0xff) == 0xfe && (data[3] & 0xff) == 0xed;
        String type = isJks ? "JKS" : "PKCS12";
        try {
            KeyStore keyStore = KeyStore.getInstance(type);
            keyStore.load(new ByteArrayInputStream(data), passwordChars);
            return keyStore;
        }
        catch (IOException e) {
            // The JDK reports a wrong store password as an IOException caused by
            // UnrecoverableKeyException.
            if (e.getCause() instanceof UnrecoverableKeyException) {
                throw new InvalidStorePasswordException(WRONG_STORE_PASSWORD);
            }
            // For PKCS #12 the parse message is replaced, since the content may simply be in none
            // of the accepted forms.
            throw new InvalidStoreException(isJks
                    ? String.format("The JKS key store could not be read: %s", e.getMessage())
                    : "The content is neither a PKCS #12 or JKS key store nor PEM text with a certificate and a private key.");
        }
        catch (GeneralSecurityException | RuntimeException e) {
            throw new InvalidStoreException(String.format("The %s key store could not be read: %s", type, e.getMessage()));
        }
    }

    /**
     * @param keyStore - the key store
     * @param password - the password of the key entry
     * @return the certificate and the key pair of the first key entry, null when there is no key entry
     * @throws InvalidStorePasswordException - when the key cannot be recovered with the password
     */
    public static Pair<X509CertificateHolder, KeyPair> getCertHolderAndKeyPairKeyStore(KeyStore keyStore, String password) {
        char[] passwordChars = password == null ? new char[0] : password.toCharArray();
        try {
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // Only the first key entry in the store's alias order is used; certificate-only
                // entries are skipped.
                if (!keyStore.isKeyEntry(alias)) {
                    continue;
                }
                Key key = keyStore.getKey(alias, passwordChars);
                Certificate cert = keyStore.getCertificate(alias);
                // Secret keys, and key entries without a certificate, are skipped rather than
                // failing.
                if (!(key instanceof PrivateKey) || cert == null) {
                    continue;
                }
                X509CertificateHolder certHolder = new X509CertificateHolder(cert.getEncoded());
                // The public key is taken from the entry certificate, so the pair is only as
                // consistent as that certificate and its key.
                KeyPair keyPair = new KeyPair(new JcaPEMKeyConverter().setProvider(BouncyCastleProvider.PROVIDER_NAME)
                        .getPublicKey(certHolder.getSubjectPublicKeyInfo()), (PrivateKey) key);
                return new Pair<>(certHolder, keyPair);
            }
            return null;
        }
        catch (UnrecoverableKeyException e) {
            throw new InvalidStorePasswordException("The password is wrong: the private key could not be recovered from the key store.");
        }
        catch (GeneralSecurityException | IOException e) {
            throw new InvalidStoreException(String.format("Unable to read the key entry of the key store: %s", e.getMessage()));
        }
    }

    /**
     * Loads the certificate and key pair of a PEM file, a PKCS #12 file (.p12, .pfx) or a JKS file. A PEM file
     * holding only a private key gives a pair without certificate.
     *
     * @param path - the file
     * @param password - the password of the store or of the encrypted key
     * @return the certificate (null for a PEM file without one) and the key pair; null when a key store has no key entry
     */
    public static Pair<X509CertificateHolder, KeyPair> loadCertHolderAndKeyPairFromFile(String path, String password) {
        byte[] data;
        try {
            data = Files.readAllBytes(Path.of(path));
        }
        catch (IOException e) {
            throw new InvalidStoreException(String.format("Unable to read the file '%s': %s", path, e.getMessage()));
        }

        String text = new String(data, StandardCharsets.US_ASCII);
        if (PEMUtils.isPemContent(text)) {
            Pair<List<X509CertificateHolder>, KeyPair> pem = PEMUtils.readCertificatesAndKeyPair(text, password);
            if (pem.getValue() == null) {
                throw new InvalidStoreException(String.format("The file '%s' holds no private key.", path));
            }
            // A key with no certificate is accepted here, unlike in loadKeyStoreFromStream.
            if (pem.getKey().isEmpty()) {
                return new Pair<>(null, pem.getValue());
            }
            return new Pair<>(orderChainForKey(pem.getKey(), pem.getValue()).get(0), pem.getValue());
        }

        // May return null when the key store holds no usable key entry.
        return getCertHolderAndKeyPairKeyStore(loadKeyStoreFromStream(new ByteArrayInputStream(data), password), password);
    }

    /**
     * Builds a key store with one key entry (alias: the display name of the certificate).
     *
     * @param format - a key store format: JKS, PKCS12, JCEKS, BKS, BKS_V1, UBER or BCFKS
     * @param keyPair - the key pair of the certificate
     * @param cert - the certificate
     * @param chain - the certificates of the issuers, after cert, or null
     * @param password - protects the key entry
     * @return the key store, in memory
     */
    public static KeyStore generateKeyStore(StoreFormat format, KeyPair keyPair, X509CertificateHolder cert, X509CertificateHolder[] chain, String password) {
        String type;
        // The Bouncy Castle store types must be created with the "BC" provider; the other three
        // come from the default providers.
        boolean bcType = true;
        switch (format) {
            case JKS: type = "JKS"; bcType = false; break;
            case PKCS12: type = "PKCS12"; bcType = false; break;
            case JCEKS: type = "JCEKS"; bcType = false; break;
            case BKS: type = "BKS"; break;
            case BKS_V1: type = "BKS-V1"; break;
            case UBER: type = "UBER"; break;
            case BCFKS: type = "BCFKS"; break;
            default:
                throw new InvalidStoreFormatException(String.format("'%s' is not a key store format.", format));
        }

        List<Certificate> certChain = new ArrayList<>();
        certChain.add(toJavaX509Certificate(cert));
        if (chain != null) {
            for (X509CertificateHolder chainCert : chain) {
                certChain.add(toJavaX509Certificate(chainCert));
            }
        }

        try {
            KeyStore keyStore = bcType ? KeyStore.getInstance(type, BouncyCastleProvider.PROVIDER_NAME) : KeyStore.getInstance(type);
            // Loading from null gives an empty store, which must happen before any entry is set.
            keyStore.load(null, null);
            // The alias is the certificate's CN, or its whole subject when it has no CN.
            keyStore.setKeyEntry(getCertificateDisplayName(cert), keyPair.getPrivate()
                    , password == null ? new char[0] : password.toCharArray(), certChain.toArray(new Certificate[0]));
            return keyStore;
        }
        catch (GeneralSecurityException | IOException e) {
            throw new InvalidStoreException(String.format("Unable to create the %s key store: %s", type, e.getMessage()));
        }
    }

    /**
     * Writes the certificate, with its key when the format holds one, to a file: JKS and PKCS #12 key stores
     * protected by the password, PEM with the key as PKCS #8 or in the OpenSSL traditional form (encrypted when
     * a password is given), or the DER encoded certificate alone.
     *
     * @param path - the file to write
     * @param format - the format
     * @param cert - the certificate
     * @param keyPair - its key pair (may be null for DER)
     * @param password - the password ("" or null for none; a key store then gets an empty password)
     */
    public static void writeCertificateAndKey(String path, StoreFormat format, X509CertificateHolder cert, KeyPair keyPair, String password) {
        // Only DER works without a key; every other format fails here before anything is written.
        if (format != StoreFormat.DER && keyPair == null) {
            throw new CertificateOperationException(String.format("The format %s needs the private key, but there is none.", format));
        }
        try {
            byte[] content;
            switch (format) {
                case DER:
                    content = cert.getEncoded();
                    break;
                case PEM_PKCS8:
                case PEM_OPENSSL:
                    content = PEMUtils.toPem(cert, keyPair.getPrivate(), format == StoreFormat.PEM_PKCS8, password)
                            .getBytes(StandardCharsets.US_ASCII);
                    break;
                // Every key store format goes through generateKeyStore, without a certificate
                // chain.
                default:
                    KeyStore keyStore = generateKeyStore(format, keyPair, cert, null, password);
                    ByteArrayOutputStream keyStoreBytes = new ByteArrayOutputStream();
                    keyStore.store(keyStoreBytes, password == null ? new char[0] : password.toCharArray());
                    content = keyStoreBytes.toByteArray();
                    break;
            }
            // The file is opened only after the content is fully built, so a failed conversion
            // leaves any existing file as it was.
            try (OutputStream out = new FileOutputStream(path)) {
                out.write(content);
            }
        }
        catch (IOException | GeneralSecurityException | OperatorCreationException e) {
            throw new CertificateOperationException(String.format("Unable to write '%s': %s", path, e.getMessage()));
        }
    }

    /**
     * Reads trust anchors from a file: PEM with one or more certificates, a DER certificate, or a
     * certs-only PKCS #7 (DER or PEM).
     *
     * @param path - the file
     * @return a modifiable set of the trust anchors, empty when the file holds no certificate
     */
    public static Set<TrustAnchor> readTrustAnchorsFromFile(String path) {
        Set<TrustAnchor> trustAnchors = new HashSet<>();
        try (InputStream in = Files.newInputStream(Path.of(path))) {
            // CertificateFactory reads every certificate of a PEM, DER or PKCS #7 input in one
            // call.
            for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                trustAnchors.add(new TrustAnchor((X509Certificate) cert, null));
            }
        }
        catch (IOException | GeneralSecurityException e) {
            throw new InvalidStoreException(String.format("Unable to read trust anchors from '%s': %s", path, e.getMessage()));
        }
        return trustAnchors;
    }

    public static X509Certificate toJavaX509Certificate(X509CertificateHolder holder) {
        try {
            return new JcaX509CertificateConverter().getCertificate(holder);
        }
        catch (GeneralSecurityException e) {
            throw new CertificateOperationException(e);
        }
    }

    /**
     * @return true when the extended key usage extension of the certificate holds TLS client authentication
     */
    public static boolean hasClientAuthEKU(X509Certificate cert) {
        try {
            List<String> extendedKeyUsage = cert.getExtendedKeyUsage();
            // A certificate without the extension gives null, which counts as false.
            return extendedKeyUsage != null && extendedKeyUsage.contains(KeyPurposeId.id_kp_clientAuth.getId());
        }
        catch (CertificateParsingException e) {
            throw new CertificateOperationException(e);
        }
    }

    /**
     * @return the CN of the subject, else the whole subject
     */
    public static String getCertificateDisplayName(X509CertificateHolder holder) {
        return getCertificateDisplayName(holder, false);
    }

    /**
     * @param withSerialNumber - appends the serial number in hex, " (1A2B)", to tell apart certificates of one subject
     * @return the CN of the subject, else the whole subject
     */
    public static String getCertificateDisplayName(X509CertificateHolder holder, boolean withSerialNumber) {
        String name = getCNFromX500Name(holder.getSubject());
        if (withSerialNumber) {
            // Hex of the serial number, e.g. 6699 gives "1A2B".
            name = String.format("%s (%s)", name, holder.getSerialNumber().toString(16).toUpperCase());
        }
        return name;
    }

    /**
     * @return the first CN of the name; the whole name when it has no CN
     */
    public static String getCNFromX500Name(X500Name name) {
        // For a multi-valued RDN only its first value is used.
        RDN[] rdns = name.getRDNs(BCStyle.CN);
        if (rdns.length == 0) {
            return name.toString();
        }
        return valueToString(rdns[0].getFirst().getValue());
    }

    /**
     * @return the key algorithm with its size or curve, e.g. "RSA 2048", "DSA 1024", "EC P-256"
     */
    public static String getAlgorithmFromSubjectPublicKeyInfo(SubjectPublicKeyInfo spki) {
        ASN1ObjectIdentifier algorithm = spki.getAlgorithm().getAlgorithm();
        ASN1Encodable parameters = spki.getAlgorithm().getParameters();
        try {
            if (algorithm.equals(PKCSObjectIdentifiers.rsaEncryption) || algorithm.equals(PKCSObjectIdentifiers.id_RSASSA_PSS)) {
                // RSA-PSS keys are reported as "RSA" too, with the modulus size, e.g. "RSA 2048".
                return "RSA " + RSAPublicKey.getInstance(spki.parsePublicKey()).getModulus().bitLength();
            }
            if (algorithm.equals(X9ObjectIdentifiers.id_dsa)) {
                // A DSA key without parameters inherits them from its issuer, so no size is known.
                return parameters == null ? "DSA" : "DSA " + DSAParameter.getInstance(parameters).getP().bitLength();
            }
        }
        catch (IOException | IllegalArgumentException e) {
            throw new CertificateOperationException(e);
        }
        if (algorithm.equals(X9ObjectIdentifiers.id_ecPublicKey)) {
            // Implicit or explicit curve parameters have no name to show.
            if (!(parameters instanceof ASN1ObjectIdentifier)) {
                return "EC";
            }
            ASN1ObjectIdentifier curve = (ASN1ObjectIdentifier) parameters;
            // The NIST name ("P-256") is preferred; other named curves fall back to the general
            // table, then to the dotted OID.
            String curveName = NISTNamedCurves.getName(curve);
            if (curveName == null) {
                curveName = ECNamedCurveTable.getName(curve);
            }
            return "EC " + (curveName == null ? curve.getId() : curveName);
        }
        // Any other algorithm is shown by name only, without a size.
        return new DefaultAlgorithmNameFinder().getAlgorithmName(algorithm);
    }

    /**
     * @return the name of the signature algorithm of the certificate, e.g. "SHA256WITHRSA"
     */
    public static String getAlgorithmFromCertificateHolder(X509CertificateHolder holder) {
        return new DefaultAlgorithmNameFinder().getAlgorithmName(holder.getSignatureAlgorithm());
    }

    /**
     * @return the key usages of the certificate, comma separated, or "None"
     */
    public static String getKeyUsages(X509CertificateHolder holder) {
        // A certificate without extensions, or without Key Usage, gives "None".
        KeyUsage keyUsage = holder.getExtensions() == null ? null : KeyUsage.fromExtensions(holder.getExtensions());
        List<String> usages = new ArrayList<>();
        for (int i = 0; keyUsage != null && i < KEY_USAGE_BITS.length; i++) {
            if (keyUsage.hasUsages(KEY_USAGE_BITS[i])) {
                usages.add(KEY_USAGE_NAMES[i]);
            }
        }
        return usages.isEmpty() ? "None" : String.join(", ", usages);
    }

    /**
     * @param alg - the digest, e.g. "SHA-256" or "SHA-1"
     * @return the digest of the encoded certificate in upper-case hex, bytes separated by colons
     */
    public static String getFingerprint(X509CertificateHolder holder, String alg) {
        try {
            // SHA-256 gives 32 bytes, so 95 characters such as "AB:CD:…".
            return HexFormat.ofDelimiter(":").withUpperCase().formatHex(MessageDigest.getInstance(alg).digest(holder.getEncoded()));
        }
        catch (GeneralSecurityException e) {
            // An unknown digest name surfaces as a NoSuchAlgorithmException, one of the
            // GeneralSecurityExceptions.
            throw new InvalidAlgorithmParameterException(String.format("Unknown digest algorithm '%s'.", alg));
        }
        catch (IOException e) {
            throw new CertificateOperationException(e);
        }
    }

    /**
     * @return a row for each attribute of the name: its short name ("CN:", "O:", ...) and its value
     */
    public static List<Pair<Label, SelectableLabel>> getAttributeNameValueFromX500Name(X500Name name) {
        List<Pair<Label, SelectableLabel>> rows = new ArrayList<>();
        // Each value of a multi-valued RDN gets its own row.
        for (RDN rdn : name.getRDNs()) {
            for (AttributeTypeAndValue typeAndValue : rdn.getTypesAndValues()) {
                String type = BCStyle.INSTANCE.oidToDisplayName(typeAndValue.getType());
                // Types unknown to BCStyle are shown by their dotted OID.
                rows.add(new Pair<>(new Label((type == null ? typeAndValue.getType().getId() : type) + ":")
                        , new SelectableLabel(valueToString(typeAndValue.getValue()))));
            }
        }
        return rows;
    }

    /**
     * @return a row for each subject alternative name of the certificate: its kind ("DNS:", "IP Address:", ...) and its value
     */
    public static List<Pair<Label, SelectableLabel>> getAttributeNameValueFromSAN(X509CertificateHolder holder) {
        List<Pair<Label, SelectableLabel>> rows = new ArrayList<>();
        GeneralNames generalNames = holder.getExtensions() == null ? null
                : GeneralNames.fromExtensions(holder.getExtensions(), Extension.subjectAlternativeName);
        if (generalNames == null) {
            return rows;
        }
        for (GeneralName generalName : generalNames.getNames()) {
            String kind;
            String value;
            switch (generalName.getTagNo()) {
                case GeneralName.dNSName: kind = "DNS"; value = valueToString(generalName.getName()); break;
                case GeneralName.rfc822Name: kind = "Email"; value = valueToString(generalName.getName()); break;
                case GeneralName.uniformResourceIdentifier: kind = "URI"; value = valueToString(generalName.getName()); break;
                case GeneralName.iPAddress: kind = "IP Address"; value = ipAddressToString(generalName.getName()); break;
                case GeneralName.registeredID: kind = "Registered ID"; value = ((ASN1ObjectIdentifier) generalName.getName()).getId(); break;
                case GeneralName.directoryName: kind = "Directory Name"; value = X500Name.getInstance(generalName.getName()).toString(); break;
                case GeneralName.otherName: kind = "Other Name"; value = generalName.getName().toString(); break;
                case GeneralName.x400Address: kind = "X400 Address"; value = generalName.getName().toString(); break;
                // Tags 0 to 8 are all handled above, so only ediPartyName (5) reaches this case.
                default: kind = "EDI Party Name"; value = generalName.getName().toString(); break;
            }
            rows.add(new Pair<>(new Label(kind + ":"), new SelectableLabel(value)));
        }
        return rows;
    }

    /**
     * @return a row for each extended key usage: its name ("Client Authentication:", ...; "Other:" when unknown) and its OID
     */
    public static List<Pair<Label, SelectableLabel>> getAttributeNameValueFromExtendedKeyUsage(ExtendedKeyUsage eku) {
        List<Pair<Label, SelectableLabel>> rows = new ArrayList<>();
        for (KeyPurposeId keyPurposeId : eku.getUsages()) {
            // KeyPurposeId compares by OID, so parsed usages find their names in the map.
            String name = KEY_PURPOSE_NAMES.getOrDefault(keyPurposeId, "Other");
            rows.add(new Pair<>(new Label(name + ":"), new SelectableLabel(keyPurposeId.getId())));
        }
        return rows;
    }

    /**
     * Puts the certificate of the key first and the other certificates after it.
     *
     * @throws InvalidStoreException - when there is no certificate at all
     */
    private static List<X509CertificateHolder> orderChainForKey(List<X509CertificateHolder> certs, KeyPair keyPair) {
        if (certs.isEmpty()) {
            throw new InvalidStoreException("The PEM content holds a private key but no certificate.");
        }
        // Only the raw public key bits are compared, so the algorithm parameters in the
        // certificate do not matter.
        byte[] publicKeyData = SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded()).getPublicKeyData().getBytes();
        List<X509CertificateHolder> chain = new ArrayList<>(certs);
        // Only the first matching certificate moves to the front; with no match the original order
        // stays and the first certificate is used for the key.
        for (X509CertificateHolder cert : certs) {
            if (Arrays.equals(publicKeyData, cert.getSubjectPublicKeyInfo().getPublicKeyData().getBytes())) {
                chain.remove(cert);
                chain.add(0, cert);
                break;
            }
        }
        return chain;
    }

    private static String valueToString(ASN1Encodable value) {
        // Plain text for string types; other values take IETFUtils' escaped form.
        return value instanceof ASN1String ? ((ASN1String) value).getString() : IETFUtils.valueToString(value);
    }

    private static String ipAddressToString(ASN1Encodable value) {
        byte[] address = ASN1OctetString.getInstance(value).getOctets();
        try {
            // 4 bytes give IPv4 and 16 bytes give IPv6; any other length, such as an address with
            // a mask, fails and is shown in hex.
            return InetAddress.getByAddress(address).getHostAddress();
        }
        catch (IOException e) {
            return HexFormat.of().formatHex(address);
        }
    }
}
