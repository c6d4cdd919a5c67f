/*
 * A read-only text field drawn with a transparent background and no insets, so its text looks like
 * a label but can still be selected.
 */
package com.galtenix.visualest.ui.node;

import javafx.geometry.Insets;
import javafx.scene.control.TextField;

public class SelectableLabel extends TextField {
	public SelectableLabel() {
		super();
		setProperties();
	}

	public SelectableLabel(String text) {
		super(text);
		setProperties();
	}
	
	private void setProperties() {
		setEditable(false);
		setStyle("-fx-background-color: transparent; -fx-background-insets: 0px;");
		setPadding(new Insets(0,5,0,5));
	}
}
