/*
 * Checks only the certificate's validity window against validationDate. It ignores the other
 * certificates and puts the bound that applies into each status message.
 */
package com.galtenix.visualest.validation;

import com.galtenix.visualest.validation.model.ValidationStatus;
import com.galtenix.visualest.validation.model.ValidationStatus.Validity;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

/**
 * Verifies the validity period of a certificate at the validation date.
 */
public class GenericCertificateVerifier implements CertificateVerifier {

    @Override
    public ValidationStatus validate(X509Certificate cert, List<X509Certificate> certs, Date validationDate) {
        try {
            // checkValidity throws CertificateExpiredException when the date is past notAfter and
            // CertificateNotYetValidException when it is before notBefore. Both map to INVALID.
            cert.checkValidity(validationDate);
            return new ValidationStatus(Validity.VALID, "Certificate is valid until " + cert.getNotAfter());
        } catch (CertificateExpiredException e) {
            return new ValidationStatus(Validity.INVALID, "Certificate expired on " + cert.getNotAfter());
        } catch (CertificateNotYetValidException e) {
            return new ValidationStatus(Validity.INVALID
                    , "Certificate is not yet valid (valid from " + cert.getNotBefore() + ")");
        }
    }

    /**
     * Nothing is held by this verifier.
     */
    @Override
    public void destroy() {
    }
}
