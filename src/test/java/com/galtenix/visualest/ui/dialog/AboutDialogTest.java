/*
 * Opens Help -> About in the running window, fires each hyperlink of the About dialog in turn,
 * reads the text area of the licence dialog each one opens, and compares those texts with the
 * texts of the license-*.txt resource files read straight from the source tree. Both sides are
 * sets, so the order of links and files does not matter, and two identical licence texts count
 * once.
 */
package com.galtenix.visualest.ui.dialog;

import static com.galtenix.visualest.WindowTestSupport.node;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galtenix.visualest.VisualEstApplication;
import com.galtenix.visualest.WindowTestSupport;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TextArea;

import org.junit.jupiter.api.Test;

/**
 * Help -> About and the licence of each third-party project.
 */
public class AboutDialogTest {

    private static DialogPane dialogPane(String title) {
        return (DialogPane) WindowTestSupport.showingStage(title).getScene().getRoot();
    }

    @Test
    void eachLicenceLinkShowsTheTextOfItsResourceFile() throws Exception {
        WindowTestSupport.start();
        Set<String> licenceFiles = new HashSet<>();
        // The path is relative, so the test only finds the files when run with the project folder
        // as working directory.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(Path.of("src/main/resources/com/galtenix/visualest/resources"), "license-*.txt")) {
            for (Path file : files) {
                licenceFiles.add(Files.readString(file));
            }
        }

        Set<String> shown = WindowTestSupport.onFx(() -> {
            MenuBar menuBar = node("menuBarMain");
            // Menu index 1 is taken to be the Help menu; reordering the menus breaks this lookup.
            WindowTestSupport.menuItem(menuBar.getMenus().get(1).getItems(), "About").fire();
            DialogPane about = dialogPane("About " + VisualEstApplication.getApplicationName());
            Set<String> texts = new HashSet<>();
            for (Node link : about.lookupAll(".hyperlink")) {
                ((Hyperlink) link).fire();
                // Each licence dialog is found by a window title equal to the text of its link.
                DialogPane licence = dialogPane(((Hyperlink) link).getText());
                texts.add(((TextArea) licence.getContent()).getText());
                ((Button) licence.lookupButton(ButtonType.CLOSE)).fire();
            }
            ((Button) about.lookupButton(ButtonType.CLOSE)).fire();
            // Everything in this block runs on the FX thread, and only the collected texts are
            // handed back to the test thread.
            return texts;
        });
        assertEquals(licenceFiles, shown);
    }
}
