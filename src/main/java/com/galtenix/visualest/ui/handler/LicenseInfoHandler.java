package com.galtenix.visualest.ui.handler;

import com.galtenix.visualest.file.FileUtils;
import com.galtenix.visualest.log.Component;
import com.galtenix.visualest.log.Log;
import com.galtenix.visualest.ui.UIUtils;

import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextArea;
import javafx.stage.Modality;

/**
 * Handler for the links of the About dialog that show the licence of a third-party project.
 */
public class LicenseInfoHandler {
	/**
	 * @param name            The name of the third-party project, the title of the dialog.
	 * @param header          The header text of the dialog (licence and copyright).
	 * @param licenseFileName The file name of the licence text in the resources.
	 */
	public static EventHandler<ActionEvent> getEventHandler(String name, String header, String licenseFileName) {
		return new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				String licenseText;
				// An error reading the licence text is logged, and no dialog is shown.
				try {
					licenseText = FileUtils.getResourceText(licenseFileName);
				} catch (IOException | IllegalArgumentException e) {
					Log.getInstance(Component.VisualEST).errorWithException("Unable to show the licence.", e);
					return;
				}

				Dialog<ButtonType> dialog = new Dialog<>();
				dialog.setTitle(name);
				dialog.setHeaderText(header);
				// Modal for the whole application. show() returns at once, unlike showAndWait().
				dialog.initModality(Modality.APPLICATION_MODAL);
				dialog.setResizable(true);
				UIUtils.setDialogTheme(dialog);

				TextArea textArea = new TextArea(licenseText);
				textArea.setEditable(false);
				textArea.setWrapText(true);
				// Preferred size 560 x 240. The dialog is resizable, so the user can enlarge it.
				textArea.setPrefSize(560, 240);

				dialog.getDialogPane().setContent(textArea);
				// CLOSE is the only button. Because it is a cancel-type button, the window's own
				// close control can also dismiss the dialog.
				dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
				dialog.show();
			}
		};
	}
}
