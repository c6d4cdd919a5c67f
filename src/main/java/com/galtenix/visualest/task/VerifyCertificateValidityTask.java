package com.galtenix.visualest.task;

import com.galtenix.visualest.ui.UIUtils;

import javafx.concurrent.Task;

import org.bouncycastle.cert.X509CertificateHolder;

/**
 * Task that verifies the status of a certificate (validity period, path to the trust anchors, OCSP, CRL,
 * TLS client EKU) in the background.
 */
public class VerifyCertificateValidityTask extends Task<String> {

    private final X509CertificateHolder certHolder;

    public VerifyCertificateValidityTask(X509CertificateHolder certHolder) {
        this.certHolder = certHolder;
    }

    /**
     * @return the status text of {@link UIUtils#getCertStatus(X509CertificateHolder)}
     */
    @Override
    protected String call() {
        // Runs on the worker thread so the slow status checks do not block the window. The text
        // arrives as the task value.
        return UIUtils.getCertStatus(certHolder);
    }
}
