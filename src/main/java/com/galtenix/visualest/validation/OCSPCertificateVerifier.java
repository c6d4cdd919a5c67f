/*
 * Checks revocation over OCSP. validate reads the responder URLs from the Authority Information
 * Access extension, finds the issuer and builds one DER request for the issuer and serial number.
 * It sends that request to each responder through query until one gives a result other than
 * UNKNOWN. query posts the request over HTTP, checks the HTTP and OCSP status, lets
 * isSignedByIssuer accept the signer, then reads the single response matching the request's
 * CertificateID. Failures become a ValidationStatus rather than an exception.
 */
package com.galtenix.visualest.validation;

import com.galtenix.visualest.validation.model.ValidationStatus;
import com.galtenix.visualest.validation.model.ValidationStatus.Validity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.cert.CRLReason;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.CertException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Asks the OCSP responder named in the certificate's Authority Information Access extension for the
 * certificate's status. The issuer of the certificate must be among the given certificates.
 * <p>
 * A responder that cannot be reached or answers with an error, or a good status whose next update is before the
 * validation date, gives UNKNOWN with the reason; a response whose signature is not made by the issuer (or by an
 * OCSP signing certificate of the issuer) gives INVALID.
 */
public class OCSPCertificateVerifier implements CertificateVerifier {

    /**
     * Used for both connecting and reading, so one slow responder may take about 20 seconds before
     * the next is asked.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * Indexed by the OCSP response status code. Code 4 is unused in the OCSP standard, and its
     * placeholder keeps 5 and 6 in place. For example, code 6 reads "unauthorized", while a code
     * of 9 is shown as "9".
     */
    private static final String[] RESPONSE_STATUS_NAMES = {"successful", "malformed request", "internal error"
            , "try later", "unknown", "signature required", "unauthorized"};

    @Override
    public ValidationStatus validate(X509Certificate cert, List<X509Certificate> certs, Date validationDate) {
        try {
            // Building the holder or reading the extension can throw. That falls to the catch at
            // the end as UNKNOWN.
            List<String> urls = getOcspUrls(new JcaX509CertificateHolder(cert));
            if (urls.isEmpty()) {
                return new ValidationStatus(Validity.UNKNOWN, "No OCSP responder in the certificate");
            }

            X509Certificate issuer = CertificateVerifier.findIssuer(cert, certs);
            if (issuer == null) {
                return new ValidationStatus(Validity.UNKNOWN, "Issuer certificate not found among the trust anchors");
            }

            // The CertificateID holds SHA-1 hashes of the issuer's name and public key plus the
            // serial number. The same object is later compared with each single response's ID,
            // hash algorithm included, so only an answer about this exact request matches.
            CertificateID certId = new CertificateID(new JcaDigestCalculatorProviderBuilder().build()
                    .get(CertificateID.HASH_SHA1), new JcaX509CertificateHolder(issuer), cert.getSerialNumber());
            // Built once, unsigned, and sent unchanged to every responder.
            byte[] request = new OCSPReqBuilder().addRequest(certId).build().getEncoded();

            // urls is not empty here, so at least one query sets status. When every responder
            // gives UNKNOWN, the last responder's reason is returned.
            ValidationStatus status = null;
            for (String url : urls) {
                status = query(url, request, certId, issuer, validationDate);
                // Any other outcome, including INVALID for an unaccepted signer, ends the search.
                // Only UNKNOWN lets the next responder be asked.
                if (status.getValidity() != Validity.UNKNOWN) {
                    break;
                }
            }
            return status;
        } catch (GeneralSecurityException | OperatorCreationException | OCSPException | IOException e) {
            return new ValidationStatus(Validity.UNKNOWN, "OCSP check failed: " + e.getMessage());
        }
    }

    /**
     * Send the request to one responder and read its answer.
     */
    private static ValidationStatus query(String url, byte[] request, CertificateID certId, X509Certificate issuer
            , Date validationDate) {
        // Set only when the HTTP exchange succeeds. Every earlier return gives UNKNOWN.
        OCSPResp response;
        try {
            URLConnection urlConnection = new URL(url).openConnection();
            // A file or other non-HTTP URL opens a connection of another type and is reported
            // UNKNOWN without being read.
            if (!(urlConnection instanceof HttpURLConnection)) {
                return new ValidationStatus(Validity.UNKNOWN, "OCSP responder is not an HTTP URL: " + url);
            }
            HttpURLConnection connection = (HttpURLConnection) urlConnection;
            try {
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // setDoOutput must come before getOutputStream. The POST body is the raw DER
                // request, labelled with the OCSP media types.
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/ocsp-request");
                connection.setRequestProperty("Accept", "application/ocsp-response");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request);
                }
                // Any status other than 200 counts as no usable answer from this responder.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return new ValidationStatus(Validity.UNKNOWN, String.format("OCSP responder %s answered HTTP %d"
                            , url, connection.getResponseCode()));
                }
                try (InputStream in = connection.getInputStream()) {
                    // A body that does not parse makes the OCSPResp constructor throw IOException,
                    // which the catch below reports as UNKNOWN.
                    response = new OCSPResp(in.readAllBytes());
                }
            } finally {
                // Runs on every path once the connection exists, including the early return on a
                // non-200 status.
                connection.disconnect();
            }
        } catch (IOException e) {
            return new ValidationStatus(Validity.UNKNOWN, String.format("OCSP responder %s not usable: %s"
                    , url, e.getMessage()));
        }

        try {
            int code = response.getStatus();
            if (code != OCSPResp.SUCCESSFUL) {
                String name = code >= 0 && code < RESPONSE_STATUS_NAMES.length ? RESPONSE_STATUS_NAMES[code]
                        : String.valueOf(code);
                return new ValidationStatus(Validity.UNKNOWN, "OCSP responder returned an error: " + name);
            }
            Object responseObject = response.getResponseObject();
            // Only the basic response type is understood. Other response kinds yield other objects
            // and end as UNKNOWN.
            if (!(responseObject instanceof BasicOCSPResp)) {
                return new ValidationStatus(Validity.UNKNOWN, "OCSP response is not a basic OCSP response");
            }
            BasicOCSPResp basicResponse = (BasicOCSPResp) responseObject;

            // Checked before any status is read, so a response from an unaccepted signer never
            // reports GOOD or REVOKED.
            if (!isSignedByIssuer(basicResponse, issuer, validationDate)) {
                return new ValidationStatus(Validity.INVALID, "OCSP response not signed by the certificate's issuer");
            }

            for (SingleResp singleResponse : basicResponse.getResponses()) {
                // Entries for other certificates in the same response are skipped. The first
                // matching entry decides.
                if (!singleResponse.getCertID().equals(certId)) {
                    continue;
                }
                CertificateStatus certStatus = singleResponse.getCertStatus();
                if (certStatus == CertificateStatus.GOOD) {
                    // A GOOD entry whose next update is before validationDate is stale. An entry
                    // without a next update is taken as current.
                    if (singleResponse.getNextUpdate() != null && singleResponse.getNextUpdate().before(validationDate)) {
                        return new ValidationStatus(Validity.UNKNOWN, "OCSP response outdated since "
                                + singleResponse.getNextUpdate());
                    }
                    return new ValidationStatus(Validity.VALID, "OCSP responder reports the certificate as good");
                }
                if (certStatus instanceof RevokedStatus) {
                    RevokedStatus revoked = (RevokedStatus) certStatus;
                    // The reason code indexes java.security.cert.CRLReason, whose constants follow
                    // the CRL reason codes in order (for example, 1 is KEY_COMPROMISE). A missing
                    // code, or one past the last constant, gives null.
                    CRLReason reason = revoked.hasRevocationReason()
                            && revoked.getRevocationReason() < CRLReason.values().length
                            ? CRLReason.values()[revoked.getRevocationReason()] : null;
                    return ValidationStatus.revoked(revoked.getRevocationTime(), reason);
                }
                // Any status other than good or revoked is the OCSP unknown status: the responder
                // has no record of the certificate.
                return new ValidationStatus(Validity.UNKNOWN, "OCSP responder does not know the certificate");
            }
            // Reached when no entry in the response carries this request's CertificateID.
            return new ValidationStatus(Validity.UNKNOWN, "OCSP response has no status for the certificate");
        } catch (OCSPException | OperatorCreationException | GeneralSecurityException e) {
            return new ValidationStatus(Validity.UNKNOWN, "OCSP response not readable: " + e.getMessage());
        }
    }

    /**
     * Whether the response is signed by the issuer itself, or by a certificate in the response that the issuer
     * signed for OCSP signing and that is valid at the validation date.
     */
    private static boolean isSignedByIssuer(BasicOCSPResp basicResponse, X509Certificate issuer, Date validationDate)
            throws OCSPException, OperatorCreationException, GeneralSecurityException {
        // The same issuer verifier checks both the response itself and each candidate responder
        // certificate.
        ContentVerifierProvider issuerVerifier = new JcaContentVerifierProviderBuilder().build(issuer.getPublicKey());
        if (basicResponse.isSignatureValid(issuerVerifier)) {
            return true;
        }
        for (X509CertificateHolder responderCert : basicResponse.getCerts()) {
            // fromExtensions gives null when the certificate has no extended key usage, so such a
            // certificate is never accepted.
            ExtendedKeyUsage eku = ExtendedKeyUsage.fromExtensions(responderCert.getExtensions());
            try {
                // Through short-circuit evaluation, the response signature is verified with a
                // candidate's key only after the cheaper usage, date and issuer-signature tests
                // pass.
                if (eku != null && eku.hasKeyPurposeId(KeyPurposeId.id_kp_OCSPSigning)
                        && responderCert.isValidOn(validationDate)
                        && responderCert.isSignatureValid(issuerVerifier)
                        && basicResponse.isSignatureValid(new JcaContentVerifierProviderBuilder().build(responderCert))) {
                    return true;
                }
            } catch (CertException e) {
                /* The responder certificate's signature could not be checked: not a usable responder. */
            }
        }
        // Also reached when the response carries no certificates at all.
        return false;
    }

    /**
     * The OCSP responder URLs of the certificate's Authority Information Access extension.
     */
    private static List<String> getOcspUrls(X509CertificateHolder certHolder) {
        // Only descriptions with the OCSP access method and a URI location are kept, in extension
        // order, which is the order validate asks the responders. CA-issuer entries and other name
        // forms are skipped.
        List<String> urls = new ArrayList<>();
        AuthorityInformationAccess aia = AuthorityInformationAccess.fromExtensions(certHolder.getExtensions());
        if (aia == null) {
            return urls;
        }
        for (AccessDescription description : aia.getAccessDescriptions()) {
            GeneralName location = description.getAccessLocation();
            if (AccessDescription.id_ad_ocsp.equals(description.getAccessMethod())
                    && location.getTagNo() == GeneralName.uniformResourceIdentifier) {
                urls.add(DERIA5String.getInstance(location.getName()).getString());
            }
        }
        return urls;
    }

    /**
     * Nothing is held by this verifier: each request uses its own connection.
     */
    @Override
    public void destroy() {
    }
}
