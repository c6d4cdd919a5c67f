/*
 * Holds the application's settings as JavaFX observable properties. They are grouped into EST
 * server connection, PKI and CSR data, EST authentication, advanced options, preferences and two
 * transient operation-step flags. Each field has a property accessor that UI controls can bind to,
 * a getter, and a setter that returns this so calls can be chained. Fields marked @Expose are the
 * ones Gson keeps when its builder excludes unexposed fields; passwords and key store data carry
 * @ExposeOnlyInTestMode instead, and the step flags carry no annotation. A few methods derive
 * values from several fields: the two URL builders combine FQDN, port and CA label, and the list
 * setters flatten UI rows into one comma-separated string.
 */
package com.galtenix.visualest.config.bean;

import com.google.gson.annotations.Expose;
import com.galtenix.visualest.config.ExposeOnlyInTestMode;
import com.galtenix.visualest.config.enums.ApplicationTheme;
import com.galtenix.visualest.config.enums.CertificateAuthenticationSource;
import com.galtenix.visualest.config.enums.PrivateKeySource;
import com.galtenix.visualest.crypto.CryptoUtils;
import com.galtenix.visualest.ui.UIUtils;
import com.galtenix.visualest.ui.enums.TrustAnchorsMode;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Iterator;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

import org.bouncycastle.asn1.x500.X500Name;

/**
 * Setters are final and return this, so a bean can be filled fluently, for example new
 * ConfigBean().setServerFQDN(host).setServerPort(8443).setCaLabel(label).
 */
public class ConfigBean {
    // --- EST server ---

    // Server FQDN and port
    @Expose
    private final StringProperty serverFQDN = new SimpleStringProperty("");

    /**
     * The live property object is returned, not a copy, so a control bound to it sees values set
     * through setServerFQDN and writes back into this bean.
     */
    public StringProperty serverFQDNProperty() { return serverFQDN; }

    public final String getServerFQDN() { return serverFQDN.get(); }

    public final ConfigBean setServerFQDN(String serverFQDN){
        this.serverFQDN.set(serverFQDN);
        return this;
    }

    /**
     * Defaults to 443 and is read by both URL builders below together with serverFQDN.
     */
    @Expose
    private final IntegerProperty serverPort = new SimpleIntegerProperty(443);

    public IntegerProperty serverPortProperty() { return serverPort; }

    public final int getServerPort() { return serverPort.get(); }

    public final ConfigBean setServerPort(int value) {
        serverPort.set(value);
        return this;
    }

    /**
     * Text variant for input fields: " 8443 " is stripped and stored as 8443, while "84a" or a
     * null value throws inside the try and leaves the previous port in place. No range check is
     * made, so "0" or "70000" are stored as given.
     */
    public ConfigBean setServerPort(String value) {
        try {
            // strip() removes all Unicode whitespace at both ends, which is wider than trim().
            serverPort.set(Integer.parseInt(value.strip()));
        } catch (Exception e) {
            // no update of serverPort field
        }
        return this;
    }

    // Server CA Label (optional)
    @Expose
    private final StringProperty caLabel = new SimpleStringProperty("");

    public StringProperty caLabelProperty() { return caLabel; }

    public final String getCaLabel() { return caLabel.get(); }

    public final ConfigBean setCaLabel(String caLabel) {
        caLabelProperty().set(caLabel);
        return this;
    }

    /**
     * Differs from getServerEstUrl only in what it hands to UIUtils: the CA label is replaced by
     * "" and the last flag is false, so the configured label never reaches the result.
     */
    public String getServerRootURL () {
        return UIUtils.getServerEstUrl(serverFQDN.get(), serverPort.get(), "", false);
    }

    /**
     * Built from the current property values on every call; nothing is cached, so later changes to
     * FQDN, port or label show up at once.
     */
    public String getServerEstUrl() {
        return UIUtils.getServerEstUrl(serverFQDN.get(), serverPort.get(), caLabel.get(), true);
    }

    // TLS versions
    @Expose
    private final StringProperty tlsVersion = new SimpleStringProperty("all versions");

    public StringProperty tlsVersionProperty() { return tlsVersion; }

    /**
     * The default is the literal text "all versions" rather than an empty string.
     */
    public final String getTlsVersion() { return tlsVersion.get(); }

    public final ConfigBean setTlsVersion(String tlsVersion) {
        this.tlsVersion.set(tlsVersion);
        return this;
    }

    // Hostname verifier
    @Expose
    private final BooleanProperty noNameVerifier = new SimpleBooleanProperty(true);

    public BooleanProperty noNameVerifierProperty() { return noNameVerifier; }

    /**
     * Returns a boxed Boolean, but since it unboxes from a primitive property it is never null;
     * the default is true.
     */
    public final Boolean getNoNameVerifier() { return noNameVerifier.get(); }

    public final ConfigBean setNoNameVerifier(boolean noNameVerifier) {
        this.noNameVerifier.set(noNameVerifier);
        return this;
    }

    // Socket timeout
    @Expose
    private final IntegerProperty timeout = new SimpleIntegerProperty(0);

    /**
     * Starts at 0; no check limits the values setTimeout accepts.
     */
    public IntegerProperty timeoutProperty() { return timeout; }

    public final int getTimeout() { return timeout.get(); }

    public final ConfigBean setTimeout(int value){
        timeout.set(value);
        return this;
    }

    // --- PKI configuration---

    // Private key (PEM or key store file)
    @Expose
    private final StringProperty privateKeyPemOrKeyStoreFile = new SimpleStringProperty("");

    public StringProperty privateKeyPemOrKeyStoreFileProperty() { return privateKeyPemOrKeyStoreFile; }

    public final String getPrivateKeyPemOrKeyStoreFile() { return privateKeyPemOrKeyStoreFile.get(); }

    public final ConfigBean setPrivateKeyPemOrKeyStoreFile(String privateKeyPemOrKeyStoreFile) {
        this.privateKeyPemOrKeyStoreFile.set(privateKeyPemOrKeyStoreFile);
        return this;
    }

    @ExposeOnlyInTestMode
    private final StringProperty privateKeyPemOrKeyStoreFilePass = new SimpleStringProperty("");

    public StringProperty privateKeyPemOrKeyStoreFilePassProperty() { return privateKeyPemOrKeyStoreFilePass; }

    public final String getPrivateKeyPemOrKeyStoreFilePass() { return privateKeyPemOrKeyStoreFilePass.get(); }

    public final ConfigBean setPrivateKeyPemOrKeyStoreFilePass(String privateKeyPemOrKeyStoreFilePass) {
        this.privateKeyPemOrKeyStoreFilePass.set(privateKeyPemOrKeyStoreFilePass);
        return this;
    }

    // Subject DN
    @Expose
    private final StringProperty csrSubject = new SimpleStringProperty("");

    public StringProperty csrSubjectProperty() { return csrSubject; }

    public final String getCsrSubject() { return csrSubject.get(); }

    public final ConfigBean setCsrSubject(String csrSubject) {
        this.csrSubject.set(csrSubject);
        return this;
    }

    /**
     * Parsed from the current subject text on each call with BouncyCastle's X500Name string
     * constructor; the result is not stored.
     */
    public X500Name getCsrSubjectAsX500Name() { return new X500Name(csrSubject.get()); }

    /**
     * Replaces csrSubject with the UI rows flattened into one string: rows whose value is null or
     * blank are dropped and the rest are joined by ", " using each row's toString(). For three
     * rows with values "srv", "" and "DE", the first and third row strings are joined with ", "
     * and the middle one disappears. An empty list, or one with only blank values, stores "".
     */
    public final ConfigBean setCsrSubjectDNAsObservableList(ObservableList<SubjectDNEntry> csrSubjectDN) {
        StringBuilder sb = new StringBuilder();
        Iterator<SubjectDNEntry> subjectDNIter = csrSubjectDN.iterator();
        // The first element is fetched up front, or null for an empty list; null is the end
        // marker, so a null element in the list also ends the walk.
        SubjectDNEntry entry = subjectDNIter.hasNext() ? subjectDNIter.next() : null;
        while (entry != null) {
            // Each branch advances the iterator exactly once, so every row is visited once whether
            // or not it is kept.
            if (entry.getValue() != null && !entry.getValue().isBlank()) {
                // append "," only between non-empty RDNs
                if (sb.length() > 0) sb.append(", ");
                sb.append(entry.toString());
                entry = subjectDNIter.hasNext() ? subjectDNIter.next() : null;
            } else {
                entry = subjectDNIter.hasNext() ? subjectDNIter.next() : null;
            }
            if (entry == null)
                break;
        }
        // Overwrites the previous subject entirely; earlier text is never merged with the new
        // rows.
        csrSubject.set(sb.toString());
        return this;
    }

    // Subject Alternative Names (SAN)
    @Expose
    private final StringProperty csrSans = new SimpleStringProperty("");

    public StringProperty csrSansProperty() { return csrSans; }

    public final String getCsrSans() { return csrSans.get(); }

    public final ConfigBean setCsrSans(String csrSans) {
        this.csrSans.set(csrSans);
        return this;
    }

    /**
     * Same flattening as for the subject DN: SAN rows with a null or blank value are skipped and
     * the others are joined by ", ". An empty list stores "".
     */
    public final ConfigBean setCsrSansAsObservableList(ObservableList<SanEntry> csrSans) {
        StringBuilder sb = new StringBuilder();
        Iterator<SanEntry> sansIter = csrSans.iterator();
        SanEntry entry = sansIter.hasNext() ? sansIter.next() : null;
        while (entry != null) {
            if (entry.getValue() != null && !entry.getValue().isBlank()) {
                // append "," only between non-empty SANs
                if (sb.length() > 0) sb.append(", ");
                sb.append(entry.toString());
                entry = sansIter.hasNext() ? sansIter.next() : null;
            } else {
                entry = sansIter.hasNext() ? sansIter.next() : null;
            }
            if (entry == null)
                break;
        }
        // The parameter shadows the field, so this. is required here; without it the call would
        // target the list argument's type and not compile.
        this.csrSans.set(sb.toString());
        return this;
    }

    // CSR attribute with challenge password
    @Expose
    private final StringProperty csrChallengePassword = new SimpleStringProperty("");

    public StringProperty csrChallengePasswordProperty() { return csrChallengePassword; }

    public final String getCsrChallengePassword() { return csrChallengePassword.get(); }

    public final ConfigBean setCsrChallengePassword(String csrChallengePassword) {
        this.csrChallengePassword.set(csrChallengePassword);
        return this;
    }

    // --- EST authentication ---

    // Certificate authentication
    @Expose
    private final BooleanProperty authCertEnabled = new SimpleBooleanProperty(false);

    public BooleanProperty authCertEnabledProperty() { return authCertEnabled; }

    public final Boolean getAuthCertEnabled() { return authCertEnabled.get(); }

    public final ConfigBean setAuthCertEnabled(boolean authCertEnabled) {
        this.authCertEnabled.set(authCertEnabled);
        return this;
    }

    // Authentication certificate key store data - base64 encoded
    // and the key store password
    @ExposeOnlyInTestMode
    private final StringProperty authCertKeyStoreData = new SimpleStringProperty();

    /**
     * Unlike most string fields, this property is created without an initial value, so
     * getAuthCertKeyStoreData returns null until something is set.
     */
    public final StringProperty authCertKeyStoreDataProperty() {
        return authCertKeyStoreData;
    }

    public final String getAuthCertKeyStoreData() {
        return authCertKeyStoreData.get();
    }

    public final ConfigBean setAuthCertKeyStoreData(String authCertKeyStoreData) {
        this.authCertKeyStoreData.set(authCertKeyStoreData);
        return this;
    }

    /**
     * Returns null when the stored data is null or blank, without reading the password. Otherwise
     * the text is decoded with the basic Base64 decoder, which throws IllegalArgumentException on
     * characters outside the alphabet such as line breaks. The bytes are then loaded by
     * CryptoUtils using the password held in authCertKeyStoreDataPassword, so both fields must be
     * set before this call.
     */
    public final KeyStore getAuthCertKeyStoreDataAsKeyStore() {
        if (getAuthCertKeyStoreData() != null && !getAuthCertKeyStoreData().isBlank()) {
            byte[] certData = Base64.getDecoder().decode(getAuthCertKeyStoreData());
            return CryptoUtils.loadKeyStoreFromStream(new ByteArrayInputStream(certData), getAuthCertKeyStoreDataPassword());
        }
        return null;
    }

    @ExposeOnlyInTestMode
    private final StringProperty authCertKeyStoreDataPassword = new SimpleStringProperty("");

    public StringProperty authCertKeyStoreDataPasswordProperty() { return authCertKeyStoreDataPassword; }

    public final String getAuthCertKeyStoreDataPassword() {
        return authCertKeyStoreDataPassword.get();
    }

    public final ConfigBean setAuthCertKeyStoreDataPassword(String authCertKeyStoreDataPassword) {
        this.authCertKeyStoreDataPassword.set(authCertKeyStoreDataPassword);
        return this;
    }

    // HTTP/basic authentication
    @Expose
    private final BooleanProperty authHttpEnabled = new SimpleBooleanProperty(false);

    public BooleanProperty authHttpEnabledProperty() { return authHttpEnabled; }

    /**
     * Boxed getter backed by a primitive property, so it is never null; it starts false.
     */
    public final Boolean getAuthHttpEnabled() { return authHttpEnabled.get(); }

    public final ConfigBean setAuthHttpEnabled(boolean authHttpEnabled) {
        this.authHttpEnabled.set(authHttpEnabled);
        return this;
    }

    @Expose
    private final StringProperty authHttpRealm = new SimpleStringProperty("");

    public StringProperty authHttpRealmProperty() { return authHttpRealm; }

    public final String getAuthHttpRealm() { return authHttpRealm.get(); }

    public final ConfigBean setAuthHttpRealm(String authHttpRealm) {
        this.authHttpRealm.set(authHttpRealm);
        return this;
    }

    @Expose
    private final StringProperty authHttpUsername = new SimpleStringProperty("");

    public StringProperty authHttpUsernameProperty() { return authHttpUsername; }

    public final String getAuthHttpUsername() { return authHttpUsername.get(); }

    public final ConfigBean setAuthHttpUsername(String authHttpUsername) {
        this.authHttpUsername.set(authHttpUsername);
        return this;
    }

    @ExposeOnlyInTestMode
    private final StringProperty authHttpPassword = new SimpleStringProperty("");

    public StringProperty authHttpPasswordProperty() { return authHttpPassword; }

    public final String getAuthHttpPassword() { return authHttpPassword.get(); }

    public final ConfigBean setAuthHttpPassword(String authHttpPassword) {
        this.authHttpPassword.set(authHttpPassword);
        return this;
    }

    // Proof of Possession flag
    @Expose
    private final BooleanProperty popEnabled = new SimpleBooleanProperty(true);

    public BooleanProperty popEnabledProperty() { return popEnabled; }

    /**
     * Starts true, unlike the two authentication switches, which start false.
     */
    public final Boolean getPopEnabled() { return popEnabled.get(); }

    public final ConfigBean setPopEnabled(boolean popEnabled) {
        this.popEnabled.set(popEnabled);
        return this;
    }

    /**
     * Advanced / optional configuration
     */

    // The value of the HTTP User-Agent header field
    @Expose
    private final StringProperty userAgent = new SimpleStringProperty("");

    public StringProperty userAgentProperty() { return userAgent; }

    public final String getUserAgent() { return userAgent.get(); }

    /**
     * The value is stripped before storing, so " agent/1 " is saved as "agent/1". A null argument
     * throws NullPointerException before the property changes.
     */
    public final ConfigBean setUserAgent(String userAgent) {
        this.userAgent.set(userAgent.strip());
        return this;
    }

    // The certificate and private key will be generated using
    // this key algorithm
    @Expose
    private final StringProperty keyAlgorithm = new SimpleStringProperty("");

    public StringProperty keyAlgorithmProperty() { return keyAlgorithm; }

    public final String getKeyAlgorithm() { return keyAlgorithm.get(); }

    public final ConfigBean setKeyAlgorithm(String keyAlgorithm) {
        this.keyAlgorithm.set(keyAlgorithm);
        return this;
    }

    // Key size (if the key algorithm is RSA) or Curve (if ECDSA)
    @Expose
    private final StringProperty keySizeCurve = new SimpleStringProperty("");

    public StringProperty keySizeCurveProperty() { return keySizeCurve; }

    public final String getKeySizeCurve() { return keySizeCurve.get(); }

    public final ConfigBean setKeySizeCurve(String keySizeCurve) {
        this.keySizeCurve.set(keySizeCurve);
        return this;
    }

    // Source of the private key for the certificate request
    @Expose
    private final ObjectProperty<PrivateKeySource> privateKeySource = new SimpleObjectProperty<>(PrivateKeySource.GENERATE_NEW);

    /**
     * Defaults to PrivateKeySource.GENERATE_NEW; the setter accepts null.
     */
    public ObjectProperty<PrivateKeySource> privateKeySourceProperty() { return privateKeySource; }

    public final PrivateKeySource getPrivateKeySource() { return privateKeySource.get(); }

    public final ConfigBean setPrivateKeySource(PrivateKeySource privateKeySource) {
        this.privateKeySource.set(privateKeySource);
        return this;
    }

    // Source of the certificate the EST client uses
    // to authenticate to the server
    @Expose
    private final ObjectProperty<CertificateAuthenticationSource> certificateAuthenticationSource = new SimpleObjectProperty<>(CertificateAuthenticationSource.LOAD_FROM_STORE);

    /**
     * Defaults to CertificateAuthenticationSource.LOAD_FROM_STORE; the setter accepts null.
     */
    public ObjectProperty<CertificateAuthenticationSource> certificateAuthenticationSourceProperty() {return certificateAuthenticationSource;}

    public final CertificateAuthenticationSource getCertificateAuthenticationSource() { return certificateAuthenticationSource.get(); }

    public final ConfigBean setCertificateAuthenticationSource(CertificateAuthenticationSource certificateAuthenticationSource) {
        this.certificateAuthenticationSource.set(certificateAuthenticationSource);
        return this;
    }

    /**
     * Preferences
     */

    // Log filter settings
    @Expose
    private final StringProperty logFilterText = new SimpleStringProperty("");

    public StringProperty logFilterTextProperty() { return logFilterText; }

    public final String getLogFilterText() { return logFilterText.get(); }

    public final ConfigBean setLogFilterText(String logFilterText) {
        this.logFilterText.set(logFilterText);
        return this;
    }

    /**
     * This flag and the next four level flags all start true and are independent; no setter
     * changes another flag.
     */
    @Expose
    private final BooleanProperty logFilterLevelInfo = new SimpleBooleanProperty(true);

    public BooleanProperty logFilterLevelInfoProperty() { return logFilterLevelInfo; }

    public final boolean getLogFilterLevelInfo() { return logFilterLevelInfo.get(); }

    public final ConfigBean setLogFilterLevelInfo(boolean logFilterLevelInfo) {
        this.logFilterLevelInfo.set(logFilterLevelInfo);
        return this;
    }

    @Expose
    private final BooleanProperty logFilterLevelDebug = new SimpleBooleanProperty(true);

    public BooleanProperty logFilterLevelDebugProperty() { return logFilterLevelDebug; }

    public final boolean getLogFilterLevelDebug() { return logFilterLevelDebug.get(); }

    public final ConfigBean setLogFilterLevelDebug(boolean logFilterLevelDebug) {
        this.logFilterLevelDebug.set(logFilterLevelDebug);
        return this;
    }

    @Expose
    private final BooleanProperty logFilterLevelTrace = new SimpleBooleanProperty(true);

    public BooleanProperty logFilterLevelTraceProperty() { return logFilterLevelTrace; }

    public final boolean getLogFilterLevelTrace() { return logFilterLevelTrace.get(); }

    public final ConfigBean setLogFilterLevelTrace(boolean logFilterLevelTrace) {
        this.logFilterLevelTrace.set(logFilterLevelTrace);
        return this;
    }

    @Expose
    private final BooleanProperty logFilterLevelWarn = new SimpleBooleanProperty(true);

    public BooleanProperty logFilterLevelWarnProperty() { return logFilterLevelWarn; }

    public final boolean getLogFilterLevelWarn() { return logFilterLevelWarn.get(); }

    public final ConfigBean setLogFilterLevelWarn(boolean logFilterLevelWarn) {
        this.logFilterLevelWarn.set(logFilterLevelWarn);
        return this;
    }

    @Expose
    private final BooleanProperty logFilterLevelError = new SimpleBooleanProperty(true);

    public BooleanProperty logFilterLevelErrorProperty() { return logFilterLevelError; }

    public final boolean getLogFilterLevelError() { return logFilterLevelError.get(); }

    public final ConfigBean setLogFilterLevelError(boolean logFilterLevelError) {
        this.logFilterLevelError.set(logFilterLevelError);
        return this;
    }

    // Path to the custom trust anchor store
    @Expose
    private final StringProperty trustAnchorFile = new SimpleStringProperty("");

    public StringProperty trustAnchorFileProperty() { return trustAnchorFile; }

    /**
     * Stored as plain text; nothing here checks that the path exists or that it matches
     * trustAnchorsMode.
     */
    public final String getTrustAnchorFile() { return trustAnchorFile.get(); }

    public final ConfigBean setTrustAnchorFile(String trustAnchorFile) {
        this.trustAnchorFile.set(trustAnchorFile);
        return this;
    }

    // Trust Anchors mode
    @Expose
    private final ObjectProperty<TrustAnchorsMode> trustAnchorsMode = new SimpleObjectProperty<>(TrustAnchorsMode.NOT_SPECIFIED);

    /**
     * Defaults to TrustAnchorsMode.NOT_SPECIFIED.
     */
    public ObjectProperty<TrustAnchorsMode> trustAnchorsModeProperty() { return trustAnchorsMode; }

    public final TrustAnchorsMode getTrustAnchorsMode() { return trustAnchorsMode.get(); }

    public final ConfigBean setTrustAnchorsMode(TrustAnchorsMode trustAnchorsMode) {
        this.trustAnchorsMode.set(trustAnchorsMode);
        return this;
    }

    // Test Mode
    @Expose
    private final BooleanProperty testModeActivated = new SimpleBooleanProperty(false);

    public BooleanProperty testModeActivatedProperty() { return testModeActivated; }

    /**
     * Boxed getter over a primitive property, never null; test mode starts off.
     */
    public final Boolean getTestModeActivated() { return testModeActivated.get(); }

    public final ConfigBean setTestModeActivated(boolean active) {
        this.testModeActivated.set(active);
        return this;
    }

    // Application GUI theme
    @Expose
    private final ObjectProperty<ApplicationTheme> applicationTheme = new SimpleObjectProperty<>(ApplicationTheme.AUTO);

    /**
     * Defaults to ApplicationTheme.AUTO.
     */
    public ObjectProperty<ApplicationTheme> applicationThemeProperty() { return applicationTheme; }

    public final ApplicationTheme getApplicationTheme() { return applicationTheme.get(); }

    public final ConfigBean setApplicationTheme(ApplicationTheme applicationTheme) {
        this.applicationTheme.set(applicationTheme);
        return this;
    }

    /**
     * EST operations
     */

    // EST operation step 1 flag (not persisted)
    private final BooleanProperty estOperationStep1 = new SimpleBooleanProperty(true);

    /**
     * Step 1 starts true and step 2 starts false; the setters do not keep the two flags exclusive,
     * so both can be true or both false at once.
     */
    public BooleanProperty estOperationStep1Property() { return estOperationStep1; }

    public final boolean getEstOperationStep1() { return estOperationStep1.get(); }

    public final ConfigBean setEstOperationStep1(boolean estOperationStep1) {
        this.estOperationStep1.set(estOperationStep1);
        return this;
    }

    // EST operation step 2 flag (not persisted)
    private final BooleanProperty estOperationStep2 = new SimpleBooleanProperty(false);

    public BooleanProperty estOperationStep2Property() { return estOperationStep2; }

    public final boolean getEstOperationStep2() { return estOperationStep2.get(); }

    public final ConfigBean setEstOperationStep2(boolean estOperationStep2) {
        this.estOperationStep2.set(estOperationStep2);
        return this;
    }
}
