/*
 * Supplies a button action that opens a save dialog filtered to .csv files and writes the whole
 * VisualEST log there as CSV text. On success it logs the absolute path of the written file; any
 * exception is logged as an error instead.
 */
package com.galtenix.visualest.ui.handler;

import com.galtenix.visualest.VisualEstApplication;
import com.galtenix.visualest.log.Component;
import com.galtenix.visualest.log.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.stage.FileChooser;

public class LogExportButtonHandler {
	public static EventHandler<ActionEvent>getEventHandler(){
		return new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				Log log = Log.getInstance(Component.VisualEST);
				BufferedWriter writer = null;
				try {										
					FileChooser fileChooser = new FileChooser();
					FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Log files (.csv)", "*.csv");
					fileChooser.getExtensionFilters().add(extFilter);					
					File logFile = fileChooser.showSaveDialog(null);
					// A null file means the dialog was cancelled, so nothing is written or logged.
					if(logFile==null) return;
					writer = new BufferedWriter(new FileWriter(logFile));
					writer.write(log.getLogEntriesAsCSV());
					writer.flush();
					log.info(
						String.format(
							"%s log messages successfully exported to '%s'.",
							VisualEstApplication.getApplicationName(),
							logFile.getAbsolutePath()
						)					
					);					
				} catch (Exception e){
					log.errorWithException("Unable to export log messages.",e);	
				} finally {
					// Closing here runs on success and failure alike; the writer stays null if the
					// dialog was cancelled or the FileWriter failed to open.
					try {
						if(writer!=null){							
							writer.close();
						}
					} catch (IOException e) { }
				}
			}
		};		
	}
}
