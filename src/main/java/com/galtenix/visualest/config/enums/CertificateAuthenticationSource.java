package com.galtenix.visualest.config.enums;

/**
 * Source of the certificate the EST client uses to authenticate to the server.
 */
public enum CertificateAuthenticationSource {
    /**
     * Renaming a constant changes its name() and what valueOf() accepts.
     */
    LOAD_FROM_STORE, LOAD_FROM_ENROLLED_CERT
}
