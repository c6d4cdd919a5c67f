/*
 * Unchecked exception carrying a message or a wrapped cause, so callers need not declare it.
 */
package com.galtenix.visualest.exception;

public class CertificateOperationException extends RuntimeException {
    public CertificateOperationException(String message) {
        super(message);
    }

    public CertificateOperationException(Throwable cause) {
        super(cause);
    }
}
