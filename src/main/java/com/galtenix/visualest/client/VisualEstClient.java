/*
 * Runs EST (RFC 7030) exchanges against the configured server and keeps their results in one
 * shared instance. requestCaCertificates fetches /cacerts without verifying the server and stores
 * what it gets. requestCertificateEnrollment builds trust anchors from those certificates through
 * ClientUtils.getTrustAnchors, signs a CSR with a key pair from ClientUtils, then enrolls or
 * re-enrolls and stores the returned certificates with that key pair. Both methods build their
 * service through createEstService, which applies the configuration's TLS, timeout, label, host
 * name and User-Agent settings. An empty trust anchor set stops enrollment before any request is
 * sent.
 */
package com.galtenix.visualest.client;

import com.galtenix.visualest.config.Configurator;
import com.galtenix.visualest.config.bean.ConfigBean;
import com.galtenix.visualest.crypto.CryptoUtils;
import com.galtenix.visualest.exception.CertificateOperationException;
import com.galtenix.visualest.log.Component;
import com.galtenix.visualest.log.Log;

import java.net.Socket;
import java.security.KeyPair;
import java.security.Security;
import java.security.cert.TrustAnchor;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.est.CACertsResponse;
import org.bouncycastle.est.ESTAuth;
import org.bouncycastle.est.ESTClient;
import org.bouncycastle.est.ESTClientProvider;
import org.bouncycastle.est.ESTException;
import org.bouncycastle.est.ESTRequestBuilder;
import org.bouncycastle.est.ESTService;
import org.bouncycastle.est.EnrollmentResponse;
import org.bouncycastle.est.HttpAuth;
import org.bouncycastle.est.jcajce.ChannelBindingProvider;
import org.bouncycastle.est.jcajce.JcaJceUtils;
import org.bouncycastle.est.jcajce.JsseESTServiceBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jsse.BCSSLSocket;
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;

/**
 * The EST client (RFC 7030) on Bouncy Castle's JSSE based EST service. It reads the connection settings
 * from the active configuration and keeps the CA certificates of the last Connect and the enrolled
 * certificate with its key pair.
 */
public class VisualEstClient {
    /**
     * A configured TLS version equal to this, ignoring case, leaves the builder's TLS version
     * unset, as a null or blank one does.
     */
    private static final String TLS_ALL_VERSIONS = "all versions";
    /**
     * The channel binding type probed to decide whether the TLS connection can offer channel
     * binding.
     */
    private static final String TLS_UNIQUE = "tls-unique";

    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls share one object.
     */
    private static VisualEstClient instance = null;

    /**
     * Replaced by each requestCaCertificates call and reset to empty when that call fails;
     * getTrustAnchors reads it.
     */
    private X509CertificateHolder[] caCertificates = new X509CertificateHolder[0];
    /**
     * Set, together with leafKeyPair, only after an enrollment completes; until then it is empty
     * and leafKeyPair is null.
     */
    private X509CertificateHolder[] leafCertificates = new X509CertificateHolder[0];
    private KeyPair leafKeyPair = null;

    public static synchronized VisualEstClient getInstance() {
        if (instance == null) {
            instance = new VisualEstClient();
        }
        return instance;
    }

    /**
     * Registers the Bouncy Castle JCE and JSSE providers only if they are absent, so repeated
     * construction in one JVM adds no duplicates.
     */
    private VisualEstClient() {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        // the key managers of the client certificate (ClientUtils.getKeyManagerForCertAuth) are of its type "X509"
        if (Security.getProvider(BouncyCastleJsseProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleJsseProvider());
        }
    }

    public X509CertificateHolder[] getCaCertificates() {
        return caCertificates;
    }

    /**
     * @return a new set of trust anchors made of the CA certificates of the last Connect
     */
    public Set<TrustAnchor> getTrustAnchors() {
        Set<TrustAnchor> trustAnchors = new HashSet<>();
        for (X509CertificateHolder caCert : caCertificates) {
            // Each holder is converted to a JCA certificate; a conversion failure surfaces as
            // CertificateOperationException.
            trustAnchors.add(new TrustAnchor(CryptoUtils.toJavaX509Certificate(caCert), null));
        }
        return trustAnchors;
    }

    public X509CertificateHolder[] getLeafCertificates() {
        return leafCertificates;
    }

    public X509CertificateHolder getLeafCertificate() {
        // Index 0 of the stored response is treated as the issued certificate; the result is null
        // before any successful enrollment.
        return leafCertificates.length == 0 ? null : leafCertificates[0];
    }

    public KeyPair getLeafKeyPair() {
        return leafKeyPair;
    }

    /**
     * Gets the CA certificates of the EST server (/cacerts). The server is not verified yet (RFC 7030 bootstrap):
     * the certificates received become the trust anchors of the following operations.
     */
    public X509CertificateHolder[] requestCaCertificates() {
        ConfigBean config = Configurator.getInstance().getConfig();
        Log log = Log.getInstance(Component.VisualEST);
        // removeEnd drops one trailing slash, so a URL ending in '/' is not logged with a doubled
        // slash before "cacerts".
        log.info(String.format("Requesting the CA certificates from 'https://%s/cacerts'.", StringUtils.removeEnd(config.getServerEstUrl(), "/")));

        // There is no anchor yet, so a trust-all manager is used and no client certificate is
        // offered.
        ESTService estService = createEstService(config, new X509TrustManager[]{JcaJceUtils.getTrustAllTrustManager()}, false);
        Log logHttp = Log.getInstance(Component.HTTP);
        // Standard error and output are captured for the HTTP log during the request; the finally
        // block restores them even when the request fails.
        logHttp.captureStdErrOut();
        try {
            CACertsResponse response = estService.getCACerts();
            // A response without certificates yields an empty array rather than null.
            caCertificates = response.hasCertificates() ? ESTService.storeToArray(response.getCertificateStore()) : new X509CertificateHolder[0];
            if (!response.isTrusted()) {
                log.warn("The CA certificates were received without verifying the server (bootstrap). Check them before trusting them.");
            }
        } catch (Exception e) {
            // Clearing here keeps the anchors of an earlier successful call from outliving a
            // failed one.
            caCertificates = new X509CertificateHolder[0];
            throw new CertificateOperationException(e);
        } finally {
            logHttp.restoreStdErrorOut();
        }

        log.info(String.format("%d CA certificate(s) received.", caCertificates.length));
        return caCertificates;
    }

    /**
     * Enrolls (/simpleenroll) or re-enrolls (/simplereenroll) a certificate for the key pair and the request
     * details of the configuration.
     *
     * @return the enrolled certificate
     */
    public X509CertificateHolder requestCertificateEnrollment(boolean reEnroll) {
        ConfigBean config = Configurator.getInstance().getConfig();
        Log log = Log.getInstance(Component.VisualEST);
        String operation = reEnroll ? "re-enrollment" : "enrollment";

        // The key pair is kept in leafKeyPair only if the enrollment completes.
        KeyPair keyPair = ClientUtils.getKeyPairForCsr();
        PKCS10CertificationRequestBuilder csrBuilder = ClientUtils.getPKCS10CertificationRequestBuilder(keyPair);
        ContentSigner signer;
        try {
            // The signature algorithm is derived from the private key's algorithm, and signing
            // goes through the Bouncy Castle provider.
            signer = new JcaContentSignerBuilder(ClientUtils.getCsrSignatureAlgorithm(keyPair.getPrivate().getAlgorithm()))
                    .setProvider(BouncyCastleProvider.PROVIDER_NAME)
                    .build(keyPair.getPrivate());
        } catch (OperatorCreationException e) {
            throw new CertificateOperationException(e);
        }

        // The empty check runs before any connection, so enrollment never starts against an
        // unverified server.
        Set<TrustAnchor> trustAnchors = ClientUtils.getTrustAnchors(getTrustAnchors());
        if (trustAnchors == null || trustAnchors.isEmpty()) {
            throw new IllegalStateException("There are no trust anchors to verify the server: Connect first or set a trust anchors file.");
        }
        // The trust manager validates the server against the anchors; a client certificate is
        // presented only when certificate authentication is enabled.
        ESTService estService = createEstService(config, JcaJceUtils.getCertPathTrustManager(trustAnchors, null), config.getAuthCertEnabled());

        ESTAuth auth = null;
        if (config.getAuthHttpEnabled()) {
            String realm = config.getAuthHttpRealm();
            // A blank realm becomes null and any other realm is stripped, e.g. " corp " becomes
            // "corp".
            auth = new HttpAuth(realm == null || realm.isBlank() ? null : realm.strip(), config.getAuthHttpUsername(), config.getAuthHttpPassword().toCharArray());
        }

        log.info(String.format("Requesting certificate %s from 'https://%s'%s.", operation, config.getServerEstUrl(), config.getPopEnabled() ? " with Proof of Possession" : ""));
        EnrollmentResponse response;
        Log logHttp = Log.getInstance(Component.HTTP);
        logHttp.captureStdErrOut();
        try {
            // With proof of possession, the builder and signer are passed unbuilt so the service
            // can add the TLS channel binding before signing the CSR.
            if (config.getPopEnabled()) {
                response = estService.simpleEnrollPoP(reEnroll, csrBuilder, signer, auth);
            } else {
                response = estService.simpleEnroll(reEnroll, csrBuilder.build(signer), auth);
            }
        } catch (Exception e) {
            throw new CertificateOperationException(e);
        } finally {
            logHttp.restoreStdErrorOut();
        }

        // A response that is not completed or carries no store raises an error and leaves the
        // previous leaf certificate and key pair in place.
        if (!response.isCompleted() || response.getStore() == null) {
            throw new CertificateOperationException(String.format("The server accepted the certificate %s, but has not issued the certificate yet.", operation));
        }
        // Both fields are updated together, after success only, so the certificate and its key
        // pair always match.
        leafCertificates = ESTService.storeToArray(response.getStore());
        leafKeyPair = keyPair;

        log.info(String.format("Certificate %s succeeded: '%s'.", operation, CryptoUtils.getCertificateDisplayName(getLeafCertificate())));
        return getLeafCertificate();
    }

    /**
     * Builds the EST service with the connection settings of the configuration.
     */
    private ESTService createEstService(ConfigBean config, X509TrustManager[] trustManagers, boolean useClientCertificate) {
        String userAgent = config.getUserAgent();
        JsseESTServiceBuilder builder = new JsseESTServiceBuilder(config.getServerRootURL(), trustManagers) {
            @Override
            public ESTService build() {
                // Without a User-Agent, the default build is returned unchanged.
                if (userAgent == null || userAgent.isBlank()) {
                    return super.build();
                }
                // the first build makes the default client provider, which then sends each request with the User-Agent
                super.build();
                // clientProvider is only set by the first super.build(); the provider is wrapped
                // after that call and built again, so the returned service uses the wrapper.
                ESTClientProvider defaultProvider = clientProvider;
                clientProvider = new ESTClientProvider() {
                    @Override
                    public ESTClient makeClient() throws ESTException {
                        ESTClient client = defaultProvider.makeClient();
                        // Each request is copied with the User-Agent header set before it is
                        // passed to the default client.
                        return request -> client.doRequest(new ESTRequestBuilder(request).setHeader("User-Agent", userAgent).build());
                    }

                    @Override
                    public boolean isTrusted() {
                        // Trust is delegated, so responses report the same isTrusted value as
                        // without the wrapper.
                        return defaultProvider.isTrusted();
                    }
                };
                return super.build();
            }
        };

        builder.withProvider(new BouncyCastleJsseProvider())
                .withChannelBindingProvider(new ChannelBindingProvider() {
                    // tls-unique exists up to TLS 1.2 only
                    @Override
                    public boolean canAccessChannelBinding(Socket socket) {
                        // Binding is offered only on a Bouncy Castle socket whose connection
                        // yields a tls-unique value; any other socket gets false.
                        return socket instanceof BCSSLSocket && ((BCSSLSocket) socket).getConnection().getChannelBinding(TLS_UNIQUE) != null;
                    }

                    @Override
                    public byte[] getChannelBinding(Socket socket, String binding) {
                        return ((BCSSLSocket) socket).getConnection().getChannelBinding(binding);
                    }
                })
                .withTimeout(config.getTimeout() * 1000);

        if (config.getTlsVersion() != null && !config.getTlsVersion().isBlank() && !config.getTlsVersion().equalsIgnoreCase(TLS_ALL_VERSIONS)) {
            builder.withTLSVersion(config.getTlsVersion());
        }
        if (config.getNoNameVerifier()) {
            // When name verification is turned off, every host name is accepted.
            builder.withHostNameAuthorizer((name, session) -> true);
        }
        if (useClientCertificate) {
            builder.withKeyManagers(ClientUtils.getKeyManagerForCertAuth());
        }
        if (config.getCaLabel() != null && !config.getCaLabel().isBlank()) {
            // A null or blank label adds no label, and a set label is stripped first.
            builder.withLabel(config.getCaLabel().strip());
        }
        return builder.build();
    }
}
