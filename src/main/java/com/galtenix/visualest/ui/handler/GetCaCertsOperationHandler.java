/*
 * Builds the click handler that fetches the EST server's CA certificates on a worker thread and
 * shows them in a tree. A first click starts a RequestCaCertificatesTask, and a click while it
 * runs cancels it. The task's running, cancelled, failed and succeeded callbacks swap the button
 * label between "Cancel" and the saved label, toggle the progress indicator and refill the tree
 * through showCaCertificates. The task and the saved label are static, so every handler returned
 * here shares one task at a time.
 */
package com.galtenix.visualest.ui.handler;

import com.galtenix.visualest.client.VisualEstClient;
import com.galtenix.visualest.log.Component;
import com.galtenix.visualest.log.Log;
import com.galtenix.visualest.task.RequestCaCertificatesTask;
import com.galtenix.visualest.ui.UIAdjustUtils;
import com.galtenix.visualest.ui.UINodes;
import com.galtenix.visualest.ui.UIUtils;
import com.galtenix.visualest.ui.node.CustomTreeCell;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import org.bouncycastle.cert.X509CertificateHolder;

/**
 * The operator handler for the Connect button: gets the CA certificates of the EST server.
 */
public class GetCaCertsOperationHandler {
	/**
	 * Shared by every handler from getEventHandler. It is null before the first click and after a
	 * cancelling click.
	 */
	private static RequestCaCertificatesTask task = null;
	private static String buttonActionLabelStart = null;

	public static EventHandler<ActionEvent> getEventHandler(VisualEstClient estClient) {
		return new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				try {
					UINodes uiNodes = UINodes.getInstance();
					ProgressIndicator progressIndicator = uiNodes.getProgressIndicator("progressIndicatorGetCaCerts");
					Button buttonGetCACerts = uiNodes.getButton("buttonGetCACerts");
					TreeView<X509CertificateHolder> treeViewCaCerts = uiNodes.getTreeViewX509CertificateHolder("treeViewCaCerts");

					// A second click while the task runs cancels it
					if ((task != null) && (task.isRunning())) {
						Log.getInstance(Component.VisualEST)
								.warn("GetCaCerts Task is running, but the user requested to be cancelled.");
						task.cancel(true);
						// Dropping the reference lets the next click start a fresh request instead
						// of cancelling again.
						task = null;
						return;
					}

					// Saved before the running callback changes the label to "Cancel", so every
					// end state can put the label back.
					buttonActionLabelStart = buttonGetCACerts.getText();
					task = new RequestCaCertificatesTask(estClient);

					// Clearing the tree at start keeps certificates from an earlier run from
					// showing during the new request.
					task.setOnRunning(runningEvent -> {
						buttonGetCACerts.setText("Cancel");
						progressIndicator.setVisible(true);
						showCaCertificates(treeViewCaCerts, new X509CertificateHolder[0]);
					});

					task.setOnCancelled(cancelledEvent -> {
						buttonGetCACerts.setText(buttonActionLabelStart);
						progressIndicator.setVisible(false);
						Log.getInstance(Component.VisualEST).info("Get CA certificates task has been cancelled.");
					});

					// The empty array leaves only the hidden root, so a failed run shows no
					// certificates.
					task.setOnFailed(failedEvent -> {
						buttonGetCACerts.setText(buttonActionLabelStart);
						progressIndicator.setVisible(false);
						showCaCertificates(treeViewCaCerts, new X509CertificateHolder[0]);
						Log.getInstance(Component.VisualEST).errorWithException("Unable to get the CA certificates.",
								(Exception) task.getException());
					});

					task.setOnSucceeded(succeededEvent -> {
						buttonGetCACerts.setText(buttonActionLabelStart);
						progressIndicator.setVisible(false);
						showCaCertificates(treeViewCaCerts, task.getValue());
						// the status of the client certificate depends on the new trust anchors
						UIUtils.loadSummaryForCertAuth((TitledPane) UIUtils.getNodeById(null, "titledPaneAuthCertSummary"),
								uiNodes.getRadioButton("radioButtonPKUseFromCertAuth"));
					});

					// This executor runs only this task. shutdown right after execute still lets
					// the queued task run to its end, then lets the single thread stop.
					ExecutorService executorService = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
							new LinkedBlockingQueue<Runnable>());
					executorService.execute(task);
					executorService.shutdown();
				} catch (Exception e) {
					Log.getInstance(Component.VisualEST).errorWithException("Error while getting the CA certificates.",
							e);
				}
			}
		};
	}

	/**
	 * Replaces the whole tree with a new hidden root that holds one child per certificate, in
	 * array order. It runs the step-two adjustment after every refill, including the clearing at
	 * start and on failure.
	 */
	private static void showCaCertificates(TreeView<X509CertificateHolder> treeViewCaCerts, X509CertificateHolder[] caCertificates) {
		TreeItem<X509CertificateHolder> root = new TreeItem<>();
		for (X509CertificateHolder caCertificate : caCertificates) {
			root.getChildren().add(new TreeItem<>(caCertificate));
		}
		treeViewCaCerts.setShowRoot(false);
		treeViewCaCerts.setCellFactory(treeView -> new CustomTreeCell());
		treeViewCaCerts.setRoot(root);
		UIAdjustUtils.adjustNodesForStepTwo();
	}
}
