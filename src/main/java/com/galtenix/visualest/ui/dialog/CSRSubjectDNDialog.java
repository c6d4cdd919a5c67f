/*
 * Edits the certificate request's Subject distinguished name the same way the SAN dialog edits
 * alternative names. Each row holds a type combo box, a value field and a remove button in a grid.
 * Rows are seeded from the subject string in the shared ConfigBean and written back by Apply. The
 * difference is how blank padding rows get their types: types the stored subject lacks are used
 * first, taken from the set returned by SubjectDNEntryType.getOrdered(). Blank values are dropped
 * on Apply, so padding rows left untouched never reach the config.
 */
package com.galtenix.visualest.ui.dialog;

import com.galtenix.visualest.config.Configurator;
import com.galtenix.visualest.config.bean.ConfigBean;
import com.galtenix.visualest.config.bean.SubjectDNEntry;
import com.galtenix.visualest.config.enums.SubjectDNEntryType;
import com.galtenix.visualest.ui.UIUtils;

import java.util.HashSet;
import java.util.Iterator;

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

public class CSRSubjectDNDialog {
	public static void show() {

		Dialog<ButtonType> dialog = new Dialog<ButtonType>();
		dialog.setTitle("Subject Distinguished Name");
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
		dialog.getDialogPane().getButtonTypes().addAll(buttonTypeApply, ButtonType.CLOSE);

		Button buttonApply = (Button) dialog.getDialogPane().lookupButton(buttonTypeApply);
		Button buttonAddRow = new Button("+");

		// The Apply lambda captures this config object, so Apply writes into the ConfigBean that
		// was current when the dialog opened.
		ConfigBean config = Configurator.getInstance().getConfig();
		// Parsed from the stored subject string. The rows are built from this list, which is
		// padded in place below.
		ObservableList<SubjectDNEntry> csrSubjectDNOL = UIUtils
				.getCsrSubjectDNAsObservableList(config.getCsrSubject());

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

		// As in the SAN dialog, Apply expects each value field to sit one column to the right of
		// its type combo box.
		grid.getColumnConstraints().addAll(col0, col1, col2);

		/*
		 * The CSR-Subject-DN should display at least 5 rows.
		 */

		/*
		 * Compare the existing Subject-DN types and add the missing elements so that
		 * the list contains at least 5 elements.
		 */
		HashSet<SubjectDNEntryType> existingTypes = new HashSet<>();
		// Collects the types already present so padding avoids them. Duplicate types in the stored
		// subject collapse into one set entry.
		for (SubjectDNEntry entry : csrSubjectDNOL) {
			existingTypes.add(entry.getType());
		}

		// Removing the present types from the getOrdered() set leaves the candidate types for the
		// padding rows.
		HashSet<SubjectDNEntryType> missingElements = SubjectDNEntryType.getOrdered();
		missingElements.removeAll(existingTypes);
		Iterator<SubjectDNEntryType> missingElementsIter = missingElements.iterator();

		// This is the fallback when no type is missing. Once the iterator runs out, additionalType
		// keeps the last value it took, so later padding rows repeat that type. With two stored
		// entries and one missing type X, all three padding rows are X; with no missing types they
		// are all O.
		SubjectDNEntryType additionalType = SubjectDNEntryType.O;
		// Pads until there are at least five rows, so a subject with five or more entries gets no
		// blank rows.
		while (csrSubjectDNOL.size() < 5) {
			if (missingElementsIter.hasNext()) {
				additionalType = missingElementsIter.next();
			}
			csrSubjectDNOL.add(new SubjectDNEntry(additionalType, ""));
		}

		// Starts at -1 because it is incremented before use, so the first entry lands in row 0.
		int row = -1;
		for (SubjectDNEntry entry : csrSubjectDNOL) {

			// Every row offers all SubjectDNEntryType values whatever the other rows hold, so a
			// type can be chosen more than once.
			ComboBox<SubjectDNEntryType> cb = new ComboBox<>(
					FXCollections.observableArrayList(SubjectDNEntryType.values()));
			cb.setValue(entry.getType());

			TextField tf = new TextField();
			tf.setText(entry.getValue());
			tf.setPromptText("Value");
			GridPane.setHgrow(tf, Priority.ALWAYS);

			Button bMinus = new Button("-");
			// Removes the three nodes that share this button's row index. The remaining rows are
			// not renumbered.
			bMinus.setOnAction(event -> grid.getChildren()
					.removeIf(node -> GridPane.getRowIndex(node) == GridPane.getRowIndex(bMinus)));

			/* Paddings */
			cb.setPadding(new Insets(0, 5, 0, 0));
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
			ObservableList<SubjectDNEntry> result = FXCollections.observableArrayList();

			// Children are visited in the order they were added, so the rebuilt subject follows
			// row order, with rows added by + at the end.
			for (Node child : grid.getChildren()) {
				Integer childColumn = GridPane.getColumnIndex(child);
				Integer childRow = GridPane.getRowIndex(child);

				// Only combo boxes start an entry. Nodes without a row or column index are
				// skipped.
				if (childColumn == null || childRow == null || !(child instanceof ComboBox<?>))
					continue;

				// The value field is looked up one column to the right of each type combo box. A
				// node there that is not a TextField throws, and the config is then not written.
				Node tf = UIUtils.getNodeByRowColumnIndex(childRow, childColumn + 1, grid);
				if (tf instanceof TextField) {
					SubjectDNEntryType type = (SubjectDNEntryType) ((ComboBox<?>) child).getValue();
					String value = ((TextField) tf).getText();

					// Blank values are dropped, so clearing a field has the same effect as
					// removing its row.
					if (value != null && !value.isBlank()) {
						result.add(new SubjectDNEntry(type, value));
					}
				} else {
					throw new IllegalArgumentException("Unexpected field type. We expected TextField.");
				}
			}
			// Replaces the stored subject with the non-blank rows. Closing without Apply leaves
			// the config as it was.
			config.setCsrSubjectDNAsObservableList(result);
		});

		buttonAddRow.setOnAction(event -> {
			ComboBox<SubjectDNEntryType> cb = new ComboBox<>(
					FXCollections.observableArrayList(SubjectDNEntryType.values()));
			// Rows added by + start as type O with an empty value and are kept only if the user
			// types a value.
			cb.setValue(SubjectDNEntryType.O);

			TextField tf = new TextField();
			tf.setPromptText("Value");

			Button bMinus = new Button("-");
			bMinus.setOnAction(buttonEvent -> grid.getChildren()
					.removeIf(node -> GridPane.getRowIndex(node) == GridPane.getRowIndex(bMinus)));

			/* Paddings */
			cb.setPadding(new Insets(0, 5, 0, 0));
			tf.setPadding(new Insets(5, 5, 5, 5));
			bMinus.setPadding(new Insets(5, 10, 5, 10));

			// The new row goes one past the count reported by UIUtils.getRowCount.
			int rowNumber = UIUtils.getRowCount(grid) + 1;

			grid.add(cb, 0, rowNumber);
			grid.add(tf, 1, rowNumber);
			grid.add(bMinus, 2, rowNumber);
		});

		vBoxMain.getChildren().addAll(grid, buttonAddRow);

		// Finally
		dialog.getDialogPane().setContent(vBoxMain);
		// Blocks the caller until the dialog is closed.
		dialog.showAndWait();
	}
}
