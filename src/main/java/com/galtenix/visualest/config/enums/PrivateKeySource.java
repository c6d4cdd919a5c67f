package com.galtenix.visualest.config.enums;

/**
 * Source of the private key for the certificate request.
 */
public enum PrivateKeySource {
    /**
     * Renaming a constant changes its name() and what valueOf() accepts.
     */
    GENERATE_NEW, LOAD_FROM_STORE_FILE, USE_AUTH_CERT_KEY
}
