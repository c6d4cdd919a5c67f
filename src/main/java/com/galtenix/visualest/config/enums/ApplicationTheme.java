/*
 * Lists the three application theme choices: automatic, light and dark.
 */
package com.galtenix.visualest.config.enums;

public enum ApplicationTheme {
    AUTO, LIGHT, DARK
}
