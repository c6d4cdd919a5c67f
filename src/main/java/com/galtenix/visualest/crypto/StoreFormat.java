/*
 * Lists ten store format constants; the enum has no fields or methods.
 */
package com.galtenix.visualest.crypto;

public enum StoreFormat {
    JKS, PEM_OPENSSL, PEM_PKCS8, PKCS12, DER, BCFKS, BKS, BKS_V1, JCEKS, UBER
}
