/*
 * Builds the handler for the Subject Alternative Names edit button, which opens CSRSansDialog and
 * logs, rather than rethrows, any exception it raises.
 */
package com.galtenix.visualest.ui.handler;

import com.galtenix.visualest.log.Component;
import com.galtenix.visualest.log.Log;
import com.galtenix.visualest.ui.dialog.CSRSansDialog;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Handler for the Subject Alternative Names edit button.
 */
public class CSRSansEditButtonHandler {
	public static EventHandler<ActionEvent> getEventHandler() {
		return new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Catching here keeps a dialog failure from propagating out of the JavaFX event
				// dispatch.
				try {
					CSRSansDialog.show();
				} catch (Exception e) {
					Log.getInstance(Component.VisualEST).errorWithException("Undable to load Subject Alternative Names.",
							e);
				}
			}
		};
	}
}
