/*
 * Names the application parts a log entry can come from, each with the display name shown in the
 * table and in CSV files.
 */
package com.galtenix.visualest.log;

public enum Component {
  VisualEST("Visual EST"), HTTP("HTTP Client"), TLS("TLS Client"), CRYPTO("Crypto"), CONFIG("Config");

  private String name;

  public String getName() { return name; }

  Component(String name) {
    this.name = name;
  }

  /**
   * Matches display names ignoring case, e.g. "tls client" gives TLS; an unknown name throws
   * IllegalArgumentException.
   */
  public static Component getByName(String name) {
    for (Component entry : Component.values()) {
      if (entry.getName().equalsIgnoreCase(name)) {
        return entry;
      }
    }
    throw new IllegalArgumentException(String.format("Component has not entry with name '%s'", name));
  }

  @Override
  public String toString() {
    return name;
  }
}
