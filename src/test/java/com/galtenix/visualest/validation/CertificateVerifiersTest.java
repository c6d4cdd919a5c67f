/*
 * Tests four certificate verifiers against certificates built on the fly with Bouncy Castle: a
 * validity-period check, a path check to trust anchors, a CRL check that fetches CRL files from a
 * temporary directory through file URIs, and an OCSP check against a loopback responder run in a
 * thread. Two self-signed EC CAs are made once; leaves are issued by "Test CA" and carry no
 * extension, a CRL distribution point or an OCSP access URL. Each case asserts the Validity and
 * that the details contain a fragment. Every date is an offset from one NOW, and the CAs, leaves,
 * CRL and OCSP answers are valid until NOW plus one day, so validating at NOW plus two days makes
 * them out of date.
 */
package com.galtenix.visualest.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtenix.visualest.validation.model.ValidationStatus;
import com.galtenix.visualest.validation.model.ValidationStatus.Validity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertificateVerifiersTest {

    /**
     * One day in milliseconds.
     */
    private static final long DAY = 86400000L;
    /**
     * Fixed once at class load and shared by certificates, CRLs, OCSP answers and validation dates
     * so their relative order holds.
     */
    private static final Date NOW = new Date();
    /**
     * The serial both the CRL and the responder report as revoked; leaf(2) has it, leaf(1) does
     * not.
     */
    private static final BigInteger REVOKED = BigInteger.TWO;

    /**
     * Static so it lives for the whole class; the CRL files written by writeCrl stay here while
     * the tests read them.
     */
    @TempDir
    static Path dir;

    /**
     * caKeys signs the test CA, every leaf, the genuine CRL and genuine OCSP answers; otherKeys
     * signs the other CA and every forged CRL or answer, and every leaf carries its public key.
     */
    private static KeyPair caKeys;
    private static KeyPair otherKeys;
    private static X509Certificate ca;
    private static X509Certificate otherCa;

    @BeforeAll
    static void setUp() throws Exception {
        // 256-bit EC keys, signed with SHA256withECDSA by signer.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        caKeys = generator.generateKeyPair();
        otherKeys = generator.generateKeyPair();
        // Both CAs are self-signed and valid from a day before NOW to a day after; serials 100 and
        // 101 differ from the leaf serials.
        ca = cert("CN=Test CA", caKeys.getPublic(), "CN=Test CA", caKeys.getPrivate(), 100, -DAY, DAY);
        otherCa = cert("CN=Other CA", otherKeys.getPublic(), "CN=Other CA", otherKeys.getPrivate(), 101, -DAY, DAY);
    }

    /**
     * from and to are millisecond offsets from NOW; for example from -DAY and to DAY give a
     * two-day window around NOW.
     */
    private static X509Certificate cert(String subject, PublicKey key, String issuer, PrivateKey signKey, long serial
            , long from, long to, Extension... extensions) throws Exception {
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer)
                , BigInteger.valueOf(serial), new Date(NOW.getTime() + from), new Date(NOW.getTime() + to)
                , new X500Name(subject), key);
        for (Extension extension : extensions) {
            builder.addExtension(extension);
        }
        return new JcaX509CertificateConverter().getCertificate(builder.build(signer(signKey)));
    }

    /** A certificate of the test CA, valid now. */
    private static X509Certificate leaf(long serial, Extension... extensions) throws Exception {
        return cert("CN=Leaf " + serial, otherKeys.getPublic(), "CN=Test CA", caKeys.getPrivate(), serial, -DAY, DAY
                , extensions);
    }

    /**
     * Every certificate, CRL and OCSP answer here is signed with SHA256withECDSA through this
     * method.
     */
    private static ContentSigner signer(PrivateKey key) throws Exception {
        return new JcaContentSignerBuilder("SHA256withECDSA").build(key);
    }

    /**
     * The details text is both checked and used as the failure message; an empty fragment always
     * matches, so the VALID cases only check the validity.
     */
    private static void check(ValidationStatus status, Validity validity, String details) {
        assertEquals(validity, status.getValidity(), status.getValidityDetails());
        assertTrue(status.getValidityDetails().contains(details), status.getValidityDetails());
    }

    @Test
    void validityPeriodAtValidationDate() throws Exception {
        GenericCertificateVerifier verifier = new GenericCertificateVerifier();
        String issuer = "CN=Test CA";
        PrivateKey key = caKeys.getPrivate();
        check(verifier.validate(leaf(1), List.of(ca), NOW), Validity.VALID, "");
        // Only the windows matter here: from -2 days to -1 day has expired at NOW, and from +1 to
        // +2 days is not yet valid.
        check(verifier.validate(cert("CN=Old", caKeys.getPublic(), issuer, key, 2, -2 * DAY, -DAY), List.of(ca), NOW)
                , Validity.INVALID, "expired");
        check(verifier.validate(cert("CN=New", caKeys.getPublic(), issuer, key, 3, DAY, 2 * DAY), List.of(ca), NOW)
                , Validity.INVALID, "not yet valid");
    }

    @Test
    void pathToTrustAnchors() throws Exception {
        PathCertificateVerifier verifier = new PathCertificateVerifier(false);
        // The unrelated CA comes first in the anchor list, so the verifier has to find the right
        // anchor rather than take the first.
        check(verifier.validate(leaf(1), List.of(otherCa, ca), NOW), Validity.VALID, "");
        check(verifier.validate(ca, List.of(ca), NOW), Validity.VALID, "");
        // Signed by the other CA's key under its name while only the test CA is an anchor, so no
        // path can be built.
        X509Certificate foreign = cert("CN=Foreign", caKeys.getPublic(), "CN=Other CA", otherKeys.getPrivate(), 4
                , -DAY, DAY);
        check(verifier.validate(foreign, List.of(ca), NOW), Validity.INVALID, "No certification path");
        // At NOW plus two days both the leaf and the CA have expired, so path building fails.
        check(verifier.validate(leaf(1), List.of(ca), new Date(NOW.getTime() + 2 * DAY)), Validity.INVALID
                , "No certification path");
    }

    /**
     * A non-critical CRL distribution points extension with one URI as its full name.
     */
    private static Extension crlDp(String url) throws Exception {
        GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, url));
        return Extension.create(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
                new DistributionPoint(new DistributionPointName(names), null, null)}));
    }

    private static String writeCrl(String name, PrivateKey signKey) throws Exception {
        // Issued under the test CA's name, this update a day before NOW and next update a day
        // after, listing REVOKED as key compromise.
        X509v2CRLBuilder builder = new X509v2CRLBuilder(new X500Name("CN=Test CA"), new Date(NOW.getTime() - DAY));
        builder.setNextUpdate(new Date(NOW.getTime() + DAY));
        builder.addCRLEntry(REVOKED, new Date(NOW.getTime() - DAY), CRLReason.keyCompromise);
        Path file = dir.resolve(name);
        Files.write(file, new JcaX509CRLConverter().getCRL(builder.build(signer(signKey))).getEncoded());
        // A file URI, so the verifier fetches it like any other distribution point URL.
        return file.toUri().toString();
    }

    @Test
    void crlRevokedNotRevokedTooLargeBadSignatureAndOutdated() throws Exception {
        Extension dp = crlDp(writeCrl("ca.crl", caKeys.getPrivate()));
        // A 1 MiB limit, 1024 * 1024 bytes, on the CRL size.
        CRLCertificateVerifier verifier = new CRLCertificateVerifier(1024 * 1024);
        check(verifier.validate(leaf(1, dp), List.of(ca), NOW), Validity.VALID, "");
        check(verifier.validate(leaf(2, dp), List.of(otherCa, ca), NOW), Validity.REVOKED, "key compromise");
        // The encoded CRL is longer than 10 bytes, so the size limit rejects it as INVALID before
        // revocation is looked at.
        check(new CRLCertificateVerifier(10).validate(leaf(2, dp), List.of(ca), NOW), Validity.INVALID
                , "larger than 10 bytes");
        // The same content under the test CA's name but signed with the other key, so its
        // signature does not verify against the CA.
        Extension forged = crlDp(writeCrl("forged.crl", otherKeys.getPrivate()));
        check(verifier.validate(leaf(2, forged), List.of(ca), NOW), Validity.INVALID, "not signed");
        // A leaf without a distribution point gives UNKNOWN, not INVALID.
        check(verifier.validate(leaf(2), List.of(ca), NOW), Validity.UNKNOWN, "No CRL distribution point");
        // At NOW plus two days the CRL's next update, NOW plus one day, has passed.
        check(verifier.validate(leaf(1, dp), List.of(ca), new Date(NOW.getTime() + 2 * DAY)), Validity.UNKNOWN
                , "outdated");
    }

    /**
     * Reads up to LF or end of stream and drops CR bytes; end of stream gives an empty string,
     * which also ends the header loop.
     */
    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n' && c != -1; c = in.read()) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    /**
     * A loopback OCSP responder answering for the serial numbers it is asked about, signing with the CA key
     * (path /ocsp) or another key (path /forged); each answer's next update is a day from now.
     */
    private static ServerSocket startResponder() throws IOException {
        // Port 0 takes any free port; backlog 10; bound only to the loopback address.
        ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            // After close, accept throws, the catch swallows it and the closed check ends the
            // loop.
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    InputStream in = new BufferedInputStream(socket.getInputStream());
                    // The second token of the request line is the path, which picks the signing
                    // key below.
                    String path = line(in).split(" ")[1];
                    int length = 0;
                    // Headers run until the blank line; only Content-Length is used, and 15 is the
                    // length of "content-length:".
                    for (String header = line(in); !header.isEmpty(); header = line(in)) {
                        if (header.toLowerCase().startsWith("content-length:")) {
                            length = Integer.parseInt(header.substring(15).trim());
                        }
                    }
                    // The body is the DER OCSP request, read as exactly Content-Length bytes.
                    OCSPReq request = new OCSPReq(in.readNBytes(length));
                    BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(new X500Name("CN=Test CA")));
                    for (Req req : request.getRequestList()) {
                        // Each requested ID gets an answer: REVOKED is revoked a day ago for key
                        // compromise, any other serial is good; this update NOW minus a day, next
                        // update NOW plus a day.
                        builder.addResponse(req.getCertID(), REVOKED.equals(req.getCertID().getSerialNumber())
                                ? new RevokedStatus(new Date(NOW.getTime() - DAY), CRLReason.keyCompromise)
                                : CertificateStatus.GOOD, new Date(NOW.getTime() - DAY), new Date(NOW.getTime() + DAY)
                                , null);
                    }
                    // Path /forged signs with the other key; every other path signs with the CA
                    // key.
                    PrivateKey key = path.equals("/forged") ? otherKeys.getPrivate() : caKeys.getPrivate();
                    // Signed with no certificate chain (null) and produced at NOW.
                    byte[] response = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL
                            , builder.build(signer(key), null, NOW)).getEncoded();
                    OutputStream out = socket.getOutputStream();
                    // Content-Length is the exact response size and Connection: close tells the
                    // client no more comes; the socket closes when the try block ends.
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/ocsp-response\r\nContent-Length: "
                            + response.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.write(response);
                } catch (Exception e) {
                    /* Server closed, or a bad request: the test's assertions report it. */
                }
            }
        });
        // A daemon thread, so it cannot keep the JVM alive after the tests.
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    /**
     * A non-critical authority information access extension with one OCSP location.
     */
    private static Extension aia(String url) throws Exception {
        return Extension.create(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, url)));
    }

    @Test
    void ocspGoodRevokedForgedNoResponderAndOutdated() throws Exception {
        // Closing the server at the end of the block stops the responder loop.
        try (ServerSocket server = startResponder()) {
            String base = "http://127.0.0.1:" + server.getLocalPort();
            OCSPCertificateVerifier verifier = new OCSPCertificateVerifier();
            // The unrelated CA comes first, so the issuer must be picked from the list.
            check(verifier.validate(leaf(1, aia(base + "/ocsp")), List.of(otherCa, ca), NOW), Validity.VALID, "");
            check(verifier.validate(leaf(2, aia(base + "/ocsp")), List.of(ca), NOW), Validity.REVOKED
                    , "key compromise");
            check(verifier.validate(leaf(1, aia(base + "/forged")), List.of(ca), NOW), Validity.INVALID
                    , "not signed");
            // Only the unrelated CA is given, so the leaf's issuer cannot be found and the result
            // is UNKNOWN.
            check(verifier.validate(leaf(1, aia(base + "/ocsp")), List.of(otherCa), NOW), Validity.UNKNOWN
                    , "Issuer");
            check(verifier.validate(leaf(1), List.of(ca), NOW), Validity.UNKNOWN, "No OCSP responder");
            // At NOW plus two days the answer's next update has passed.
            check(verifier.validate(leaf(1, aia(base + "/ocsp")), List.of(ca), new Date(NOW.getTime() + 2 * DAY))
                    , Validity.UNKNOWN, "outdated");
        }
    }
}
