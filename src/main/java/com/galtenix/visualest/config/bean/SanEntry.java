/*
 * Holds one subject alternative name as a type and a value; toString gives "name=value" using the
 * type's display name, e.g. "DNS=host1".
 */
package com.galtenix.visualest.config.bean;

import com.galtenix.visualest.config.enums.SanType;

public class SanEntry {
    private SanType type;
    private String value;

    public SanEntry(SanType type, String value) {
        this.type = type;
        this.value = value;
    }

    public SanType getType() { return type; }

    public String getValue() { return value; }

    @Override
    public String toString() {
        return String.format("%s=%s", type.getName(), value);
    }
}
