package com.galtenix.visualest.log;

import static com.galtenix.visualest.WindowTestSupport.runOnFx;
import static com.galtenix.visualest.WindowTestSupport.waitForFx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galtenix.visualest.WindowTestSupport;
import com.galtenix.visualest.ui.UINodes;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The log table: CSV export and import, and its filters.
 */
public class LogTest {

    private static Log log;

    @BeforeAll
    static void showAllLevels() throws Exception {
        WindowTestSupport.start();
        runOnFx(() -> {
            log = Log.getInstance(Component.HTTP);
            UINodes uiNodes = UINodes.getInstance();
            uiNodes.getTextField("textFieldLogFilter").setText("");
            for (String level : List.of("Debug", "Info", "Warn", "Error", "Trace"))
                uiNodes.getCheckBox("checkBoxFilterLogLevel" + level).setSelected(true);
        });
    }

    private static List<String> rows() throws Exception {
        waitForFx();
        return WindowTestSupport.onFx(() -> UINodes.getInstance().getTableViewLog("tableViewLog").getItems().stream()
                .map(entry -> entry.getLevel() + " " + entry.getComponent() + " " + entry.getMessage()).toList());
    }

    @Test
    void csvExportAndImportGiveTheSameEntries() throws Exception {
        log.clearLog();
        log.info("first, with \"quotes\"");
        log.warn("second\nline");
        List<String> before = rows();
        String csv = log.getLogEntriesAsCSV();

        log.clearLog();
        assertEquals(List.of(), rows());
        runOnFx(() -> log.setLogEntriesAsCSV(new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8))));
        assertEquals(List.of("INFO HTTP Client first, with \"quotes\"", "WARN HTTP Client second\nline"), rows());
        assertEquals(before, rows());
        assertEquals(csv, log.getLogEntriesAsCSV());
    }

    @Test
    void levelAndTextFiltersHideAndShowRows() throws Exception {
        log.clearLog();
        log.info("alpha");
        log.warn("beta");
        log.error("gamma");
        assertEquals(List.of("INFO HTTP Client alpha", "WARN HTTP Client beta", "ERROR HTTP Client gamma"), rows());

        runOnFx(() -> UINodes.getInstance().getCheckBox("checkBoxFilterLogLevelWarn").setSelected(false));
        assertEquals(List.of("INFO HTTP Client alpha", "ERROR HTTP Client gamma"), rows());

        runOnFx(() -> UINodes.getInstance().getTextField("textFieldLogFilter").setText("GAM"));
        assertEquals(List.of("ERROR HTTP Client gamma"), rows());

        runOnFx(() -> {
            UINodes.getInstance().getTextField("textFieldLogFilter").setText("");
            UINodes.getInstance().getCheckBox("checkBoxFilterLogLevelWarn").setSelected(true);
        });
        assertEquals(3, rows().size());
    }
}
