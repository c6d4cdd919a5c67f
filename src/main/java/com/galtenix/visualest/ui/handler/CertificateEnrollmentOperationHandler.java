/*
 * Runs a certificate enrollment or re-enrollment in the background from one button that also
 * serves as its cancel button. Each click either cancels the RequestCertificateEnrollmentTask held
 * in a static field or builds a new one. Before a new task runs on a one-thread executor,
 * callbacks are attached that swap the button label, toggle the progress indicator and summary
 * pane, and enable or disable the supplied button lists. On success the summary pane is filled
 * from the leaf certificate and key pair that the shared VisualEstClient then holds.
 */
package com.galtenix.visualest.ui.handler;

import com.galtenix.visualest.client.VisualEstClient;
import com.galtenix.visualest.log.Component;
import com.galtenix.visualest.log.Log;
import com.galtenix.visualest.task.RequestCertificateEnrollmentTask;
import com.galtenix.visualest.ui.UINodes;
import com.galtenix.visualest.ui.UIUtils;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TitledPane;

/**
 * The operator handler for certificate enrollment and re-enrollment.
 */
public class CertificateEnrollmentOperationHandler {
	/**
	 * Static, so it is shared by every handler this class returns; a running task makes the next
	 * click a cancel request.
	 */
	private static RequestCertificateEnrollmentTask task = null;
	/**
	 * Label the enroll button had before it became Cancel; each terminal callback restores it.
	 */
	private static String buttonActionLabelStart = null;

	public static EventHandler<ActionEvent> getEventHandler(VisualEstClient estClient, TitledPane titledPaneCertEnrollSummary,
			List<Button> buttonsToEnable, List<Button> buttonsToDisable) {
		return new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				try {
					UINodes uiNodes = UINodes.getInstance();
					ProgressIndicator progressIndicator = uiNodes.getProgressIndicator("progressIndicatorEnroll");

					boolean isReEnroll = uiNodes.getCheckBoxValue("checkBoxCertReEnroll");
					Button buttonCertEnroll = uiNodes.getButton("buttonCertEnroll");

					// A second click while the task runs cancels it
					if ((task != null) && (task.isRunning())) {
						// isRunning is true while the task is scheduled or running. cancel(true)
						// may interrupt the worker, and the onCancelled callback then restores the
						// UI.
						Log.getInstance(Component.VisualEST)
								.warn("GetCaCerts Task is running, but the user requested to be cancelled.");
						task.cancel(true);
						task = null;
						return;
					}

					buttonActionLabelStart = buttonCertEnroll.getText();
					task = new RequestCertificateEnrollmentTask(estClient, isReEnroll);

					// Task callbacks run on the JavaFX application thread, so they can update
					// nodes directly; null or empty button lists are skipped.
					task.setOnRunning(runningEvent -> {
						buttonCertEnroll.setText("Cancel");
						titledPaneCertEnrollSummary.setVisible(false);
						progressIndicator.setVisible(true);
						if (buttonsToEnable != null && buttonsToEnable.size() > 0) {
							for (Button button : buttonsToEnable) {
								button.setDisable(false);
							}
						}
						if (buttonsToDisable != null && buttonsToDisable.size() > 0) {
							for (Button button : buttonsToDisable) {
								button.setDisable(true);
							}
						}
					});

					// Passing null certificate and key pair clears the summary, and
					// buttonsToDisable are disabled again.
					task.setOnCancelled(cancelledEvent -> {
						buttonCertEnroll.setText(buttonActionLabelStart);
						progressIndicator.setVisible(false);
						if (buttonsToDisable != null && buttonsToDisable.size() > 0) {
							for (Button button : buttonsToDisable) {
								button.setDisable(true);
							}
						}
						UIUtils.loadCertSummaryForEnrolledLeaf(null, null, titledPaneCertEnrollSummary);
						UIUtils.setTitledPaneStatus(titledPaneCertEnrollSummary, true,
								"Certificate enrollment task has been cancelled.", Arrays.asList());
						Log.getInstance(Component.VisualEST).info("Certificate enrollment task has been cancelled.");
					});

					// The pane shows the exception message without its class name, and the log
					// keeps the full exception.
					task.setOnFailed(failedEvent -> {
						buttonCertEnroll.setText(buttonActionLabelStart);
						progressIndicator.setVisible(false);
						if (buttonsToDisable != null && buttonsToDisable.size() > 0) {
							for (Button button : buttonsToDisable) {
								button.setDisable(true);
							}
						}
						Exception e = (Exception) task.getException();
						UIUtils.setTitledPaneStatus(titledPaneCertEnrollSummary, true, UIUtils.getMessageWithoutClassName(e),
								Arrays.asList());
						Log.getInstance(Component.VisualEST).errorWithException(
								String.format("Unable to perform certificate %s.",
										isReEnroll ? "re-enrollment" : "enrollment"),e);
					});

					// On success both lists end up enabled, whereas the cancel and failure paths
					// leave buttonsToDisable disabled.
					task.setOnSucceeded(succeededEvent -> {
						buttonCertEnroll.setText(buttonActionLabelStart);
						progressIndicator.setVisible(false);
						if (buttonsToEnable != null && buttonsToEnable.size() > 0) {
							for (Button button : buttonsToEnable) {
								button.setDisable(false);
							}
						}

						if (buttonsToDisable != null && buttonsToDisable.size() > 0) {
							for (Button button : buttonsToDisable) {
								button.setDisable(false);
							}
						}

						VisualEstClient client = VisualEstClient.getInstance();
						UIUtils.loadCertSummaryForEnrolledLeaf(client.getLeafCertificate(), client.getLeafKeyPair(),
								titledPaneCertEnrollSummary);
					});

					// One core thread and an unbounded queue. Calling shutdown right after execute
					// lets this single task finish and then ends the thread, so each click gets
					// its own short-lived executor.
					ExecutorService executorService = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
							new LinkedBlockingQueue<Runnable>());
					executorService.execute(task);
					executorService.shutdown();
				} catch (Exception e) {
					// Only errors thrown while setting up the task arrive here; failures inside
					// the task go through onFailed.
					Log.getInstance(Component.VisualEST).errorWithException("Error during certificate enrollment.",
							e);
				}
			}
		};
	}
}
