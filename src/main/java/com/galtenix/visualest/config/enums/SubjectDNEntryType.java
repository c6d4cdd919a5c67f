package com.galtenix.visualest.config.enums;

import java.util.Arrays;
import java.util.LinkedHashSet;

/**
 * The relative distinguished name types of a Subject DN.
 */
public enum SubjectDNEntryType {
    /**
     * The declaration order is the display order of getOrdered; reordering the constants changes
     * it.
     */
    CN, O, OU, L, ST, C, E, DC, STREET, SERIALNUMBER, UID;

    /**
     * The constant name is the attribute name, so renaming one changes what SubjectDNEntry prints.
     */
    public String getType() { return name(); }

    /**
     * @return a new set of all types in display order, CN first.
     */
    public static LinkedHashSet<SubjectDNEntryType> getOrdered() {
        return new LinkedHashSet<>(Arrays.asList(values()));
    }
}
