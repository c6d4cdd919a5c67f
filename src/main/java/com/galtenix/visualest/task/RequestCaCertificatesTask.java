package com.galtenix.visualest.task;

import com.galtenix.visualest.client.VisualEstClient;

import javafx.concurrent.Task;

import org.bouncycastle.cert.X509CertificateHolder;

/**
 * Gets the CA certificates of the EST server in the background.
 */
public class RequestCaCertificatesTask extends Task<X509CertificateHolder[]> {
    private final VisualEstClient estClient;

    public RequestCaCertificatesTask(VisualEstClient estClient) {
        this.estClient = estClient;
    }

    @Override
    protected X509CertificateHolder[] call() {
        // Runs on the task's worker thread. The returned array becomes the task value, which is
        // set on the FX thread.
        return estClient.requestCaCertificates();
    }
}
