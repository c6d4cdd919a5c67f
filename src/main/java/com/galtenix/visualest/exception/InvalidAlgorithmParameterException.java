/*
 * Unchecked exception holding either a message or a wrapped cause; it is unrelated to the
 * java.security exception of the same simple name.
 */
package com.galtenix.visualest.exception;

public class InvalidAlgorithmParameterException extends RuntimeException {
    public InvalidAlgorithmParameterException(String message) {
        super(message);
    }

    public InvalidAlgorithmParameterException(Throwable cause) {
        super(cause);
    }
}
