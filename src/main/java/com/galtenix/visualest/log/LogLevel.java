/*
 * Lists the log levels, each with a display name equal to its constant name.
 */
package com.galtenix.visualest.log;

public enum LogLevel {
  INFO("INFO"), DEBUG("DEBUG"), TRACE("TRACE"), WARN("WARN"), ERROR("ERROR");

  private String name;

  public String getName() { return name; }

  LogLevel(String name) {
    this.name = name;
  }

  /**
   * Matches names ignoring case; an unknown name throws IllegalArgumentException, which CSV import
   * catches.
   */
  public static LogLevel getByName(String name) {
    for (LogLevel entry : LogLevel.values()) {
      if (entry.getName().equalsIgnoreCase(name)) {
        return entry;
      }
    }
    throw new IllegalArgumentException(String.format("LogLevel has not entry with name '%s'", name));
  }

  @Override
  public String toString() {
    return name;
  }
}
