package com.galtenix.visualest.config.enums;

import org.bouncycastle.asn1.x509.GeneralName;

/**
 * The kinds of Subject Alternative Names, with the GeneralName tag of each.
 */
public enum SanType {
    /**
     * The second argument is the GeneralName tag, e.g. 2 for dNSName and 7 for iPAddress.
     */
    DNS("DNS", GeneralName.dNSName),
    IP("IP", GeneralName.iPAddress),
    EMAIL("EMAIL", GeneralName.rfc822Name),
    URI("URI", GeneralName.uniformResourceIdentifier),
    RID("RID", GeneralName.registeredID);

    /**
     * The label shown and printed by SanEntry.toString, which may differ from the constant name.
     */
    private String name;
    private int code;

    SanType(String name, int code) {
        this.name = name;
        this.code = code;
    }

    public String getName() { return name; }

    public int getCode() { return code; }
}
