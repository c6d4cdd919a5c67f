package com.galtenix.visualest.ui.dialog;

import com.galtenix.visualest.VisualEstApplication;
import com.galtenix.visualest.file.FileUtils;
import com.galtenix.visualest.ui.UIUtils;
import com.galtenix.visualest.ui.handler.LicenseInfoHandler;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.stage.Modality;

public class AboutDialog {
	/**
	 * A new dialog is built on every call, so nothing carries over between openings.
	 */
	static public void show() {
		Dialog<ButtonType> dialog = new Dialog<ButtonType>();
		dialog.setTitle("About " + VisualEstApplication.getApplicationName());
		// APPLICATION_MODAL blocks input to the application's other windows while the box is open.
		dialog.initModality(Modality.APPLICATION_MODAL);
		dialog.setResizable(false);
		// A minimum width of 400 stops the pane from shrinking below that when it computes its
		// size.
		dialog.getDialogPane().setMinWidth(400);

		// The shared theme is applied to the dialog before any content is added, through the same
		// call the CSR dialogs use.
		UIUtils.setDialogTheme(dialog);

		/*
		 * Main VBox
		 */
		VBox vBoxMain = new VBox();
		vBoxMain.setPrefWidth(Control.USE_COMPUTED_SIZE);

		/*
		 * Top HBox
		 */
		HBox hBoxTop = new HBox();
		hBoxTop.setAlignment(Pos.TOP_LEFT);
		hBoxTop.setSpacing(5);

		// The logo is requested at size 64. The NEVER grow priority set further down keeps it from
		// widening.
		ImageView imageViewLogo = FileUtils.getCertImage(64);

		/*
		 * Create TextFlow
		 */
		StringBuilder sb = new StringBuilder();
		sb.append("\tUsed third-party projects:\n");
		sb.append("\tJavaFX\n");
		sb.append("\tBouncy Castle\n");
		sb.append("\tApache Commons\n");
		sb.append("\tControlsFX\n");
		sb.append("\tGoogle Gson\n");
		sb.append("\tFX Gson\n");
		sb.append("\tLingala Zip4j\n");

		TextFlow textFlowApp = new TextFlow();
		textFlowApp.setTextAlignment(TextAlignment.CENTER);
		Text textApplicationName = new Text(VisualEstApplication.getApplicationName() + "\n");
		textApplicationName.setFont(Font.font("Verdana", 25));
		Text textApplicationVersion = new Text(VisualEstApplication.getApplicationVersion() + "\n");
		Text textCopyright = new Text("Copyright 2020 - 2020 by Example Vendor" + "\n\n\n");
		textFlowApp.getChildren().addAll(textApplicationName, textApplicationVersion, textCopyright);

		TextFlow textFlowUsedSoftware = new TextFlow();
		textFlowUsedSoftware.setTextAlignment(TextAlignment.CENTER);

		// Heading of the second, centred flow. The hyperlinks follow it, separated by
		// line-separator Text nodes.
		Text textUsedSoftware = new Text("Used third-party projects:\n\n");

		/* JavaFX */
		Hyperlink linkJavaFX = new Hyperlink("JavaFX");
		linkJavaFX.setPadding(new Insets(2));

		// The second argument is a short licence summary and the third names the file holding the
		// full text. Every link below follows the same pattern.
		linkJavaFX.setOnAction(LicenseInfoHandler.getEventHandler("JavaFX",
				"Oracle Binary Code License Agreement for the Java SE Platform Products and JavaFX",
				"license-javafx.txt"));

		/* Bouncy Castle */
		Hyperlink linkBC = new Hyperlink("Bouncy Castle");
		linkBC.setPadding(new Insets(2));
		linkBC.setOnAction(LicenseInfoHandler.getEventHandler("Bouncy Castle",
				"Copyright (c) 2000 - 2019 The Legion of the Bouncy Castle Inc. (https://www.bouncycastle.org)",
				"license-bouncycastle.txt"));

		/* Apache Commons */
		Hyperlink linkApacheCommons = new Hyperlink("Apache Commons");
		linkApacheCommons.setPadding(new Insets(2));
		linkApacheCommons.setOnAction(LicenseInfoHandler.getEventHandler("Apache Commons",
				"Apache License Version 2.0, January 2004", "license-apache-commons.txt"));

		/* ControlsFX */
		Hyperlink linkControlsFX = new Hyperlink("ControlsFX");
		linkControlsFX.setPadding(new Insets(2));
		linkControlsFX.setOnAction(LicenseInfoHandler.getEventHandler("ControlsFX",
				"BSD 3-Clause License Copyright (c) 2013, ControlsFX All rights reserved.", "license-controlsfx.txt"));

		/* Google GSON */
		Hyperlink linkGson = new Hyperlink("Gson");
		linkGson.setPadding(new Insets(2));
		linkGson.setOnAction(LicenseInfoHandler.getEventHandler("Gson", "Apache License Version 2.0, January 2004",
				"license-gson.txt"));

		/* FX Gson */
		Hyperlink linkFXGson = new Hyperlink("FX Gson");
		linkFXGson.setPadding(new Insets(2));
		linkFXGson.setOnAction(LicenseInfoHandler.getEventHandler("FX Gson",
				"The MIT License (MIT) Copyright (c) 2016 Joffrey Bion", "license-fgson.txt"));

		/* Lingala zip4j */
		Hyperlink linkZip4j = new Hyperlink("Lingala Zip4j");
		linkZip4j.setPadding(new Insets(2));
		linkZip4j.setOnAction(LicenseInfoHandler.getEventHandler("Lingala Zip4j",
				"Apache License Version 2.0, January 2004", "license-zip4j.txt"));

		// The separator Text nodes put each link on its own line inside the centred flow; the last
		// link has none after it.
		textFlowUsedSoftware.getChildren().addAll(textUsedSoftware, linkJavaFX, new Text(System.lineSeparator()),
				linkBC, new Text(System.lineSeparator()), linkApacheCommons, new Text(System.lineSeparator()),
				linkControlsFX, new Text(System.lineSeparator()), linkGson, new Text(System.lineSeparator()),
				linkFXGson, new Text(System.lineSeparator()), linkZip4j);

		/*
		 * Info VBox
		 */
		VBox vBoxInfo = new VBox();
		// The application text sits above the project links in one column.
		vBoxInfo.getChildren().addAll(textFlowApp, textFlowUsedSoftware);

		/*
		 * Add all elements to their parent boxes
		 */
		HBox.setHgrow(vBoxInfo, Priority.ALWAYS);
		// The info column takes all spare horizontal space while the logo keeps its own width.
		HBox.setHgrow(imageViewLogo, Priority.NEVER);
		hBoxTop.getChildren().addAll(imageViewLogo, vBoxInfo);
		vBoxMain.getChildren().addAll(hBoxTop);

		// Finally
		dialog.getDialogPane().setContent(vBoxMain);
		// CLOSE is the only button type, and no result from the dialog is read.
		dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
		// show() returns at once, unlike the showAndWait used by the CSR dialogs, so the caller
		// carries on while the box is open.
		dialog.show();
	}
}
