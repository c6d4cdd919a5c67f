/*
 * Collects the application's log entries in one shared observable list and shows them in the
 * JavaFX logging table, with one Log object per Component so each entry is tagged with its source.
 * The first getInstance call looks up the table, logging tab and filter field, and the first
 * constructor builds the columns, filtering, sorting, copy shortcut and context menu. Every
 * logging method passes its entry to log, which appends it on the JavaFX thread through
 * Platform.runLater and adds a " *" marker to the tab until logViewed(true) removes it. The list
 * can be exported to CSV and replaced from CSV. Calling captureStdErrOut and then
 * restoreStdErrorOut turns console output into one TRACE entry.
 */
package com.galtenix.visualest.log;

import com.galtenix.visualest.VisualEstApplication;
import com.galtenix.visualest.ui.UINodes;
import com.galtenix.visualest.ui.UIUtils;
import com.galtenix.visualest.ui.dialog.LogEntryDialog;
import com.galtenix.visualest.ui.dialog.SupportPackageExportDialog;

import de.jensd.fx.glyphs.GlyphsDude;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;

public class Log {

  /**
   * Holds the single Log for each Component; getInstance fills it on first request.
   */
  private static Map<Component, Log> instancesMap = new HashMap<>();
  private static TableView<LogEntry> tableViewLog = null;
  private static Tab tabLogging = null;
  private static TextField textFieldLogFilter = null;
  /**
   * System streams saved by captureStdErrOut and put back by restoreStdErrorOut; they are per
   * instance, so restore must be called on the same Log that captured.
   */
  private PrintStream consoleStreamOut;
  private PrintStream consoleStreamErr;
  /**
   * Receives everything written to the redirected System.out and System.err; the next capture
   * empties it.
   */
  private static StringBuilder consoleStringBuilder = new StringBuilder();
  // "\\" and "\n" in a message of a CSV file: a backslash and a line break
  private static final Pattern BACKSLASH_ESCAPE = Pattern.compile("\\\\([\\\\n])");
  private Component component;
  private static TableColumn<LogEntry, LocalTime> columnTime;
  private static TableColumn<LogEntry, LogLevel> columnLevel;
  private static TableColumn<LogEntry, Component> columnComponent;
  private static TableColumn<LogEntry, String> columnMessage;
  private static final String CSV_COLUMN_TIME = "Time";
  private static final String CSV_COLUMN_LEVEL = "Level";
  private static final String CSV_COLUMN_COMPONENT = "Component";
  private static final String CSV_COLUMN_MESSAGE = "Message";
  /**
   * The array order fixes the CSV column order for both export and import.
   */
  private final String[] CSV_HEADERS = {CSV_COLUMN_TIME, CSV_COLUMN_LEVEL, CSV_COLUMN_COMPONENT, CSV_COLUMN_MESSAGE};
  /**
   * All entries, unfiltered and in insertion order; the table shows a filtered, sorted view of it,
   * while CSV export and import work on it directly.
   */
  private static ObservableList<LogEntry> masterData = FXCollections.observableArrayList();

  /**
   * Synchronized, so concurrent first calls for a component create only one Log, and the node
   * lookup runs under the same lock.
   */
  public static synchronized Log getInstance(Component component) {
    // The shared UI nodes are looked up only while all three are still unset, normally on the
    // first call; the constructor relies on tableViewLog being set here.
    if (tableViewLog == null && tabLogging == null && textFieldLogFilter == null) {
      tableViewLog = UINodes.getInstance().getTableViewLog("tableViewLog");
      TabPane tabPaneMain = UINodes.getInstance().getTabPane("tabPaneMain");
      tabLogging = UIUtils.getTabByNodeId(tabPaneMain, "tabLogging");
      textFieldLogFilter = UINodes.getInstance().getTextField("textFieldLogFilter");
    }

    // Creates the Log for a component on its first request and returns that same object
    // afterwards.
    if (instancesMap.get(component) == null) {
      instancesMap.put(component, new Log(component));
    }
    return instancesMap.get(component);
  }

  private Log(Component component) {
    this.component = component;

    // The columns are static, so only the first Log created wires up the table; later instances
    // only record their component.
    if (columnTime == null && columnLevel == null && columnComponent == null && columnMessage == null) {
      columnTime = new TableColumn<>("Time");
      columnTime.setPrefWidth(80);
      // Each PropertyValueFactory calls the LogEntry getter matching its property name, e.g.
      // getTime for "time".
      columnTime.setCellValueFactory(new PropertyValueFactory<>("time"));
      columnLevel = new TableColumn<>("Level");
      columnLevel.setPrefWidth(60);
      columnLevel.setCellValueFactory(new PropertyValueFactory<>("level"));
      columnComponent = new TableColumn<>("Component");
      columnComponent.setPrefWidth(80);
      columnComponent.setCellValueFactory(new PropertyValueFactory<>("component"));
      columnMessage = new TableColumn<>("Message");
      columnMessage.setPrefWidth(700);
      columnMessage.setCellValueFactory(new PropertyValueFactory<>("message"));
      tableViewLog.getColumns().addAll(columnTime, columnLevel, columnComponent, columnMessage);

      // SHORTCUT_DOWN is Ctrl on most platforms and Cmd on macOS.
      KeyCodeCombination keyCodeCopy = new KeyCodeCombination(KeyCode.C, KeyCombination.SHORTCUT_DOWN);
      tableViewLog.setOnKeyPressed(event -> {
        if (keyCodeCopy.match(event)) {
          UIUtils.copyTableViewSelectionToClipboard(tableViewLog);
        }
      });

      tableViewLog.setRowFactory(tv -> {
        TableRow<LogEntry> row = new TableRow<>();
        row.setOnMouseClicked(event -> {
          // Only a double click on a row holding an entry opens the detail dialog; clicks on empty
          // filler rows are ignored.
          if (event.getClickCount() == 2 && (!row.isEmpty())) {
            LogEntryDialog.show(row.getItem());
          }
        });
        return row;
      });

      // Starts with a predicate that lets every entry through.
      FilteredList<LogEntry> filteredData = new FilteredList<>(masterData, entry -> true);
      // Each listener replaces the whole predicate and passes only the value that changed;
      // isEntryAllowed fills the other null arguments from the configuration and the current
      // filter text. For example, unticking Debug gives a predicate with debugValue false, while
      // the Info, Warn, Error and Trace flags come from ConfigBean.
      UINodes.getInstance().getCheckBox("checkBoxFilterLogLevelDebug").selectedProperty().addListener((observable, oldValue, newValue) -> filteredData.setPredicate(entry -> LogUtils.isEntryAllowed(entry, null, newValue, null, null, null, null)));
      UINodes.getInstance().getCheckBox("checkBoxFilterLogLevelInfo").selectedProperty().addListener((observable, oldValue, newValue) -> filteredData.setPredicate(entry -> LogUtils.isEntryAllowed(entry, null, null, newValue, null, null, null)));
      UINodes.getInstance().getCheckBox("checkBoxFilterLogLevelWarn").selectedProperty().addListener((observable, oldValue, newValue) -> filteredData.setPredicate(entry -> LogUtils.isEntryAllowed(entry, null, null, null, null, null, newValue)));
      UINodes.getInstance().getCheckBox("checkBoxFilterLogLevelError").selectedProperty().addListener((observable, oldValue, newValue) -> filteredData.setPredicate(entry -> LogUtils.isEntryAllowed(entry, null, null, null, newValue, null, null)));
      UINodes.getInstance().getCheckBox("checkBoxFilterLogLevelTrace").selectedProperty().addListener((observable, oldValue, newValue) -> filteredData.setPredicate(entry -> LogUtils.isEntryAllowed(entry, null, null, null, null, newValue, null)));
      // A text change passes the new text and leaves all level flags to the configuration values.
      textFieldLogFilter.textProperty().addListener((observable, oldValue, newValue) -> filteredData.setPredicate(entry -> LogUtils.isEntryAllowed(entry, newValue, null, null, null, null, null)));

      // The sorted view follows the sort order set by the table's column headers without
      // reordering masterData.
      SortedList<LogEntry> sortedData = new SortedList<>(filteredData);
      sortedData.comparatorProperty().bind(tableViewLog.comparatorProperty());
      tableViewLog.setItems(sortedData);

      // After any change to the displayed rows the table scrolls to the last row, so under the
      // default order the newest entry stays visible; an empty view is not scrolled.
      tableViewLog.getItems().addListener((ListChangeListener<LogEntry>) c -> {
        c.next();
        int size = tableViewLog.getItems().size();
        if (size > 0) {
          tableViewLog.scrollTo(size - 1);
        }
      });

      // The context-menu Copy does the same as the keyboard shortcut.
      MenuItem item = new MenuItem("Copy");
      GlyphsDude.setIcon(item, FontAwesomeIcon.COPY);
      item.setOnAction(new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent event) {
          UIUtils.copyTableViewSelectionToClipboard(tableViewLog);
        }
      });

      ContextMenu menu = new ContextMenu();
      menu.getItems().add(item);
      tableViewLog.setContextMenu(menu);

      TableView.TableViewSelectionModel<LogEntry> selectionModel = tableViewLog.getSelectionModel();
      // Multiple selection lets both copy actions take several rows at once.
      selectionModel.setSelectionMode(SelectionMode.MULTIPLE);

    }

  }

  /**
   * Both replacement streams append to the same builder, which is emptied first. Must be followed
   * by restoreStdErrorOut before it is called again, because a second capture would save the
   * capturing streams as the originals.
   */
  public void captureStdErrOut() {
    PrintStream psOut = new PrintStream(new PrintingOutputStream());
    PrintStream psErr = new PrintStream(new PrintingOutputStream());
    consoleStringBuilder.setLength(0);
    consoleStreamOut = System.out;
    consoleStreamErr = System.err;
    System.setOut(psOut);
    System.setErr(psErr);
  }

  public void restoreStdErrorOut() {
    System.setOut(consoleStreamOut);
    System.setErr(consoleStreamErr);
    // The whole captured text becomes one TRACE entry; the builder keeps it until the next capture
    // clears it.
    log(LogLevel.TRACE, consoleStringBuilder.toString());
  }

  private class PrintingOutputStream extends OutputStream {
    @Override
    public void write(int b) throws IOException {
      // Single bytes go through the array overload, so every write ends in the one synchronized
      // append.
      write(new byte[] {(byte) b}, 0, 1);
    }

    // the print stream writes whole characters in its (default) charset; both streams share the one builder
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      // Locks on the builder because the out and err streams can be written from different threads
      // at the same time.
      synchronized (consoleStringBuilder) {
        consoleStringBuilder.append(new String(b, off, len, Charset.defaultCharset()));
      }
    }
  }

  /**
   * Exports every entry in masterData, regardless of the table filter, as Excel-style CSV with a
   * header row; an IOException becomes a RuntimeException.
   */
  public String getLogEntriesAsCSV() {
    StringWriter writer = new StringWriter();
    try (CSVPrinter printer = new CSVPrinter(writer, CSVFormat.EXCEL.withHeader(CSV_HEADERS))) {
      for (LogEntry le : masterData) {
        // Carriage returns are dropped, then each backslash is doubled before line feeds become a
        // backslash and n, so that inserted escapes are not doubled again. Example: a message a\b,
        // line feed, c is written as a\\b\nc, which setLogEntriesAsCSV turns back into the
        // original.
        printer.printRecord(le.getTime(), le.getLevel(), le.getComponent(), le.getMessage().replace("\r", "").replace("\\", "\\\\").replace("\n", "\\n"));
      }
    } catch (IOException e) {
      throw new RuntimeException("Unable to generate CSV", e);
    }
    return writer.toString();
  }

  /**
   * Replaces all entries with those read from a UTF-8 CSV stream in the format that
   * getLogEntriesAsCSV writes; closing the reader at the end also closes the stream.
   */
  public void setLogEntriesAsCSV(InputStream csvEntries) {
    Reader reader = null;
    CSVParser parser = null;
    ObservableList<LogEntry> newMasterData = FXCollections.observableArrayList();
    try {
      reader = new InputStreamReader(csvEntries, "UTF-8");
      // The headers are given explicitly, so columns are matched by position and the file's own
      // header line is read as an ordinary record.
      parser = new CSVParser(reader, CSVFormat.EXCEL.withHeader(CSV_HEADERS));
      for (CSVRecord record : parser) {
        try {
          // the header row of the file comes back as a record and is skipped
          if (!(record.get(CSV_COLUMN_TIME).equals(CSV_COLUMN_TIME) && record.get(CSV_COLUMN_LEVEL).equals(CSV_COLUMN_LEVEL) && record.get(CSV_COLUMN_COMPONENT).equals(CSV_COLUMN_COMPONENT) && record.get(CSV_COLUMN_MESSAGE).equals(CSV_COLUMN_MESSAGE))) {
            // The time is read as LocalTime text such as 14:03:27.512, as export writes it; level
            // and component names are matched ignoring case.
            LocalTime time = LocalTime.parse(record.get(CSV_COLUMN_TIME));
            LogLevel level = LogLevel.getByName(record.get(CSV_COLUMN_LEVEL));
            Component component = Component.getByName(record.get(CSV_COLUMN_COMPONENT));
            // Undoes the export escaping in one left-to-right pass: backslash n becomes a line
            // feed and a doubled backslash becomes one backslash (the replacement "\\\\" is itself
            // escaped). So the file text a\\nb becomes a, a backslash, then nb, not a line feed.
            String message = BACKSLASH_ESCAPE.matcher(record.get(CSV_COLUMN_MESSAGE)).replaceAll(escape -> escape.group(1).equals("n") ? "\n" : "\\\\");
            newMasterData.add(new LogEntry(time, level, component, message));
          }
        } catch (DateTimeParseException | IllegalStateException | IllegalArgumentException e) {
          // warn queues its entry with Platform.runLater, so when this runs on the JavaFX thread
          // the warning lands in masterData after the replacement below.
          warn(String.format("Unable to parse CSR entry '%s'", record));
        }
      }
      // The existing entries are replaced only after the whole stream has been read, so an
      // exception before this point leaves them untouched.
      masterData.clear();
      masterData.addAll(newMasterData);
    } catch (Exception e) {
      // Other failures, such as unreadable input, are rethrown unchecked; the parser and reader
      // are closed in finally, and errors while closing are ignored.
      throw new RuntimeException("Unable to load CSV", e);
    } finally {
      if (parser != null) {
        try {
          parser.close();
        } catch (IOException e) {
        }
      }
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
        }
      }
    }
  }

  public void warn(String message) {
    log(LogLevel.WARN, message);
  }

  public void debug(String message) {
    log(LogLevel.DEBUG, message);
  }

  public void info(String message) {
    log(LogLevel.INFO, message);
  }

  public void trace(String message) {
    log(LogLevel.TRACE, message);
  }

  public void errorWithAlert(String message) {
    error(null, message, true);
  }

  public void error(String message) {
    error(null, message, false);
  }

  public void error(String header, String details, boolean showAlertDialog) {
    // The logged message is the header followed directly by the details, e.g. "Enrollment failed:
    // " and "timeout" give "Enrollment failed: timeout"; a null or blank header leaves only the
    // details.
    String message = details;
    if (header != null && !header.isBlank()) {
      message = header + message;
    }
    if (showAlertDialog) {
      // The alert is built on the JavaFX thread; it shows the details as content and a non-blank
      // header as header text.
      Platform.runLater(() -> {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(VisualEstApplication.getApplicationName());
        alert.setContentText(details);
        UIUtils.setDialogTheme(alert);
        if (header != null && !header.isBlank()) {
          alert.setHeaderText(header);
        }
        alert.showAndWait();
      });
    }
    // Logged whether or not an alert is shown.
    log(LogLevel.ERROR, message);
  }

  public void errorWithException(String header, Exception e) {
    // Everything, including the log entry, runs later on the JavaFX thread.
    Platform.runLater(() -> {
      Alert alert = new Alert(Alert.AlertType.ERROR, UIUtils.getMessageWithoutClassName(e), ButtonType.CLOSE);
      alert.setTitle(VisualEstApplication.getApplicationName());
      alert.setHeaderText(header);
      alert.setContentText(UIUtils.getMessageWithoutClassName(e));
      UIUtils.setDialogTheme(alert);

      DialogPane dialogPane = alert.getDialogPane();

      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      e.printStackTrace(pw);
      String exceptionText = sw.toString();

      // The entry holds the header, the exception message and the full stack trace.
      log(LogLevel.ERROR, String.format("%s %s\n%s", header, e.getMessage(), exceptionText));

      Label label = new Label("Stack trace:");

      TextArea textArea = new TextArea(exceptionText);
      textArea.setEditable(false);
      textArea.setWrapText(true);

      textArea.setMaxWidth(Double.MAX_VALUE);
      textArea.setMaxHeight(Double.MAX_VALUE);
      GridPane.setVgrow(textArea, Priority.ALWAYS);
      GridPane.setHgrow(textArea, Priority.ALWAYS);

      GridPane expContent = new GridPane();
      expContent.setMaxWidth(Double.MAX_VALUE);
      expContent.add(label, 0, 0);
      expContent.add(textArea, 0, 1);

      ButtonType buttonTypeSupportPack = new ButtonType("Support Package...", ButtonBar.ButtonData.OTHER);
      ButtonType buttonTypeCopyClip = new ButtonType("Copy to Clipboard", ButtonBar.ButtonData.OTHER);
      // The buttons must be added to the pane before lookupButton can return them.
      dialogPane.getButtonTypes().addAll(buttonTypeCopyClip, buttonTypeSupportPack);
      Button buttonSupportPack = (Button) dialogPane.lookupButton(buttonTypeSupportPack);
      Button buttonCopyClip = (Button) dialogPane.lookupButton(buttonTypeCopyClip);
      Button buttonClose = (Button) dialogPane.lookupButton(ButtonType.CLOSE);
      // Close is the default button and takes focus, so Enter dismisses the dialog.
      buttonClose.setDefaultButton(true);
      buttonClose.requestFocus();

      buttonSupportPack.setOnAction(event -> {
        SupportPackageExportDialog.show();
      });

      // An event filter that consumes the action keeps the dialog open after copying, since dialog
      // buttons otherwise close it.
      buttonCopyClip.addEventFilter(ActionEvent.ACTION, event -> {
        UIUtils.putToClipboard(String.format("Error: %s\nDescription: %s\nStacktrace: %s", header, e.getMessage(), exceptionText));
        // A background thread shows "Copied" for two seconds and then restores the label, sleeping
        // off the JavaFX thread so the UI stays responsive; both text changes go through runLater,
        // and an interruption only shortens the wait.
        Thread labelThread = new Thread() {
          public void run() {
            Platform.runLater(() -> {
              try {
                buttonCopyClip.setText("Copied");
              } catch (Exception e) {
              }
            });
            try {
              Thread.sleep(2000);
            } catch (InterruptedException e1) {
            }
            Platform.runLater(() -> {
              try {
                buttonCopyClip.setText("Copy to Clipboard");
              } catch (Exception e) {
              }
            });
          }
        };
        labelThread.start();
        event.consume();
      });

      // The stack-trace area appears only when the user expands the dialog's details.
      dialogPane.setExpandableContent(expContent);
      alert.show();
    });
  }

  /**
   * True removes the " *" marker from the tab title. False appends it once: "Logging" becomes
   * "Logging *" and stays that way on later calls because of the contains check.
   */
  public void logViewed(boolean viewed) {
    if (viewed) {
      tabLogging.setText(tabLogging.getText().replace(" *", ""));
    } else {
      if (!tabLogging.getText().contains("*")) {
        tabLogging.setText(tabLogging.getText() + " *");
      }
    }
  }

  public void clearLog() {
    // Cleared on the JavaFX thread, as log adds entries there, then the tab marker is removed.
    Platform.runLater(new Runnable() {
      @Override
      public void run() {
        masterData.clear();
        logViewed(true);
      }
    });
  }

  /**
   * Additions go through runLater because masterData backs the table. The LogEntry, and with it
   * its time, is created when the runnable runs, and each new entry marks the tab as unviewed.
   */
  private void log(LogLevel level, String message) {
    Platform.runLater(() -> {
      masterData.add(new LogEntry(level, component, message));
      logViewed(false);
    });
  }

}
