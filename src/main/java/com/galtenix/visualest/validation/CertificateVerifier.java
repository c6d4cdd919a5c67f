package com.galtenix.visualest.validation;

import com.galtenix.visualest.validation.model.ValidationStatus;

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

}
