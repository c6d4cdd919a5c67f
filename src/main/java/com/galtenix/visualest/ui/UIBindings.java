package com.galtenix.visualest.ui;

import com.galtenix.visualest.FXMLController;
import com.galtenix.visualest.config.Configurator;
import com.galtenix.visualest.config.bean.ConfigBean;
import com.galtenix.visualest.config.enums.CertificateAuthenticationSource;
import com.galtenix.visualest.config.enums.PrivateKeySource;
import com.galtenix.visualest.ui.node.ToggleGroupValue;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.Property;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.util.StringConverter;

/**
 * Binds the controls of the main window to the properties of the active configuration ({@link ConfigBean}).
 */
public class UIBindings {

    /**
     * The combo box item shown for "no fixed version". bindTlsVersion maps it to
     * TLS_ALL_VERSIONS_CONFIG and back.
     */
    private static final String TLS_ALL_VERSIONS_ITEM = "All Versions";

    private static final String TLS_ALL_VERSIONS_CONFIG = "all versions";

    /** The configuration the window is bound to at present. */
    private static ConfigBean boundBean = null;

    /** Undo the bindings and listeners made for {@link #boundBean}. */
    private static final List<Runnable> unbindActions = new ArrayList<>();

    /**
     * Binds every control of the main window to its property of the active configuration, both ways. When the
     * window was bound to another configuration before (a configuration has been loaded), those bindings are undone
     * first. Keeps the enabled state of dependent controls, the EST URL label and the title of the authentication
     * pane up to date.
     * @param toggleGroupPrivateKey         The grouped radio button for the private key source.
     * @param toggleGroupCertAuth           The grouped radio button for the certificate to be used to log into.
     * @param titledPaneAuth                The titled pane for authentication.
     * @param titledPaneCsr                 The titled pane for creation of a certificate signing request.
     * @param titledPaneCertEnrollSummary   The titled pane that displays the result certificate of the certificate enrollment.
     */
    public static void adjust(ToggleGroupValue<PrivateKeySource> toggleGroupPrivateKey, ToggleGroupValue<CertificateAuthenticationSource> toggleGroupCertAuth, TitledPane titledPaneAuth, TitledPane titledPaneCsr, TitledPane titledPaneCertEnrollSummary) {
        // Must be read before unbind(), which resets boundBean to null.
        boolean isReload = boundBean != null;
        // Undo the old bindings first. Otherwise each control stays bound to the previous
        // configuration too, and edits would write into both.
        unbind();

        ConfigBean config = Configurator.getInstance().getConfig();
        // The runLater below compares against this to notice that a later adjust has bound another
        // configuration.
        boundBean = config;

        UINodes uiNodes = UINodes.getInstance();
        TitledPane titledPaneAuthCertSummary = (TitledPane) UIUtils.getNodeById(titledPaneAuth, "titledPaneAuthCertSummary");

        // the client authentication certificate of the loaded configuration (at start, HandlerUtils shows it);
        // before binding, since the summary deselects the radio button of the private key source
        if (isReload)
            UIUtils.loadSummaryForCertAuth(titledPaneAuthCertSummary, uiNodes.getRadioButton("radioButtonPKUseFromCertAuth"));

        ComboBox<String> comboBoxKeyAlgorithm = uiNodes.getComboBoxString("comboBoxKeyAlgorithm");
        ComboBox<String> comboBoxKeySizeCurve = uiNodes.getComboBoxString("comboBoxKeySizeCurve");

        // the key size of the configuration, read before binding: a change of the algorithm resets the size
        String keySizeCurve = config.getKeySizeCurve();

        // General: EST server
        bind(uiNodes.getTextField("textFieldFQDN").textProperty(), config.serverFQDNProperty());
        // Bound through a converter. Text that is not a number does not change the port.
        bindInteger(uiNodes.getTextField("textFieldPort").textProperty(), config.serverPortProperty());
        bind(uiNodes.getTextField("textFieldCaLabel").textProperty(), config.caLabelProperty());

        // General: client authentication
        bind(uiNodes.getCheckBox("checkBoxAuthCert").selectedProperty(), config.authCertEnabledProperty());
        // bindBidirectional copies the configuration value into the control first, so every
        // control below shows the loaded configuration.
        bind(toggleGroupCertAuth.valueProperty(), config.certificateAuthenticationSourceProperty());
        bind(uiNodes.getCheckBox("checkBoxAuthHttp").selectedProperty(), config.authHttpEnabledProperty());
        bind(uiNodes.getTextField("textFieldAuthUsername").textProperty(), config.authHttpUsernameProperty());
        bind(FXMLController.passwordFieldAuthPassword.textProperty(), config.authHttpPasswordProperty());
        bind(uiNodes.getTextField("textFieldAuthRealm").textProperty(), config.authHttpRealmProperty());

        // General: certificate request
        bind(uiNodes.getTextField("textFieldCSRSubject").textProperty(), config.csrSubjectProperty());
        bind(uiNodes.getTextField("textFieldCsrSan").textProperty(), config.csrSansProperty());
        bind(uiNodes.getTextField("passwordFieldCsrChallengePassword").textProperty(), config.csrChallengePasswordProperty());
        bind(toggleGroupPrivateKey.valueProperty(), config.privateKeySourceProperty());
        bind(comboBoxKeyAlgorithm.valueProperty(), config.keyAlgorithmProperty());
        // Binding the size copies the configured size in, but the algorithm listener further down
        // resets it later. That is why keySizeCurve was saved above.
        bind(comboBoxKeySizeCurve.valueProperty(), config.keySizeCurveProperty());
        bind(uiNodes.getTextField("textFieldLoadPK").textProperty(), config.privateKeyPemOrKeyStoreFileProperty());
        bind(FXMLController.passwordFieldLoadPKPass.textProperty(), config.privateKeyPemOrKeyStoreFilePassProperty());

        // Settings
        bindTlsVersion(uiNodes.getComboBoxString("comboBoxTls"), config.tlsVersionProperty());
        bind(uiNodes.getCheckBox("checkBoxNoNameVerifier").selectedProperty(), config.noNameVerifierProperty());
        bindInteger(uiNodes.getTextField("textFieldTimeout").textProperty(), config.timeoutProperty());
        bind(uiNodes.getTextField("textFieldUserAgent").textProperty(), config.userAgentProperty());
        bind(uiNodes.getCheckBox("checkBoxPopEnabled").selectedProperty(), config.popEnabledProperty());
        bind(uiNodes.getTextField("textFieldTrustAnchorsFilePath").textProperty(), config.trustAnchorFileProperty());
        bind(uiNodes.getComboBoxTrustAnchoresMode("comboBoxTrustAnchoresMode").valueProperty(), config.trustAnchorsModeProperty());

        // File -> Theme (a change of the theme restyles the window)
        bind(UIAdjustUtils.toggleGroupTheme.valueProperty(), config.applicationThemeProperty());

        // Log filter (read by LogUtils.isEntryAllowed from the configuration)
        bind(uiNodes.getTextField("textFieldLogFilter").textProperty(), config.logFilterTextProperty());
        bind(uiNodes.getCheckBox("checkBoxFilterLogLevelDebug").selectedProperty(), config.logFilterLevelDebugProperty());
        bind(uiNodes.getCheckBox("checkBoxFilterLogLevelInfo").selectedProperty(), config.logFilterLevelInfoProperty());
        bind(uiNodes.getCheckBox("checkBoxFilterLogLevelWarn").selectedProperty(), config.logFilterLevelWarnProperty());
        bind(uiNodes.getCheckBox("checkBoxFilterLogLevelError").selectedProperty(), config.logFilterLevelErrorProperty());
        bind(uiNodes.getCheckBox("checkBoxFilterLogLevelTrace").selectedProperty(), config.logFilterLevelTraceProperty());

        // enabled state of the controls that depend on a choice
        List<Node> nodesCertAuth = List.of(uiNodes.getRadioButton("radioButtonAuthCertImported"), uiNodes.getRadioButton("radioButtonAuthCertEnrolled"));
        List<Node> nodesCertAuthImported = List.of(uiNodes.getButton("buttonAuthCertImport"), titledPaneAuthCertSummary);
        List<Node> nodesHttpAuth = List.of(uiNodes.getTextField("textFieldAuthUsername"), uiNodes.getTextField("textFieldAuthRealm"), FXMLController.passwordFieldAuthPassword);
        List<Node> nodesKeyGenerate = List.of(comboBoxKeyAlgorithm, comboBoxKeySizeCurve, uiNodes.getLabel("labelPrivateKeySizeCurve"));
        List<Node> nodesKeyFromFile = List.of(uiNodes.getTextField("textFieldLoadPK"), uiNodes.getButton("buttonLoadPKBrowse"), FXMLController.passwordFieldLoadPKPass);
        // Reads the configuration, not the controls. Both hold the same values because the
        // bindings go both ways.
        Runnable adjustEnabledNodes = () -> {
            setDisable(nodesCertAuth, !config.getAuthCertEnabled());
            // The import button and the summary need both conditions: certificate authentication
            // on, and the certificate loaded from a store.
            setDisable(nodesCertAuthImported, !config.getAuthCertEnabled()
                    || config.getCertificateAuthenticationSource() != CertificateAuthenticationSource.LOAD_FROM_STORE);
            setDisable(nodesHttpAuth, !config.getAuthHttpEnabled());
            setDisable(nodesKeyGenerate, config.getPrivateKeySource() != PrivateKeySource.GENERATE_NEW);
            setDisable(nodesKeyFromFile, config.getPrivateKeySource() != PrivateKeySource.LOAD_FROM_STORE_FILE);
        };
        // listen records how to remove each listener, so unbind() detaches these on the next load.
        listen(adjustEnabledNodes, config.authCertEnabledProperty(), config.certificateAuthenticationSourceProperty(),
                config.authHttpEnabledProperty(), config.privateKeySourceProperty());

        // EST URL built from server, port and CA label
        Label labelServerEstUrl = uiNodes.getLabel("labelServerEstUrl");
        Runnable adjustEstUrl = () -> {
            // getServerEstUrl can throw, for example on a bad port or FQDN. The error message then
            // replaces the URL in the label.
            try {
                labelServerEstUrl.setText("https://" + config.getServerEstUrl());
            } catch (Exception e) {
                labelServerEstUrl.setText(UIUtils.getMessageWithoutClassName(e));
            }
        };
        listen(adjustEstUrl, config.serverFQDNProperty(), config.serverPortProperty(), config.caLabelProperty());

        // title of the authentication pane
        Runnable adjustAuthTitle = () -> UIUtils.setTitledPaneAuthTitle(titledPaneAuth, titledPaneAuthCertSummary);
        listen(adjustAuthTitle, config.authCertEnabledProperty(), config.certificateAuthenticationSourceProperty(),
                config.authHttpEnabledProperty(), config.authHttpUsernameProperty(), config.authHttpPasswordProperty());

        // sizes or curves of the chosen key algorithm
        listen(() -> {
            // A cleared algorithm (null) has no sizes or curves to offer, so nothing is adjusted.
            if (comboBoxKeyAlgorithm.getValue() != null)
                UIAdjustUtils.adjustComboBoxKeySize();
        }, comboBoxKeyAlgorithm.valueProperty());

        // The listeners fire only on later changes. The values just copied in by the bindings need
        // one explicit run each.
        adjustEnabledNodes.run();
        adjustEstUrl.run();
        adjustAuthTitle.run();

        if (config.getKeyAlgorithm() != null) {
            UIAdjustUtils.adjustComboBoxKeySize();
            // adjustComboBoxKeySize() sets the default size in a runLater: put the configured one back after it
            Platform.runLater(() -> {
                // Skipped if another configuration was bound in the meantime, or if the saved size
                // is not offered for this algorithm.
                if (boundBean == config && comboBoxKeySizeCurve.getItems().contains(keySizeCurve))
                    comboBoxKeySizeCurve.setValue(keySizeCurve);
            });
        }
    }

    private static void unbind() {
        // Calling unbind() twice is harmless: the list is cleared after the first run.
        for (Runnable unbindAction : unbindActions)
            unbindAction.run();
        unbindActions.clear();
        boundBean = null;
    }

    private static <T> void bind(Property<T> nodeProperty, Property<T> beanProperty) {
        nodeProperty.bindBidirectional(beanProperty);
        // Pairs each binding with its undo. Without it, a reload would leave the controls bound to
        // the old configuration.
        unbindActions.add(() -> nodeProperty.unbindBidirectional(beanProperty));
    }

    /**
     * Binds a text to an integer; a text that is not a number leaves the integer as it is.
     */
    private static void bindInteger(StringProperty textProperty, IntegerProperty beanProperty) {
        // The text takes the configuration's number at once. Later edits go through fromString.
        Bindings.bindBidirectional(textProperty, beanProperty, new StringConverter<Number>() {
            @Override
            public String toString(Number value) {
                // A null number shows as empty text.
                return value == null ? "" : String.valueOf(value.intValue());
            }

            @Override
            public Number fromString(String text) {
                try {
                    // Surrounding spaces are ignored: " 443 " gives 443.
                    return Integer.parseInt(text.strip());
                } catch (NumberFormatException | NullPointerException e) {
                    // Non-numeric, out-of-range or null text keeps the current value. "44x" or
                    // "99999999999" leaves 443 as 443.
                    return beanProperty.get();
                }
            }
        });
        unbindActions.add(() -> Bindings.unbindBidirectional(textProperty, beanProperty));
    }

    /**
     * Binds the TLS version combo box; its item "All Versions" is "all versions" in the configuration.
     */
    private static void bindTlsVersion(ComboBox<String> comboBoxTls, StringProperty beanProperty) {
        // A cleared combo box (null) does not write into the configuration.
        ChangeListener<String> listenerComboBox = (observable, oldValue, newValue) -> {
            if (newValue != null)
                beanProperty.set(newValue.equalsIgnoreCase(TLS_ALL_VERSIONS_ITEM) ? TLS_ALL_VERSIONS_CONFIG : newValue);
        };
        // Setting the same item again raises no change event, so the two listeners do not loop.
        ChangeListener<String> listenerBean = (observable, oldValue, newValue) -> comboBoxTls.setValue(getTlsItem(comboBoxTls, newValue));

        // Set before the listeners are added, so this first value is not written back into the
        // configuration.
        comboBoxTls.setValue(getTlsItem(comboBoxTls, beanProperty.get()));
        comboBoxTls.valueProperty().addListener(listenerComboBox);
        beanProperty.addListener(listenerBean);
        unbindActions.add(() -> {
            comboBoxTls.valueProperty().removeListener(listenerComboBox);
            beanProperty.removeListener(listenerBean);
        });
    }

    private static String getTlsItem(ComboBox<String> comboBoxTls, String tlsVersion) {
        // No version configured (null or blank) shows as "All Versions".
        if (tlsVersion == null || tlsVersion.isBlank())
            return TLS_ALL_VERSIONS_ITEM;
        for (String item : comboBoxTls.getItems()) {
            // Case-insensitive match: "all versions" maps back to the item "All Versions".
            if (item.equalsIgnoreCase(tlsVersion))
                return item;
        }
        // An unknown version is shown as it is, even though it is not among the items.
        return tlsVersion;
    }

    private static void listen(Runnable action, ObservableValue<?>... observables) {
        // One listener for all given observables. A change of any of them runs the action once.
        ChangeListener<Object> listener = (observable, oldValue, newValue) -> action.run();
        for (ObservableValue<?> observable : observables) {
            observable.addListener(listener);
            // One undo per observable, because the listener was added to each separately.
            unbindActions.add(() -> observable.removeListener(listener));
        }
    }

    /**
     * Applies the same disabled state to every node in the list.
     */
    private static void setDisable(List<Node> nodes, boolean disable) {
        for (Node node : nodes)
            node.setDisable(disable);
    }
}
