/*
 * Decides whether a log entry passes the logging table's filters: its level first, then a
 * case-insensitive text match.
 */
package com.galtenix.visualest.log;

import com.galtenix.visualest.config.Configurator;
import com.galtenix.visualest.config.bean.ConfigBean;
import com.galtenix.visualest.ui.UINodes;

public class LogUtils {

  /**
   * A non-null Boolean overrides its level's ConfigBean flag, and a null textFilter falls back to
   * the filter field's text. Example: an INFO entry with infoValue null and the Info flag false is
   * rejected before any text check.
   */
  public static boolean isEntryAllowed(LogEntry entry, String textFilter, Boolean debugValue, Boolean infoValue, Boolean errorValue, Boolean traceValue, Boolean warnValue) {
    ConfigBean config = Configurator.getInstance().getConfig();

    boolean levelAllowed = false;
    // getLevel returns a name equal to the constant name, so valueOf maps it back.
    switch (LogLevel.valueOf(entry.getLevel())) {
      case DEBUG:
        if (debugValue == null) {
          levelAllowed = config.getLogFilterLevelDebug();
        } else {
          levelAllowed = debugValue;
        }
        break;
      case INFO:
        if (infoValue == null) {
          levelAllowed = config.getLogFilterLevelInfo();
        } else {
          levelAllowed = infoValue;
        }
        break;
      case ERROR:
        if (errorValue == null) {
          levelAllowed = config.getLogFilterLevelError();
        } else {
          levelAllowed = errorValue;
        }
        break;
      case TRACE:
        if (traceValue == null) {
          levelAllowed = config.getLogFilterLevelTrace();
        } else {
          levelAllowed = traceValue;
        }
        break;
      case WARN:
        if (warnValue == null) {
          levelAllowed = config.getLogFilterLevelWarn();
        } else {
          levelAllowed = warnValue;
        }
        break;
    }

    if (!levelAllowed) {
      return false;
    }

    if (textFilter == null) {
      textFilter = UINodes.getInstance().getTextFieldValue("textFieldLogFilter");
    }
    // A non-blank filter keeps the entry if its component name, message or time string contains
    // the text, e.g. "14:03" matches 14:03:27.
    if (textFilter != null && !textFilter.isBlank()) {
      String lowerCaseFilter = textFilter.toLowerCase();
      if (entry.getComponent().toLowerCase().contains(lowerCaseFilter)) {
        return true;
      } else if (entry.getMessage().toLowerCase().contains(lowerCaseFilter)) {
        return true;
      } else if (entry.getTime().toString().toLowerCase().contains(lowerCaseFilter)) {
        return true;
      } else {
        return false;
      }
    }
    return true;
  }
}
