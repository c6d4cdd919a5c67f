/*
 * Unchecked exception built from a message or a cause; PEMUtils throws it when PEM text cannot be
 * read.
 */
package com.galtenix.visualest.exception;

public class InvalidStoreException extends RuntimeException {
    public InvalidStoreException(String message) {
        super(message);
    }

    public InvalidStoreException(Throwable cause) {
        super(cause);
    }
}
