package com.galtenix.visualest.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtenix.visualest.client.ClientUtils;
import com.galtenix.visualest.exception.InvalidAlgorithmParameterException;
import com.galtenix.visualest.exception.InvalidStoreException;
import com.galtenix.visualest.exception.InvalidStorePasswordException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.TrustAnchor;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javafx.util.Pair;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.est.jcajce.JcaJceUtils;
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CryptoUtilsTest {

    private static final KeyPair CA_KEYS = CryptoUtils.generateKeyPair("ECDSA", "P-256");
    private static final KeyPair LEAF_KEYS = CryptoUtils.generateKeyPair("RSA", "1024");
    private static final X509CertificateHolder CA = certificate("CN=Test CA", CA_KEYS, "CN=Test CA", CA_KEYS, false);
    private static final X509CertificateHolder LEAF = certificate("CN=Leaf,O=Galtenix", LEAF_KEYS, "CN=Test CA", CA_KEYS, true);

    @TempDir
    Path dir;

    private static X509CertificateHolder certificate(String subject, KeyPair keys, String issuer, KeyPair issuerKeys, boolean clientAuth) {
        try {
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(System.nanoTime())
                    , new Date(), new Date(System.currentTimeMillis() + 86_400_000L), new X500Name(subject), keys.getPublic());
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
            if (clientAuth) {
                builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth));
            }
            return builder.build(new JcaContentSignerBuilder("SHA256WITHECDSA").setProvider("BC").build(issuerKeys.getPrivate()));
        }
        catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String pem(Object... objects) throws Exception {
        StringWriter out = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            for (Object object : objects) {
                writer.writeObject(object);
            }
        }
        return out.toString();
    }

    private static KeyStore load(byte[] data, String password) {
        return CryptoUtils.loadKeyStoreFromStream(new ByteArrayInputStream(data), password);
    }

    @Test
    void everyExportFormatReadsBack() throws Exception {
        Security.addProvider(new BouncyCastleJsseProvider());
        for (String password : new String[] {"", "s3cret"}) {
            for (StoreFormat format : new StoreFormat[] {StoreFormat.JKS, StoreFormat.PKCS12, StoreFormat.PEM_PKCS8, StoreFormat.PEM_OPENSSL}) {
                Path file = dir.resolve(format + password);
                CryptoUtils.writeCertificateAndKey(file.toString(), format, LEAF, LEAF_KEYS, password);
                byte[] data = Files.readAllBytes(file);
                String text = new String(data, StandardCharsets.US_ASCII);

                Pair<X509CertificateHolder, KeyPair> pair = CryptoUtils.loadCertHolderAndKeyPairFromFile(file.toString(), password);
                assertEquals(LEAF, pair.getKey(), format + password);
                assertArrayEquals(LEAF_KEYS.getPrivate().getEncoded(), pair.getValue().getPrivate().getEncoded(), format + password);
                assertArrayEquals(LEAF_KEYS.getPublic().getEncoded(), pair.getValue().getPublic().getEncoded(), format + password);

                KeyStore keyStore = load(data, password);
                if (format == StoreFormat.JKS || format == StoreFormat.PKCS12) {
                    assertEquals(format.name(), keyStore.getType());
                }
                JcaJceUtils.createKeyManagerFactory("X509", null, keyStore, password.toCharArray());
                assertEquals(LEAF, CryptoUtils.getCertHolderAndKeyPairKeyStore(keyStore, password).getKey());

                if (format == StoreFormat.PEM_PKCS8) {
                    assertEquals(!password.isEmpty(), text.contains("BEGIN ENCRYPTED PRIVATE KEY"), text);
                }
                if (format == StoreFormat.PEM_OPENSSL) {
                    assertTrue(text.contains("BEGIN RSA PRIVATE KEY"), text);
                    assertEquals(!password.isEmpty(), text.contains("Proc-Type: 4,ENCRYPTED"), text);
                }
                if (!password.isEmpty()) {
                    InvalidStorePasswordException e = assertThrows(InvalidStorePasswordException.class
                            , () -> CryptoUtils.loadCertHolderAndKeyPairFromFile(file.toString(), "wrong"));
                    assertTrue(e.getMessage().contains("password"));
                }
            }
        }

        Path der = dir.resolve("leaf.cer");
        CryptoUtils.writeCertificateAndKey(der.toString(), StoreFormat.DER, LEAF, null, "");
        assertEquals(LEAF, new X509CertificateHolder(Files.readAllBytes(der)));
    }

    @Test
    void loadsKeyStoresAndPemMadeElsewhere() throws Exception {
        Certificate[] chain = {CryptoUtils.toJavaX509Certificate(LEAF), CryptoUtils.toJavaX509Certificate(CA)};
        for (String type : new String[] {"PKCS12", "JKS"}) {
            KeyStore made = KeyStore.getInstance(type);
            made.load(null, null);
            made.setCertificateEntry("ca", chain[1]);
            made.setKeyEntry("leaf", LEAF_KEYS.getPrivate(), "changeit".toCharArray(), chain);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            made.store(out, "changeit".toCharArray());

            KeyStore loaded = load(out.toByteArray(), "changeit");
            assertEquals(type, loaded.getType());
            assertEquals(LEAF, CryptoUtils.getCertHolderAndKeyPairKeyStore(loaded, "changeit").getKey());
            assertThrows(InvalidStorePasswordException.class, () -> load(out.toByteArray(), "wrong"), type);
            assertThrows(InvalidStorePasswordException.class
                    , () -> CryptoUtils.getCertHolderAndKeyPairKeyStore(loaded, "wrong"), type);
        }

        // key first, then the CA before the leaf: the key's certificate is found and comes first in the chain
        String pemText = "Bag Attributes\n" + pem(LEAF_KEYS.getPrivate(), CA, LEAF);
        KeyStore fromPem = load(pemText.getBytes(StandardCharsets.US_ASCII), "");
        String alias = fromPem.aliases().nextElement();
        assertEquals(2, fromPem.getCertificateChain(alias).length);
        Pair<X509CertificateHolder, KeyPair> pair = CryptoUtils.getCertHolderAndKeyPairKeyStore(fromPem, "");
        assertEquals(LEAF, pair.getKey());
        assertArrayEquals(LEAF_KEYS.getPrivate().getEncoded(), pair.getValue().getPrivate().getEncoded());

        assertThrows(InvalidStoreException.class, () -> load(pem(CA).getBytes(StandardCharsets.US_ASCII), ""));
        assertThrows(InvalidStoreException.class, () -> load(pem(LEAF_KEYS.getPrivate()).getBytes(StandardCharsets.US_ASCII), ""));
        assertThrows(InvalidStoreException.class, () -> load("no key store".getBytes(StandardCharsets.US_ASCII), ""));

        KeyStore empty = KeyStore.getInstance("PKCS12");
        empty.load(null, null);
        empty.setCertificateEntry("ca", chain[1]);
        assertNull(CryptoUtils.getCertHolderAndKeyPairKeyStore(empty, ""));

        Path keyOnly = dir.resolve("key.pem");
        Files.writeString(keyOnly, pem(LEAF_KEYS.getPrivate()));
        Pair<X509CertificateHolder, KeyPair> keyOnlyPair = CryptoUtils.loadCertHolderAndKeyPairFromFile(keyOnly.toString(), "");
        assertNull(keyOnlyPair.getKey());
        assertArrayEquals(LEAF_KEYS.getPublic().getEncoded(), keyOnlyPair.getValue().getPublic().getEncoded());
    }

    @Test
    void readsTrustAnchorsFromPemDerAndPkcs7() throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addCertificates(new JcaCertStore(List.of(CA, LEAF)));
        CMSSignedData pkcs7 = generator.generate(new CMSAbsentContent());

        Path pemFile = Files.writeString(dir.resolve("two.pem"), pem(CA, LEAF));
        Path derFile = Files.write(dir.resolve("ca.cer"), CA.getEncoded());
        Path p7bFile = Files.write(dir.resolve("certs.p7b"), pkcs7.getEncoded());
        Path p7bPemFile = Files.writeString(dir.resolve("certs.p7b.pem"), pem(pkcs7.toASN1Structure()));
        for (Path file : new Path[] {pemFile, derFile, p7bFile, p7bPemFile}) {
            Set<TrustAnchor> anchors = CryptoUtils.readTrustAnchorsFromFile(file.toString());
            assertEquals(file == derFile ? 1 : 2, anchors.size(), file.toString());
            assertTrue(anchors.stream().anyMatch(a -> a.getTrustedCert().getSubjectX500Principal().getName().equals("CN=Test CA")));
            anchors.addAll(CryptoUtils.readTrustAnchorsFromFile(derFile.toString()));
        }
        assertThrows(InvalidStoreException.class, () -> CryptoUtils.readTrustAnchorsFromFile(dir.resolve("missing").toString()));
    }

    @Test
    void generatesKeysThatSignCsrs() throws Exception {
        for (String[] algorithm : new String[][] {{"RSA", "512", "RSA 512"}, {"DSA", "4096", "DSA 4096"}, {"ECDSA", "P-224", "EC P-224"}}) {
            KeyPair keyPair = CryptoUtils.generateKeyPair(algorithm[0], algorithm[1]);
            PKCS10CertificationRequest csr = new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=csr"), keyPair.getPublic())
                    .build(new JcaContentSignerBuilder(ClientUtils.getCsrSignatureAlgorithm(keyPair.getPrivate().getAlgorithm()))
                            .setProvider("BC").build(keyPair.getPrivate()));
            assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC").build(keyPair.getPublic())));
            assertEquals(algorithm[2], CryptoUtils.getAlgorithmFromSubjectPublicKeyInfo(csr.getSubjectPublicKeyInfo()));
        }
        assertThrows(InvalidAlgorithmParameterException.class, () -> CryptoUtils.generateKeyPair("RSA", "big"));
        assertThrows(InvalidAlgorithmParameterException.class, () -> CryptoUtils.generateKeyPair("ECDSA", "P-999"));
        assertThrows(InvalidAlgorithmParameterException.class, () -> CryptoUtils.generateKeyPair("ElGamal", "1024"));
    }

    @Test
    void describesCertificates() throws Exception {
        assertEquals("Leaf", CryptoUtils.getCertificateDisplayName(LEAF));
        assertEquals("Leaf (" + LEAF.getSerialNumber().toString(16).toUpperCase() + ")", CryptoUtils.getCertificateDisplayName(LEAF, true));
        assertEquals("O=Galtenix,C=DE", CryptoUtils.getCNFromX500Name(new X500Name("O=Galtenix,C=DE")));
        assertEquals("SHA256WITHECDSA", CryptoUtils.getAlgorithmFromCertificateHolder(LEAF));
        assertEquals("Digital Signature, Key Encipherment", CryptoUtils.getKeyUsages(LEAF));
        String sha1 = CryptoUtils.getFingerprint(LEAF, "SHA-1");
        assertTrue(sha1.matches("([0-9A-F]{2}:){19}[0-9A-F]{2}"), sha1);
        assertTrue(CryptoUtils.hasClientAuthEKU(CryptoUtils.toJavaX509Certificate(LEAF)));
        assertFalse(CryptoUtils.hasClientAuthEKU(CryptoUtils.toJavaX509Certificate(CA)));
    }
}
