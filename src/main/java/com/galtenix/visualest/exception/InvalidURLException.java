/*
 * Unchecked exception carrying a message or a wrapped cause; methods need not declare it.
 */
package com.galtenix.visualest.exception;

public class InvalidURLException extends RuntimeException {
    public InvalidURLException(String message) {
        super(message);
    }

    public InvalidURLException(Throwable cause) {
        super(cause);
    }
}
