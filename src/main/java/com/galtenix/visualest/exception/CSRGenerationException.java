/*
 * Unchecked exception built from either a message or a cause; no throws clause is needed.
 */
package com.galtenix.visualest.exception;

public class CSRGenerationException extends RuntimeException {
    public CSRGenerationException(String message) {
        super(message);
    }

    public CSRGenerationException(Throwable cause) {
        super(cause);
    }
}
