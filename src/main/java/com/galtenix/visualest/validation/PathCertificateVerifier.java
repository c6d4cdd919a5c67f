package com.galtenix.visualest.validation;

import com.galtenix.visualest.exception.CertificateOperationException;
import com.galtenix.visualest.validation.model.ValidationStatus;
import com.galtenix.visualest.validation.model.ValidationStatus.Validity;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Verifies that a PKIX certification path leads from the certificate to one of the given certificates,
 * which are used as trust anchors (and as intermediate certificates).
 */
public class PathCertificateVerifier implements CertificateVerifier {

    /** Bouncy Castle's PKIX builder, whose messages say why no path was found. */
    private static final Provider PROVIDER = new BouncyCastleProvider();

    private final boolean checkRevocation;

    /**
     * @param checkRevocation   whether the revocation of the certificates on the path is checked
     *                          (by Bouncy Castle's PKIX implementation: the CRLs of the
     *                          distribution points when the system property
     *                          org.bouncycastle.x509.enableCRLDP is true)
     */
    public PathCertificateVerifier(boolean checkRevocation) {
        this.checkRevocation = checkRevocation;
    }

    @Override
    public ValidationStatus validate(X509Certificate cert, List<X509Certificate> certs, Date validationDate) {
        // A certificate that is itself in the list is accepted as it stands: no path is built, so
        // the validation date and revocation are not checked for it. The list test uses equals.
        if (certs.contains(cert)) {
            return new ValidationStatus(Validity.VALID, "Certificate is a trust anchor");
        }
        // PKIXBuilderParameters throws when given an empty set of trust anchors, so that case is
        // answered here as INVALID and not thrown as an error.
        if (certs.isEmpty()) {
            return new ValidationStatus(Validity.INVALID, "No certification path to a trust anchor: no trust anchors");
        }

        Set<TrustAnchor> trustAnchors = new HashSet<>();
        for (X509Certificate trusted : certs) {
            // No name constraints are set on the anchors.
            trustAnchors.add(new TrustAnchor(trusted, null));
        }

        // The list is copied so the caller's list is not changed. The store holds the target,
        // because the builder finds it through the selector, and the given certificates, which can
        // then also serve as intermediates.
        List<X509Certificate> storeCerts = new ArrayList<>(certs);
        storeCerts.add(cert);

        X509CertSelector target = new X509CertSelector();
        target.setCertificate(cert);

        try {
            PKIXBuilderParameters params = new PKIXBuilderParameters(trustAnchors, target);
            params.setRevocationEnabled(checkRevocation);
            // Validity periods on the path are checked at the given date, not at the current time.
            params.setDate(validationDate);
            params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(storeCerts)));

            CertPathBuilder.getInstance("PKIX", PROVIDER).build(params);
            return new ValidationStatus(Validity.VALID, "Certification path to a trust anchor built");
        } catch (CertPathBuilderException e) {
            return new ValidationStatus(Validity.INVALID, "No certification path to a trust anchor: " + getReason(e));
        } catch (GeneralSecurityException e) {
            throw new CertificateOperationException(e);
        }
    }

    /**
     * The reason of the failure: the message of the exception's cause when there is one (it names the
     * certificate's problem), else the exception's own.
     */
    private static String getReason(CertPathBuilderException e) {
        // If the cause has no message, the exception's own message is used, and that can be null.
        if (e.getCause() != null && e.getCause().getMessage() != null) {
            return e.getCause().getMessage();
        }
        return e.getMessage();
    }

    /**
     * Nothing is held by this verifier.
     */
    @Override
    public void destroy() {
    }
}
