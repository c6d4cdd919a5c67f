/*
 * Builds and shows a modal dialog that asks for an export file path and an optional encryption
 * password, then hands both to SupportPackUtils.saveSupportPackage when Export is pressed. The
 * Browse button gets a handler from ExportOrLoadSupportPackHandler bound to the path field. A text
 * listener keeps Export disabled until the path holds non-blank text. An event filter on Export
 * does the export and reports the result in an alert. On failure it consumes the event, so the
 * dialog stays open with its input kept and the user can retry.
 */
package com.galtenix.visualest.ui.dialog;

import com.galtenix.visualest.log.Component;
import com.galtenix.visualest.log.Log;
import com.galtenix.visualest.support.SupportPackUtils;
import com.galtenix.visualest.ui.UIUtils;
import com.galtenix.visualest.ui.handler.ExportOrLoadSupportPackHandler;
import com.galtenix.visualest.ui.node.PeekablePasswordField;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

public class SupportPackageExportDialog {

	public static void show() {
		Log log = Log.getInstance(Component.VisualEST);

		Dialog<Void> dialog = new Dialog<>();
		dialog.setTitle("Export Support Package");
		dialog.initModality(Modality.APPLICATION_MODAL);
		dialog.setHeaderText("Export support package with information from the current session.\n"
				+ "Sensetive data (like passwords or private keys) is not exported.");
		dialog.setResizable(true);
		dialog.getDialogPane().setPrefWidth(500);
		UIUtils.setDialogTheme(dialog);

		VBox vBoxMain = new VBox();
		vBoxMain.setPrefWidth(Control.USE_COMPUTED_SIZE);
		vBoxMain.setSpacing(5);

		GridPane grid = new GridPane();
		grid.setHgap(5);
		grid.setVgap(5);
		grid.setPadding(new Insets(10, 10, 10, 10));
		ColumnConstraints col0 = new ColumnConstraints(Control.USE_COMPUTED_SIZE, Control.USE_COMPUTED_SIZE,
				Control.USE_COMPUTED_SIZE);
		col0.setHalignment(HPos.RIGHT);
		col0.setHgrow(Priority.NEVER);
		ColumnConstraints col1 = new ColumnConstraints(Control.USE_COMPUTED_SIZE, Control.USE_COMPUTED_SIZE,
				Control.USE_COMPUTED_SIZE);
		col1.setHgrow(Priority.ALWAYS);
		grid.getColumnConstraints().addAll(col0, col1);

		HBox hBoxFilePath = new HBox();
		hBoxFilePath.setSpacing(5);

		TextField textFieldFilePath = new TextField();
		textFieldFilePath.setPromptText("Required");
		HBox.setHgrow(textFieldFilePath, Priority.ALWAYS);

		Button buttonBrowseFilePath = new Button("Browse...");
		// The handler is given the same path field the listener below watches, with true here and
		// false in the Load dialog.
		buttonBrowseFilePath.setOnAction(ExportOrLoadSupportPackHandler.getEventHandler(textFieldFilePath, true));

		hBoxFilePath.getChildren().addAll(textFieldFilePath, buttonBrowseFilePath);

		// The password is passed through as typed; an empty field is still sent, as an empty
		// string.
		PeekablePasswordField passwordFieldPass = new PeekablePasswordField();
		passwordFieldPass.setPromptText("Optional");
		HBox.setHgrow(passwordFieldPass, Priority.ALWAYS);

		ButtonType buttonTypeExport = new ButtonType("Export", ButtonBar.ButtonData.OK_DONE);
		dialog.getDialogPane().getButtonTypes().addAll(buttonTypeExport, ButtonType.CANCEL);

		// The "Export" button is by default disabled. It is enabled only if there is
		// text in the File Path field.
		Button buttonExport = ((Button) dialog.getDialogPane().lookupButton(buttonTypeExport));
		// Disabled from the start, because the text listener fires only on a change, and the field
		// starts empty.
		buttonExport.setDisable(true);

		// A filter runs before the dialog's own handling of an OK_DONE button, which would close
		// the dialog; this is what lets the work run while the dialog is still open.
		buttonExport.addEventFilter(ActionEvent.ACTION, event -> {
			// NONE carries no buttons, so OK is added right after, or the alert could not be
			// dismissed; the final type is chosen once the outcome is known.
			Alert alert = new Alert(AlertType.NONE);
			alert.setTitle("Export Support Package");

			alert.getDialogPane().getButtonTypes().addAll(ButtonType.OK);
			UIUtils.setDialogTheme(alert);
			try {
				// The returned path, not the typed text, is what gets logged and shown, so the
				// user sees where the file actually landed.
				String filePath = SupportPackUtils.saveSupportPackage(textFieldFilePath.getText(),
						passwordFieldPass.getText());
				log.info(String.format("Support package was exported to %s", filePath));
				alert.setAlertType(AlertType.INFORMATION);
				alert.setHeaderText("Support package is successfully exported.");
				alert.setContentText(String.format("File is %s.", filePath));
				alert.showAndWait();
			} catch (Exception e) {
				// Consuming stops the default action, so a failed export leaves the dialog open;
				// on success the event passes through and the dialog closes after the alert.
				event.consume();
				log.error(String.format("Error during generation or export of the support package. Details: %s",
						UIUtils.getMessageWithoutClassName(e)));
				alert.setAlertType(AlertType.ERROR);
				alert.setHeaderText("Error during generation or export of the support package.");
				alert.setContentText(UIUtils.getMessageWithoutClassName(e));
				alert.showAndWait();
			}
		});

		// Allows the Export button to become enabled only if there is text in the File
		// Path field.
		textFieldFilePath.textProperty().addListener((observable, oldValue, newValue) -> {
			// isBlank keeps the button disabled for whitespace-only input such as "   ", not only
			// for an empty field.
			buttonExport.setDisable(newValue == null || newValue.isBlank());
		});

		// Deferred so the focus request runs after the dialog is shown; a node not yet in a
		// showing window cannot take focus.
		Platform.runLater(() -> buttonBrowseFilePath.requestFocus());

		int row = 0;
		grid.add(new Label("Encryption Password:"), 0, row);
		grid.add(passwordFieldPass, 1, row);

		// The pre-increment moves the file row to index 1, below the password row at 0.
		grid.add(new Label("Export File:"), 0, ++row);
		grid.add(hBoxFilePath, 1, row);

		dialog.getDialogPane().setContent(vBoxMain);
		vBoxMain.getChildren().addAll(grid);

		// show() does not block, so this method returns at once and all further work happens in
		// the handlers registered above.
		dialog.show();
	}
}
