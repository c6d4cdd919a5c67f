/*
 * Runs an EST enrollment on a JavaFX background thread and yields the certificate the client
 * returns; the reEnroll flag is fixed when the task is built.
 */
package com.galtenix.visualest.task;

import com.galtenix.visualest.client.VisualEstClient;

import javafx.concurrent.Task;

import org.bouncycastle.cert.X509CertificateHolder;

/**
 * Enrolls or re-enrolls a certificate in the background.
 */
public class RequestCertificateEnrollmentTask extends Task<X509CertificateHolder> {
    private final VisualEstClient estClient;
    private final boolean reEnroll;

    public RequestCertificateEnrollmentTask(VisualEstClient estClient, boolean reEnroll) {
        this.estClient = estClient;
        this.reEnroll = reEnroll;
    }

    @Override
    protected X509CertificateHolder call() {
        // reEnroll is passed unchanged, so it alone chooses between enrollment and re-enrollment.
        return estClient.requestCertificateEnrollment(reEnroll);
    }
}
