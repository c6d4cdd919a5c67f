/*
 * Renders each certificate in a tree row as a 16-pixel cert icon, the display name from
 * CryptoUtils, and a "Details..." link. The link opens the details dialog for that row's
 * certificate.
 */
package com.galtenix.visualest.ui.node;

import com.galtenix.visualest.crypto.CryptoUtils;
import com.galtenix.visualest.file.FileUtils;
import com.galtenix.visualest.ui.dialog.CertificateDetailsDialog;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TreeCell;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import org.bouncycastle.cert.X509CertificateHolder;

public class CustomTreeCell extends TreeCell<X509CertificateHolder>{
		
	@Override
	protected void updateItem(final X509CertificateHolder certificateHolder, boolean empty) {
		super.updateItem(certificateHolder, empty);
		setPadding(new Insets(0));
		String certFriendlyName=null;
		// The holder can be null for an empty cell, so the display name is only looked up when one
		// is present.
		if(certificateHolder!=null){
			certFriendlyName = CryptoUtils.getCertificateDisplayName(certificateHolder);	
		}
		// Cells are reused, so an empty cell must drop its graphic and text or it would keep
		// showing an earlier certificate.
		if (isEmpty()) {
			setGraphic(null);
			setText(null);
		} else {
	        HBox cellBox = new HBox(10);
	        cellBox.setAlignment(Pos.CENTER_LEFT);	        
	        ImageView imageView = FileUtils.getCertImage(16);
	        Label label = new Label(certFriendlyName);
	        label.setPadding(new Insets(0));
	        Hyperlink link = new Hyperlink();
	        link.setPadding(new Insets(0));
	        link.setText("Details...");
	        link.setOnAction(new EventHandler<ActionEvent>(){
				@Override
				public void handle(ActionEvent e) {
					CertificateDetailsDialog.show(certificateHolder);		
				}		
			});
	        // Binding the label's preferred height to the link's height gives both texts the same
	        // height in the row.
	        label.prefHeightProperty().bind(link.heightProperty());
	        cellBox.getChildren().addAll(imageView,label,link);
			setGraphic(cellBox);
			setText(null);
		}
	}
}
