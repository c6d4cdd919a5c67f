package com.galtenix.visualest.validation;

import com.galtenix.visualest.validation.model.ValidationStatus;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

/**
 * Interface used for certificate verification
 *
 */
public interface CertificateVerifier {
	
    /**
     * Validate a certificate
     * <p>
     * @param cert          certificate to validate 
     * @param certs         list of certificates to use in validation
     * @param validationDate    Date of validation
     */
    public ValidationStatus validate(X509Certificate cert, List<X509Certificate> certs, Date validationDate);

    /**
     * Release any resources
     */
    public void destroy();

    /**
     * The certificate among certs whose subject is the certificate's issuer and whose key verifies it.
     */
    public static X509Certificate findIssuer(X509Certificate cert, List<X509Certificate> certs) {
        // First match wins; an empty list or no verifying candidate yields null. A self-signed
        // certificate in certs is returned as its own issuer.
        for (X509Certificate candidate : certs) {
            if (candidate.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                try {
                    // Any GeneralSecurityException from the signature check skips this candidate
                    // instead of ending the search.
                    cert.verify(candidate.getPublicKey());
                    return candidate;
                } catch (GeneralSecurityException e) {
                    /* Same name, other key: not the issuer. */
                }
            }
        }
        return null;
    }

}
