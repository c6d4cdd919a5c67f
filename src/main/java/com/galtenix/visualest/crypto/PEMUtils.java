package com.galtenix.visualest.crypto;

import com.galtenix.visualest.exception.InvalidStoreException;
import com.galtenix.visualest.exception.InvalidStorePasswordException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javafx.util.Pair;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMEncryptor;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaMiscPEMGenerator;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMEncryptorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;

/**
 * Reading and writing of PEM text (certificates and private keys). The Bouncy Castle provider is
 * registered by {@link CryptoUtils}, which is the caller of everything here except {@link #isPemContent(String)}.
 */
public class PEMUtils {

    /**
     * The label may hold no CR, LF or dash, and find() accepts a block anywhere, so text before
     * the first BEGIN line still counts.
     */
    private static final Pattern PEM_BEGIN_LINE = Pattern.compile("-----BEGIN [^\\r\\n-]+-----");

    private static final String WRONG_PASSWORD = "The password is wrong or missing: the private key could not be decrypted.";

    /**
     * @param content - the text to check
     * @return true when the text holds a PEM block ("-----BEGIN ...-----").
     */
    public static boolean isPemContent(String content) {
        // Null gives false instead of throwing.
        return content != null && PEM_BEGIN_LINE.matcher(content).find();
    }

    /**
     * Writes the certificate and the private key as PEM text.
     *
     * @param cert - the certificate, written first
     * @param privateKey - the private key
     * @param pkcs8 - true for a PKCS #8 key ("PRIVATE KEY" / "ENCRYPTED PRIVATE KEY"), false for the
     *                OpenSSL traditional form ("RSA PRIVATE KEY", "EC PRIVATE KEY", "DSA PRIVATE KEY")
     * @param password - the key is encrypted (AES-256-CBC) with it when it is neither null nor empty
     * @return the PEM text
     */
    static String toPem(X509CertificateHolder cert, PrivateKey privateKey, boolean pkcs8, String password)
            throws IOException, OperatorCreationException {
        // An empty password is treated like null, so the key is written unencrypted.
        boolean encrypt = password != null && !password.isEmpty();
        StringWriter stringWriter = new StringWriter();
        try (JcaPEMWriter pemWriter = new JcaPEMWriter(stringWriter)) {
            pemWriter.writeObject(cert);
            if (pkcs8) {
                OutputEncryptor encryptor = null;
                if (encrypt) {
                    encryptor = new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_256_CBC)
                            .setPRF(PKCS8Generator.PRF_HMACSHA256)
                            .setProvider(BouncyCastleProvider.PROVIDER_NAME)
                            .setPassword(password.toCharArray())
                            .build();
                }
                // With a null encryptor the generator writes a plain "PRIVATE KEY" block.
                pemWriter.writeObject(new JcaPKCS8Generator(privateKey, encryptor));
            }
            else {
                PEMEncryptor encryptor = null;
                if (encrypt) {
                    encryptor = new JcePEMEncryptorBuilder("AES-256-CBC")
                            .setProvider(BouncyCastleProvider.PROVIDER_NAME)
                            .build(password.toCharArray());
                }
                // With a null encryptor the key is written in the traditional form without
                // DEK-Info headers.
                pemWriter.writeObject(new JcaMiscPEMGenerator(privateKey, encryptor));
            }
        }
        // Read only after the try block, because closing the PEM writer flushes its buffered text
        // into the StringWriter.
        return stringWriter.toString();
    }

    /**
     * Reads the certificates and the private key of PEM text. The key may be plain or encrypted with the
     * password, as PKCS #8 or in the OpenSSL traditional form; its public key is taken from the key itself.
     *
     * @param pemText - the PEM text
     * @param password - the password of an encrypted key (null or empty when there is none)
     * @return the certificates in the order of the text and the key pair, null when the text holds no key
     * @throws InvalidStorePasswordException - when an encrypted key cannot be decrypted with the password
     * @throws InvalidStoreException - when the text cannot be read
     */
    static Pair<List<X509CertificateHolder>, KeyPair> readCertificatesAndKeyPair(String pemText, String password) {
        // A null password becomes an empty array, so the decryptors never get null; plain keys
        // ignore it.
        char[] passwordChars = password == null ? new char[0] : password.toCharArray();
        JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider(BouncyCastleProvider.PROVIDER_NAME);
        List<X509CertificateHolder> certs = new ArrayList<>();
        KeyPair keyPair = null;

        try (PEMParser pemParser = new PEMParser(new StringReader(pemText))) {
            Object pemObject;
            // Objects of other kinds are skipped. When the text holds several keys, the last one
            // wins.
            while ((pemObject = pemParser.readObject()) != null) {
                if (pemObject instanceof X509CertificateHolder) {
                    certs.add((X509CertificateHolder) pemObject);
                }
                else if (pemObject instanceof PEMKeyPair) {
                    keyPair = converter.getKeyPair((PEMKeyPair) pemObject);
                }
                else if (pemObject instanceof PEMEncryptedKeyPair) {
                    keyPair = converter.getKeyPair(decrypt((PEMEncryptedKeyPair) pemObject, passwordChars));
                }
                else if (pemObject instanceof PrivateKeyInfo) {
                    keyPair = toKeyPair(converter.getPrivateKey((PrivateKeyInfo) pemObject));
                }
                else if (pemObject instanceof PKCS8EncryptedPrivateKeyInfo) {
                    keyPair = toKeyPair(converter.getPrivateKey(decrypt((PKCS8EncryptedPrivateKeyInfo) pemObject, passwordChars)));
                }
            }
        }
        catch (IOException | RuntimeException e) {
            // The password exception is unchecked and would otherwise be caught here and wrapped,
            // so it is rethrown as is for callers to tell it apart.
            if (e instanceof InvalidStorePasswordException) {
                throw (InvalidStorePasswordException) e;
            }
            // This also covers an unsupported key algorithm reported by toKeyPair.
            throw new InvalidStoreException(String.format("The PEM content could not be read: %s", e.getMessage()));
        }

        return new Pair<>(certs, keyPair);
    }

    /**
     * Decrypts a key in the OpenSSL traditional form; any failure means a wrong password here.
     */
    private static PEMKeyPair decrypt(PEMEncryptedKeyPair encryptedKeyPair, char[] password) {
        try {
            return encryptedKeyPair.decryptKeyPair(
                    new JcePEMDecryptorProviderBuilder().setProvider(BouncyCastleProvider.PROVIDER_NAME).build(password));
        }
        catch (IOException | RuntimeException e) {
            throw new InvalidStorePasswordException(WRONG_PASSWORD);
        }
    }

    /**
     * Decrypts an encrypted PKCS #8 key; any failure means a wrong password here.
     */
    private static PrivateKeyInfo decrypt(PKCS8EncryptedPrivateKeyInfo encryptedKeyInfo, char[] password) {
        try {
            return encryptedKeyInfo.decryptPrivateKeyInfo(
                    new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(BouncyCastleProvider.PROVIDER_NAME).build(password));
        }
        catch (PKCSException | OperatorCreationException | RuntimeException e) {
            throw new InvalidStorePasswordException(WRONG_PASSWORD);
        }
    }

    /**
     * A PKCS #8 key holds no (or not always a) public key: it is computed from the private key.
     */
    private static KeyPair toKeyPair(PrivateKey privateKey) throws IOException {
        try {
            PublicKey publicKey;
            // Only CRT keys expose the public exponent, so a plain RSAPrivateKey falls through to
            // the error branch.
            if (privateKey instanceof RSAPrivateCrtKey) {
                RSAPrivateCrtKey rsaKey = (RSAPrivateCrtKey) privateKey;
                publicKey = KeyFactory.getInstance("RSA", BouncyCastleProvider.PROVIDER_NAME)
                        .generatePublic(new RSAPublicKeySpec(rsaKey.getModulus(), rsaKey.getPublicExponent()));
            }
            else if (privateKey instanceof DSAPrivateKey) {
                DSAParams params = ((DSAPrivateKey) privateKey).getParams();
                // y = g^x mod p, e.g. p = 23, g = 5, x = 6 gives 5^6 = 15625, and 15625 mod 23 =
                // 8.
                BigInteger y = params.getG().modPow(((DSAPrivateKey) privateKey).getX(), params.getP());
                publicKey = KeyFactory.getInstance("DSA", BouncyCastleProvider.PROVIDER_NAME)
                        .generatePublic(new DSAPublicKeySpec(y, params.getP(), params.getQ(), params.getG()));
            }
            else if (privateKey instanceof ECPrivateKey) {
                ECParameterSpec params = ((ECPrivateKey) privateKey).getParameters();
                publicKey = KeyFactory.getInstance("EC", BouncyCastleProvider.PROVIDER_NAME)
                        .generatePublic(new ECPublicKeySpec(params.getG().multiply(((ECPrivateKey) privateKey).getD()).normalize(), params));
            }
            else {
                // Any other key type, e.g. EdDSA, ends here and is reported by the caller as an
                // unreadable store.
                throw new IOException(String.format("The public key of a '%s' private key cannot be computed.", privateKey.getAlgorithm()));
            }
            return new KeyPair(publicKey, privateKey);
        }
        catch (GeneralSecurityException e) {
            // The cause is kept for the log.
            throw new IOException(e.getMessage(), e);
        }
    }
}
