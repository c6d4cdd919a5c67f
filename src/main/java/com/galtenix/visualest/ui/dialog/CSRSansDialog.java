/*
 * Lets the user edit the certificate request's Subject Alternative Names as rows of type combo
 * box, value field and remove button in a three-column grid. Rows are seeded from the SAN string
 * in the shared ConfigBean, parsed by UIUtils, and padded with empty DNS rows up to five. The
 * grid's children are the only working state: the add and remove buttons change them, and Apply
 * rebuilds the SAN list from the combo box and text field pairs that remain and writes it back to
 * the config. The dialog blocks its caller until closed.
 */
package com.galtenix.visualest.ui.dialog;

import com.galtenix.visualest.config.Configurator;
import com.galtenix.visualest.config.bean.ConfigBean;
import com.galtenix.visualest.config.bean.SanEntry;
import com.galtenix.visualest.config.enums.SanType;
import com.galtenix.visualest.ui.UIUtils;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

public class CSRSansDialog {
	public static void show() {

		Dialog<ButtonType> dialog = new Dialog<ButtonType>();
		dialog.setTitle("Subject Alternative Names");
		dialog.initModality(Modality.APPLICATION_MODAL);
		dialog.setResizable(true);
		dialog.getDialogPane().setPrefSize(600, 300);

		UIUtils.setDialogTheme(dialog);

		/*
		 * Main VBox
		 */
		VBox vBoxMain = new VBox();
		vBoxMain.setPrefWidth(Control.USE_COMPUTED_SIZE);

		/* Buttons */
		ButtonType buttonTypeApply = new ButtonType("Apply", ButtonBar.ButtonData.OK_DONE);
		// Apply carries OK_DONE data. Its button node is looked up from the pane just below so the
		// rebuild handler can be attached.
		dialog.getDialogPane().getButtonTypes().addAll(buttonTypeApply, ButtonType.CLOSE);

		Button buttonApply = (Button) dialog.getDialogPane().lookupButton(buttonTypeApply);
		Button buttonAddRow = new Button("+");

		// The Apply lambda captures this config object, so Apply writes into the ConfigBean that
		// was current when the dialog opened.
		ConfigBean config = Configurator.getInstance().getConfig();
		ObservableList<SanEntry> csrSansOL = UIUtils.getCsrSansAsObservableList(config.getCsrSans());

		/* GridPane */
		GridPane grid = new GridPane();
		grid.setHgap(5);
		grid.setPadding(new Insets(10, 10, 10, 0));

		/* Columns constraints */
		ColumnConstraints col0 = new ColumnConstraints(Control.USE_COMPUTED_SIZE, Control.USE_COMPUTED_SIZE,
				Control.USE_COMPUTED_SIZE);
		col0.setHalignment(HPos.RIGHT);
		col0.setHgrow(Priority.NEVER);

		ColumnConstraints col1 = new ColumnConstraints(Control.USE_COMPUTED_SIZE, Control.USE_COMPUTED_SIZE,
				Control.USE_COMPUTED_SIZE);
		col1.setHgrow(Priority.ALWAYS);

		ColumnConstraints col2 = new ColumnConstraints(Control.USE_COMPUTED_SIZE, Control.USE_COMPUTED_SIZE,
				Control.USE_COMPUTED_SIZE);
		col2.setHgrow(Priority.NEVER);

		// Column 0 holds the type, column 1 stretches with the value, and column 2 holds the
		// remove button. Apply relies on each value sitting exactly one column to the right of its
		// type.
		grid.getColumnConstraints().addAll(col0, col1, col2);

		/*
		 * The CSR-SANs should display at least 5 rows.
		 */
		while (csrSansOL.size() < 5) {
			// Padding rows are empty DNS entries. For example, two stored SANs give three blank
			// rows, which Apply later drops because their text is blank.
			csrSansOL.add(new SanEntry(SanType.DNS, ""));
		}

		// Starts at -1 because it is incremented before use, so the first entry lands in row 0.
		int row = -1;
		for (SanEntry entry : csrSansOL) {

			ComboBox<SanType> cb = new ComboBox<>(FXCollections.observableArrayList(SanType.values()));
			cb.setValue(entry.getType());

			TextField tf = new TextField();
			tf.setText(entry.getValue());
			tf.setPromptText("Value");
			GridPane.setHgrow(tf, Priority.ALWAYS);

			Button bMinus = new Button("-");
			// Removes every grid child whose row index matches this button's, which takes out the
			// whole row. Other rows keep their indices.
			bMinus.setOnAction(event -> grid.getChildren()
					.removeIf(node -> GridPane.getRowIndex(node) == GridPane.getRowIndex(bMinus)));

			/* Paddings */
			cb.setPadding(new Insets(0, 5, 0, 5));
			tf.setPadding(new Insets(5, 5, 5, 5));

			bMinus.setPadding(new Insets(5, 10, 5, 10));

			row++;

			grid.add(cb, 0, row);
			grid.add(tf, 1, row);
			grid.add(bMinus, 2, row);
		}

		/*
		 * Apply action
		 */
		buttonApply.setOnAction(event -> {
			ObservableList<SanEntry> result = FXCollections.observableArrayList();

			// Only the combo boxes drive the scan; each text field is reached through its combo
			// box. Nodes without a row or column index are skipped.
			for (Node child : grid.getChildren()) {
				Integer childColumn = GridPane.getColumnIndex(child);
				Integer childRow = GridPane.getRowIndex(child);

				if (childColumn == null || childRow == null || !(child instanceof ComboBox<?>))
					continue;

				// The node in the next column of the same row must be a TextField. Anything else
				// throws, and the config is then not written.
				Node tf = UIUtils.getNodeByRowColumnIndex(childRow, childColumn + 1, grid);
				if (tf instanceof TextField) {
					SanType type = (SanType) ((ComboBox<?>) child).getValue();
					String value = ((TextField) tf).getText();

					// Blank values are dropped, so clearing a field has the same effect as
					// removing its row.
					if (value != null && !value.isBlank()) {
						result.add(new SanEntry(type, value));
					}
				} else {
					throw new IllegalArgumentException("Unexpected field type. We expected TextField.");
				}
			}
			// The config changes only here; closing without Apply leaves it as it was.
			config.setCsrSansAsObservableList(result);
		});

		buttonAddRow.setOnAction(event -> {
			ComboBox<SanType> cb = new ComboBox<>(FXCollections.observableArrayList(SanType.values()));
			cb.setValue(SanType.DNS);

			TextField tf = new TextField();
			tf.setPromptText("Value");

			Button bMinus = new Button("-");
			bMinus.setOnAction(buttonEvent -> grid.getChildren()
					.removeIf(node -> GridPane.getRowIndex(node) == GridPane.getRowIndex(bMinus)));

			/* Paddings */
			cb.setPadding(new Insets(0, 5, 0, 5));
			tf.setPadding(new Insets(5, 5, 5, 5));
			bMinus.setPadding(new Insets(5, 10, 5, 10));

			// New rows go one past the count reported by UIUtils.getRowCount and start as DNS with
			// an empty value.
			int rowNumber = UIUtils.getRowCount(grid) + 1;

			grid.add(cb, 0, rowNumber);
			grid.add(tf, 1, rowNumber);
			grid.add(bMinus, 2, rowNumber);
		});

		vBoxMain.getChildren().addAll(grid, buttonAddRow);

		// Finally
		dialog.getDialogPane().setContent(vBoxMain);
		// Blocks until the dialog is closed.
		dialog.showAndWait();
	}
}
