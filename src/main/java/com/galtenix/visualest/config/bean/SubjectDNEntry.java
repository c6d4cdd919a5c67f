/*
 * Holds one subject DN attribute as a type and a value; toString gives "TYPE=value" using the enum
 * constant name, e.g. a CN entry gives "CN=server1".
 */
package com.galtenix.visualest.config.bean;

import com.galtenix.visualest.config.enums.SubjectDNEntryType;

public class SubjectDNEntry {
    private SubjectDNEntryType type;
    private String value;

    public SubjectDNEntry(SubjectDNEntryType type, String value) {
        this.type = type;
        this.value = value;
    }

    public SubjectDNEntryType getType() { return type; }

    public String getValue() { return value; }

    @Override
    public String toString() {
        return String.format("%s=%s", type.getType(), value);
    }
}
