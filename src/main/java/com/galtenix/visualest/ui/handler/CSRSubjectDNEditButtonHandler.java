/*
 * Builds the handler for the Subject DN edit button, which opens CSRSubjectDNDialog and logs,
 * rather than rethrows, any exception it raises.
 */
package com.galtenix.visualest.ui.handler;

import com.galtenix.visualest.log.Component;
import com.galtenix.visualest.log.Log;
import com.galtenix.visualest.ui.dialog.CSRSubjectDNDialog;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Handler for the Subject DN edit button.
 */
public class CSRSubjectDNEditButtonHandler {
	public static EventHandler<ActionEvent> getEventHandler() {
		return new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Catching here keeps a dialog failure from propagating out of the button's event
				// dispatch.
				try {
					CSRSubjectDNDialog.show();
				} catch (Exception e) {
					Log.getInstance(Component.VisualEST).errorWithException("Undable to load Subject Distinguished Names.", e);
				}
			}
		};
	}
}
