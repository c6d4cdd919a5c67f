package com.galtenix.visualest.validation.model;

import java.security.cert.CRLReason;
import java.util.Date;

/**
 * Result of a certificate verification: the validity and a short sentence for the user.
 */
public class ValidationStatus {

    /**
     * Outcome of a verification. UNKNOWN means the verifier could not tell.
     */
    public enum Validity { VALID, INVALID, REVOKED, UNKNOWN }

    /**
     * Both fields are final, so a status never changes after it is built.
     */
    private final Validity validity;
    private final String validityDetails;

    public ValidationStatus(Validity validity, String validityDetails) {
        this.validity = validity;
        this.validityDetails = validityDetails;
    }

    /**
     * Status of a revoked certificate.
     * <p>
     * @param revocationDate    date of the revocation
     * @param reason            reason of the revocation, null when not given
     */
    public static ValidationStatus revoked(Date revocationDate, CRLReason reason) {
        // The date is printed with Date.toString, in the JVM's default time zone.
        String details = "Certificate revoked on " + revocationDate;
        if (reason != null) {
            // For example, KEY_COMPROMISE is shown as "key compromise".
            details += " (" + reason.name().toLowerCase().replace('_', ' ') + ")";
        }
        return new ValidationStatus(Validity.REVOKED, details);
    }

    public Validity getValidity() {
        return validity;
    }

    public String getValidityDetails() {
        return validityDetails;
    }
}
