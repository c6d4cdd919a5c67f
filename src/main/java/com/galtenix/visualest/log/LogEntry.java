/*
 * Holds one log row (time, level, source component and message) with getters the table columns
 * call by property name; getLevel and getComponent return display names as strings.
 */
package com.galtenix.visualest.log;

import java.time.LocalTime;

public class LogEntry {

  private LocalTime time;
  private LogLevel level;
  private Component component;
  private String message;

  public LogEntry(LocalTime time, LogLevel level, Component component, String message) {
    this.level = level;
    this.component = component;
    this.message = message;
    this.time = time;
  }

  /**
   * Stamps the entry with the current local time.
   */
  public LogEntry(LogLevel level, Component component, String message) {
    this(LocalTime.now(), level, component, message);
  }

  public LocalTime getTime() { return time; }

  public String getLevel() {
    return level.getName();
  }

  public String getComponent() {
    return component.getName();
  }

  public String getMessage() {
    return message;
  }

  @Override public String toString() {
    return String.format("%s\t%s\t%s\t%s", time, level, component, message);
  }
}
