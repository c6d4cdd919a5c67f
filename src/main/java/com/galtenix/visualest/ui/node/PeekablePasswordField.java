/*
 * A password field whose skin, a PeekablePasswordFieldSkin, is set at construction.
 */
package com.galtenix.visualest.ui.node;

import javafx.scene.control.PasswordField;

public class PeekablePasswordField extends PasswordField {

	public PeekablePasswordField() {
		super();
		setSkin(new PeekablePasswordFieldSkin(this));
	}

}
