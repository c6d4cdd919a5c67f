/*
 * Provides the CRL-based revocation check. validate collects the URI full names of the
 * certificate's CRL distribution points and finds the issuer. For each URL it then fetches the
 * bytes (JNDI for ldap, URLConnection otherwise), parses them as an X.509 CRL, verifies the
 * signature and looks the certificate up. A failure at any step is stored as the latest INVALID or
 * UNKNOWN status, and the loop moves on to the next URL. The two readers share only the timeout
 * and the size cap.
 */
package com.galtenix.visualest.validation;

import com.galtenix.visualest.validation.model.ValidationStatus;
import com.galtenix.visualest.validation.model.ValidationStatus.Validity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

/**
 * Looks the certificate up in the CRLs of its CRL distribution points (http, file and ldap URLs). The CRL's
 * signature is verified with the certificate's issuer, which must be among the given certificates.
 * <p>
 * The first CRL that can be read and verified decides (REVOKED, or VALID when its next update is not before the
 * validation date). When none can: a CRL larger than maxCrlBytes or with a signature that does not verify gives
 * INVALID; an unreachable distribution point, or an outdated CRL that does not list the certificate, gives UNKNOWN.
 */
public class CRLCertificateVerifier implements CertificateVerifier {

    /**
     * Applies to both connecting and reading, for URL connections and, through the JNDI LDAP
     * properties, for LDAP. One slow distribution point can therefore hold the check for about 20
     * seconds before the next is tried.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * Used when an ldap URL names no attribute. The ";binary" option asks the directory for the
     * raw DER bytes rather than a string form.
     */
    private static final String LDAP_DEFAULT_ATTRIBUTE = "certificateRevocationList;binary";

    /**
     * Checked after reading. readFromUrl reads one byte past it, so a larger CRL is noticed
     * without being loaded whole.
     */
    private final int maxCrlBytes;

    /**
     * @param maxCrlBytes   largest CRL that is read, in bytes
     */
    public CRLCertificateVerifier(int maxCrlBytes) {
        this.maxCrlBytes = maxCrlBytes;
    }

    @Override
    public ValidationStatus validate(X509Certificate cert, List<X509Certificate> certs, Date validationDate) {
        // Cheap checks come first: a missing distribution point or issuer ends the check with
        // UNKNOWN before any network access.
        List<String> urls;
        try {
            urls = getCrlUrls(cert);
        } catch (GeneralSecurityException e) {
            return new ValidationStatus(Validity.UNKNOWN, "CRL distribution points not readable: " + e.getMessage());
        }
        if (urls.isEmpty()) {
            return new ValidationStatus(Validity.UNKNOWN, "No CRL distribution point in the certificate");
        }

        X509Certificate issuer = CertificateVerifier.findIssuer(cert, certs);
        if (issuer == null) {
            return new ValidationStatus(Validity.UNKNOWN, "Issuer certificate not found among the trust anchors");
        }

        // Only the latest failure of each kind is kept, so with two unreachable URLs the message
        // names the second. At the end INVALID wins over UNKNOWN. Every path that continues sets
        // one of them and urls is not empty, so the final result is never null.
        ValidationStatus invalid = null;
        ValidationStatus unknown = null;
        for (String url : urls) {
            byte[] crlBytes;
            try {
                // The test is case-insensitive and matches on the prefix, so "ldaps" URLs also go
                // through readFromLdap.
                crlBytes = url.toLowerCase().startsWith("ldap") ? readFromLdap(url) : readFromUrl(url);
            } catch (IOException | NamingException | URISyntaxException e) {
                unknown = new ValidationStatus(Validity.UNKNOWN, String.format("CRL %s not readable: %s"
                        , url, e.getMessage()));
                continue;
            }
            // Only readFromLdap returns null, when the entry holds no byte-array value for the
            // attribute. An empty array from readFromUrl instead fails in generateCRL below.
            if (crlBytes == null) {
                unknown = new ValidationStatus(Validity.UNKNOWN, "No CRL found at " + url);
                continue;
            }
            // Example with maxCrlBytes 1000: a CRL of 1000 bytes passes, while a 1500-byte one is
            // read as 1001 bytes and stopped here. Marking it INVALID, not UNKNOWN, makes it
            // outrank unreachable points.
            if (crlBytes.length > maxCrlBytes) {
                invalid = new ValidationStatus(Validity.INVALID, String.format("CRL %s larger than %d bytes"
                        , url, maxCrlBytes));
                continue;
            }

            X509CRL crl;
            try {
                crl = (X509CRL) CertificateFactory.getInstance("X.509")
                        .generateCRL(new ByteArrayInputStream(crlBytes));
            } catch (GeneralSecurityException e) {
                unknown = new ValidationStatus(Validity.UNKNOWN, String.format("CRL %s not readable: %s"
                        , url, e.getMessage()));
                continue;
            }
            try {
                // Verifying with the issuer's key before the lookup keeps a CRL from another
                // authority from deciding the result.
                crl.verify(issuer.getPublicKey());
            } catch (GeneralSecurityException e) {
                invalid = new ValidationStatus(Validity.INVALID, String.format("CRL %s not signed by the issuer"
                        , url));
                continue;
            }

            // A listed certificate counts as revoked only from its revocation date on. An entry
            // dated after validationDate falls through as if unlisted. This test comes before the
            // freshness test, so an outdated CRL can still report REVOKED.
            X509CRLEntry entry = crl.getRevokedCertificate(cert);
            if (entry != null && !entry.getRevocationDate().after(validationDate)) {
                return ValidationStatus.revoked(entry.getRevocationDate(), entry.getRevocationReason());
            }
            // A CRL without a next update is taken as current.
            if (crl.getNextUpdate() != null && crl.getNextUpdate().before(validationDate)) {
                unknown = new ValidationStatus(Validity.UNKNOWN, String.format("CRL %s outdated since %s"
                        , url, crl.getNextUpdate()));
                continue;
            }
            return new ValidationStatus(Validity.VALID, "Certificate not listed in the CRL");
        }
        return invalid != null ? invalid : unknown;
    }

    /**
     * Read a CRL from an http or file URL, never more than maxCrlBytes + 1 bytes.
     */
    private byte[] readFromUrl(String url) throws IOException, URISyntaxException {
        // new URI rejects a malformed string with URISyntaxException, which validate reports as
        // UNKNOWN. Any scheme with a URL handler is accepted here, file included.
        URLConnection connection = new URI(url).toURL().openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try (InputStream in = connection.getInputStream()) {
            // readNBytes stops at the end of the stream or at the cap, so the array length alone
            // shows whether the CRL exceeded maxCrlBytes.
            return in.readNBytes(maxCrlBytes + 1);
        }
    }

    /**
     * Read a CRL from an ldap URL (ldap://host:port/dn?attribute) through JNDI.
     */
    private static byte[] readFromLdap(String url) throws NamingException, URISyntaxException {
        URI uri = new URI(url);
        // The decoded path without its leading slash is the DN. The attribute is the query part
        // before any further "?". For example, the query "certificateRevocationList;binary?base"
        // gives "certificateRevocationList;binary". A blank first part keeps the default.
        String dn = uri.getPath() == null ? "" : uri.getPath().replaceFirst("^/", "");
        String attributeName = LDAP_DEFAULT_ATTRIBUTE;
        if (uri.getQuery() != null && !uri.getQuery().split("\\?")[0].isBlank()) {
            attributeName = uri.getQuery().split("\\?")[0];
        }

        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        // Only the scheme and authority form the provider URL; the DN goes to getAttributes
        // instead.
        env.put(Context.PROVIDER_URL, uri.getScheme() + "://" + (uri.getRawAuthority() == null ? "" : uri.getRawAuthority()));
        env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(TIMEOUT_MILLIS));
        env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(TIMEOUT_MILLIS));

        // Closed in finally, even when no value is found or getAttributes throws.
        DirContext context = new InitialDirContext(env);
        try {
            NamingEnumeration<? extends Attribute> attributes = context.getAttributes(dn
                    , new String[] {attributeName}).getAll();
            while (attributes.hasMore()) {
                // get() yields each returned attribute's first value. A value that is not a byte
                // array, such as a string, is skipped, which can end in null.
                Object value = attributes.next().get();
                if (value instanceof byte[]) {
                    return (byte[]) value;
                }
            }
            return null;
        } finally {
            context.close();
        }
    }

    /**
     * The URLs in the full names of the certificate's CRL distribution points.
     */
    private static List<String> getCrlUrls(X509Certificate cert) throws GeneralSecurityException {
        // Only the full-name form is read, so a point named relative to the issuer, or with no
        // name, is skipped. Within a full name only URI entries are kept, in certificate order,
        // which is the order validate tries them.
        List<String> urls = new ArrayList<>();
        // fromExtensions gives null when the extension is absent, which yields an empty list.
        // Building the holder can throw CertificateEncodingException, a GeneralSecurityException.
        CRLDistPoint crlDistPoint = CRLDistPoint.fromExtensions(new JcaX509CertificateHolder(cert).getExtensions());
        if (crlDistPoint == null) {
            return urls;
        }
        for (DistributionPoint distributionPoint : crlDistPoint.getDistributionPoints()) {
            DistributionPointName name = distributionPoint.getDistributionPoint();
            if (name == null || name.getType() != DistributionPointName.FULL_NAME) {
                continue;
            }
            for (GeneralName generalName : GeneralNames.getInstance(name.getName()).getNames()) {
                if (generalName.getTagNo() == GeneralName.uniformResourceIdentifier) {
                    urls.add(DERIA5String.getInstance(generalName.getName()).getString());
                }
            }
        }
        return urls;
    }

    /**
     * Nothing is held by this verifier: each CRL is read anew and not kept.
     */
    @Override
    public void destroy() {
    }
}
