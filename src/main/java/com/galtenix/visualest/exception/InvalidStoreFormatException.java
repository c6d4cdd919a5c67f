/*
 * Unchecked exception built from either a message or a wrapped cause, so callers need not declare
 * it.
 */
package com.galtenix.visualest.exception;

public class InvalidStoreFormatException extends RuntimeException {
    public InvalidStoreFormatException(String message) {
        super(message);
    }

    public InvalidStoreFormatException(Throwable cause) {
        super(cause);
    }
}
