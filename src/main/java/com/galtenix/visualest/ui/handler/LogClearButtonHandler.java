/*
 * Supplies a button action that clears the VisualEST log instance.
 */
package com.galtenix.visualest.ui.handler;

import com.galtenix.visualest.log.Component;
import com.galtenix.visualest.log.Log;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

public class LogClearButtonHandler {
	
	public static EventHandler<ActionEvent>getEventHandler(){
		return new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {	
				Log estLog = Log.getInstance(Component.VisualEST);
				try {
					estLog.clearLog();
				} catch (Exception e) {
					// A failure to clear is written back into that same log rather than escaping
					// the event handler.
					estLog.errorWithException("Unable to clear the log",e);
				}
			}
		};		
	}
}
