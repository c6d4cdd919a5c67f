/*
 * Unchecked exception that PEMUtils and SupportPackUtils throw when a password is wrong or
 * missing.
 */
package com.galtenix.visualest.exception;

public class InvalidStorePasswordException extends RuntimeException {
    public InvalidStorePasswordException(String message) {
        super(message);
    }

    public InvalidStorePasswordException(Throwable cause) {
        super(cause);
    }
}
