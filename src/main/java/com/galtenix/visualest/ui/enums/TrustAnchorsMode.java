package com.galtenix.visualest.ui.enums;

/**
 * How the trust anchors file of the Settings tab is used.
 */
public enum TrustAnchorsMode {
    /**
     * The label shown to the user; toString() returns it rather than the constant's name.
     */
    NOT_SPECIFIED("Not Specified"), USE_ONLY("Use Only"), ADDITIONAL("Additional");

    private String name;

    TrustAnchorsMode(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
