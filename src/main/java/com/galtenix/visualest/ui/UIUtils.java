/*
 * Gathers static JavaFX helpers used across the application's screens. They find nodes by id in a
 * node graph, read grid and table contents, and fill certificate summary panes. They also apply
 * the light or dark stylesheet and turn user text into EST URLs, SAN lists and subject DN lists.
 * setTitledPaneStatus marks a summary pane as failed or not and stores that flag as the pane's
 * user data. setTitledPaneAuthTitle later reads that flag together with the shared ConfigBean from
 * Configurator, so the certificate summary must have a status before the auth title can describe
 * an imported certificate. The theme choice also comes from that config.
 */
package com.galtenix.visualest.ui;

import com.galtenix.visualest.client.ClientUtils;
import com.galtenix.visualest.client.VisualEstClient;
import com.galtenix.visualest.config.Configurator;
import com.galtenix.visualest.config.bean.ConfigBean;
import com.galtenix.visualest.config.bean.SanEntry;
import com.galtenix.visualest.config.bean.SubjectDNEntry;
import com.galtenix.visualest.config.enums.SanType;
import com.galtenix.visualest.config.enums.SubjectDNEntryType;
import com.galtenix.visualest.crypto.CryptoUtils;
import com.galtenix.visualest.crypto.StoreFormat;
import com.galtenix.visualest.exception.InvalidStoreFormatException;
import com.galtenix.visualest.exception.InvalidStorePasswordException;
import com.galtenix.visualest.exception.InvalidURLException;
import com.galtenix.visualest.file.FileUtils;
import com.galtenix.visualest.log.Component;
import com.galtenix.visualest.log.Log;
import com.galtenix.visualest.log.LogEntry;
import com.galtenix.visualest.task.VerifyCertificateValidityTask;
import com.galtenix.visualest.ui.dialog.CertificateDetailsDialog;
import com.galtenix.visualest.ui.dialog.ExportCertificateAndKeyDialog;
import com.galtenix.visualest.ui.node.SelectableLabel;
import com.galtenix.visualest.validation.CRLCertificateVerifier;
import com.galtenix.visualest.validation.GenericCertificateVerifier;
import com.galtenix.visualest.validation.OCSPCertificateVerifier;
import com.galtenix.visualest.validation.PathCertificateVerifier;
import com.galtenix.visualest.validation.model.ValidationStatus;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeItem;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Pair;

import org.apache.commons.lang3.SystemUtils;
import org.bouncycastle.cert.X509CertificateHolder;

/**
 * JavaFX UI Utilities 
 */
public class UIUtils
{


    /**
     * Stylesheet names resolved through FileUtils.getCSSFilePath; setDialogTheme and
     * setApplicationTheme add exactly one of the two, chosen by isDarkMode.
     */
    private static final String THEME_CSS_DARK = "dark-theme.css";

    /**
     * Used whenever isDarkMode returns false, including for theme values the switch does not list.
     */
    private static final String THEME_CSS_LIGHT = "light-theme.css";

    /**
     * Peers into the node and returns all nodes contained within.
     *
     * @param root Root of the tree of nodes.
     */
    public static ArrayList<Node> getAllNodes(Parent root)
    {
        // Passing a null id makes addAllDescendents collect every descendant instead of filtering;
        // the root itself is never part of the returned list.
        return getAllNodes(root, null);
    }

    /**
     * Looks up exactly one node with the given id, first under root and then under the scene root
     * of each stage that StageFactory reports as open. A null root is allowed, and then only the
     * open stages are searched. Finding none anywhere raises IllegalArgumentException. A blank id
     * matches every node, so any parent with more than one descendant also raises
     * IllegalArgumentException for ambiguity.
     */
    public static Node getNodeById(Parent root, String nodeId){
        List<Parent> parents = new ArrayList<>();
        ArrayList<Node> nodesFound = new ArrayList<>();

        /* Search the given root first, then the roots of all open stages,
           since the node may not be reachable from the given root. */
        if (root != null){
            parents.add(root);
        }

        for (Stage stage: StageFactory.getInstance().getOpenStages()){
            Scene scene = stage.getScene();
            // A stage whose scene has not been set yet has nothing to search and is skipped.
            if (scene == null){
                continue;
            }
            parents.add(scene.getRoot());
        }

        // The first parent that yields exactly one match returns it, so a node under root shadows
        // any node with the same id in another stage.
        for (Parent parent:parents){
            nodesFound = getAllNodes(parent, nodeId);
            if (nodesFound.size() == 0){
                continue;
            } else if (nodesFound.size() > 1){
                // Two nodes with the same id under one parent count as ambiguous rather than
                // returning the first of them.
                throw new IllegalArgumentException(String.format("Parent '%s' has more than one node with ID '%s'."
                        , root
                        , nodeId
                ));
            } else if (nodesFound.size() == 1){
                return nodesFound.get(0);
            }
        }
        throw new IllegalArgumentException(String.format("Parent '%s' doesn't contain node with ID '%s'."
                , root
                , nodeId
        ));
    }

    /**
     * Fills a fresh list. A null or blank nodeId keeps every descendant; otherwise only nodes
     * whose id equals nodeId exactly, with case counted, are kept.
     */
    private static ArrayList<Node> getAllNodes(Parent root, String nodeId)
    {
        ArrayList<Node> nodes = new ArrayList<Node>();
        addAllDescendents(root, nodes, nodeId);
        return nodes;
    }

    /**
     * Depth-first, pre-order walk: each node is added before its own descendants, and siblings
     * keep their parent's order. Accordion, TabPane and TitledPane recurse straight into their
     * content and leave contents empty, so the common loop below does nothing for them. ButtonBar
     * hands its buttons to that loop, and every other parent hands over its read-only children.
     */
    private static void addAllDescendents(Parent parent, ArrayList<Node> nodes, String nodeId)
    {
        /* Place the contents in proper group, because some Parent objects require it. */
        List<Node> contents = new ArrayList<>();

        /* Some containers (e.g. Accordion, TabPane, TitledPane) don't list their content among
         * the unmodifiable children, so their contents are walked manually. */
        if (parent instanceof Accordion){
            for (TitledPane titledPane:((Accordion)parent).getPanes()){
                Node content = titledPane.getContent();

                if (content != null){
                    addAllDescendents((Parent)content, nodes, nodeId);
                }
            }
        }
        else if (parent instanceof ButtonBar){
            // The ButtonBar's buttons go through the common loop below, so they are matched and
            // recursed into like ordinary children.
            contents = (((ButtonBar)parent).getButtons());
        }
        else if (parent instanceof TabPane){
            for (Tab tab:((TabPane)parent).getTabs()){
                Node tabContent = tab.getContent();
                /* The Tab can also contain static content, not FXML, so we must cast only if it's a Parent. */
                if (tabContent instanceof Parent){
                    addAllDescendents((Parent)tab.getContent(), nodes, nodeId);
                }
            }
        }
        else if (parent instanceof TitledPane){
            Node content = ((TitledPane)parent).getContent();

            if (content != null){
                addAllDescendents((Parent)content, nodes, nodeId);
            }
        }
        else {
            // The default case covers ordinary layouts, whose children are read through the
            // unmodifiable view, so the walk never changes the scene graph.
            contents = (parent.getChildrenUnmodifiable());
        }

        /* Process the needed contents. */
        for (Node node: contents){
            // With no id to filter on every node is kept; otherwise nodes without an id are
            // skipped, and the rest must match case-sensitively.
            if (nodeId == null || nodeId.isBlank()){
                nodes.add(node);
            }
            else if (node.getId() != null){
                if (node.getId().equals(nodeId)){
                    nodes.add(node);
                }
            }

            // Recursion happens after the node itself is added, which keeps the result in
            // pre-order, e.g. a VBox holding an HBox holding a Label gives HBox, Label.
            if (node instanceof Parent){
                addAllDescendents((Parent)node, nodes, nodeId);
            }
        }
    }

    /**
     * Counts the root and all its descendants by draining a TreeIterator; e.g. a root with two
     * children, one of which has one child, gives 4. Collapsed branches are counted too, since the
     * iterator never looks at expansion state.
     */
    public static int countItemsInTree(TreeItem<X509CertificateHolder> rootItem){

        TreeIterator<X509CertificateHolder> iterator = new TreeIterator<>(rootItem);
        int nItems = 0;
        while(iterator.hasNext()){
            nItems++;
            iterator.next();
        }

        return nItems;
    }

    /**
     * Returns the format of the first selected button, checked in the order JKS, PEM OpenSSL, PEM
     * PKCS8, PKCS12, DER, which differs from the parameter order. The buttons checked before the
     * selected one are read and so must not be null. With none selected,
     * InvalidStoreFormatException is thrown.
     */
    public static StoreFormat getSelectedStoreFormat(RadioButton radioButtonFormatJKS
            , RadioButton radioButtonFormatPemPKCS
            , RadioButton radioButtonFormatPemOpenSSL
            , RadioButton radioButtonFormatPKCS12
            , RadioButton radioButtonFormatDer)
    {

        if(radioButtonFormatJKS.isSelected()){
            return StoreFormat.JKS;
        }
        else if(radioButtonFormatPemOpenSSL.isSelected()){
            return StoreFormat.PEM_OPENSSL;
        }
        else if(radioButtonFormatPemPKCS.isSelected()){
            return StoreFormat.PEM_PKCS8;
        }
        else if(radioButtonFormatPKCS12.isSelected()){
            return StoreFormat.PKCS12;
        }
        else if(radioButtonFormatDer.isSelected()){
            return StoreFormat.DER;
        }

        // Reached only when none of the five buttons is selected.
        throw new InvalidStoreFormatException("The selected key store format(%s) is uknown.");
    }

    /**
     * Sets the content visible or hidden and ads "error" CSS class
     * @param titledPane
     * @param isStatusFailed
     * @param titleMessage
     * @param radioButtonToDisableIfFailed - The store format radiobutton to disable if the failure occured.
     */
    public static void setTitledPaneStatus
    (
            TitledPane titledPane
            , boolean isStatusFailed
            , String titleMessage
            , RadioButton radioButtonToDisableIfFailed
    )
    {
        // Wraps the single button in a one-element list; a null button becomes a list holding
        // null, which the list overload skips.
        setTitledPaneStatus(titledPane, isStatusFailed, titleMessage, Arrays.asList(radioButtonToDisableIfFailed));
    }

    /**
     * Sets the content visible or hidden and ads "error" CSS class
     * @param titledPane
     * @param isStatusFailed
     * @param titleMessage
     * @param radioButtonsToDisableIfFailed - The RadioButtons (store format radiobuttons, usually) to disable if there is a failure.
     */
    public static void setTitledPaneStatus
    (
            TitledPane titledPane
            , boolean isStatusFailed
            , String titleMessage
            , List<RadioButton> radioButtonsToDisableIfFailed
    )
    {

        // The "error" style class is added at most once, and removeAll clears every copy of it, so
        // repeated calls leave the class list stable.
        if (isStatusFailed){
            if (! titledPane.getStyleClass().contains("error")){
                titledPane.getStyleClass().add("error");
            }

        }
        else {
            if (titledPane.getStyleClass().contains("error")){
                titledPane.getStyleClass().removeAll("error");
            }
        }

        /* The failure flag is kept in userData, so it can be read later (see setTitledPaneAuthTitle). */
        titledPane.setUserData(isStatusFailed);
        titledPane.setText(titleMessage);

        /* Show the details when all is fine, collapse them if something failed. */
        titledPane.setExpanded(!isStatusFailed);

        titledPane.setCollapsible(!isStatusFailed);

        // Any status update, failed or not, makes the pane visible.
        titledPane.setVisible(true);

        // A null list, or null entries in it, are ignored. Each remaining button is disabled on
        // failure and re-enabled on success. A failed button also loses its selection, so a
        // disabled format cannot stay chosen.
        if (radioButtonsToDisableIfFailed != null){
            for (RadioButton radioButton:radioButtonsToDisableIfFailed){
                if (radioButton == null){
                    continue;
                }
                radioButton.setDisable(isStatusFailed);
                if(isStatusFailed && radioButton.isSelected())
                {
                    radioButton.setSelected(false);
                }
            }
        }
    }

    /**
     * Just sets the status AND ADDS/REMOVES "error" CSS CLASS
     * @param titledPane
     * @param isStatusFailed
     * @param titleMessage
     */
    public static void setTitledPaneAuthStatus
    (
            TitledPane titledPane
            , boolean isStatusFailed
            , String titleMessage
    )
    {

        // Unlike setTitledPaneStatus, only the style class and the title change; expansion,
        // visibility and user data are left alone, so the flag that setTitledPaneAuthTitle reads
        // is not touched.
        if (isStatusFailed){
            if (! titledPane.getStyleClass().contains("error")){
                titledPane.getStyleClass().add("error");
            }
        }
        else {
            if (titledPane.getStyleClass().contains("error")){
                titledPane.getStyleClass().removeAll("error");
            }
        }

        titledPane.setText(titleMessage);
    }

    /**
     * @param certHolder
     * @param keyPair - The key pair for the certificate.
     * @param titledPaneCertEnrollSummary
     */
    public static void loadCertSummaryForEnrolledLeaf(X509CertificateHolder certHolder
            , KeyPair keyPair
            , TitledPane titledPaneCertEnrollSummary)
    {
        // A null holder keeps whatever content the pane already had, but resets it to a non-failed
        // state with an empty title; the empty list means no radio button is touched.
        if (certHolder == null){
            setTitledPaneStatus(titledPaneCertEnrollSummary, false, "", Arrays.asList());
            return;
        }

        /* Build the panels */
        ImageView imageViewCert = new ImageView(FileUtils.getCertImage(64).getImage());
        // The issuer is shown by its CN only, and the expiry text comes from Date.toString, so it
        // is shown in the JVM's default time zone.
        SelectableLabel labelIssuedBy = new SelectableLabel(CryptoUtils.getCNFromX500Name(certHolder.getIssuer()));
        HBox hBoxIssuedBy = new HBox(2, new Label("Issued by:"), labelIssuedBy);
        SelectableLabel labelExpires = new SelectableLabel(certHolder.getNotAfter().toString());
        HBox hBoxExpires = new HBox(2, new Label("Expires:"), labelExpires);
        // The serial number is printed as upper-case hex with no leading zeros or separators, e.g.
        // a serial of 255 shows as FF.
        SelectableLabel labelSerialNumber = new SelectableLabel(certHolder.getSerialNumber().toString(16).toUpperCase());
        HBox hBoxSerialNumber = new HBox(2, new Label("Serial Number:"), labelSerialNumber);
        SelectableLabel labelAlgorithm = new SelectableLabel(CryptoUtils.getAlgorithmFromSubjectPublicKeyInfo(certHolder.getSubjectPublicKeyInfo()));
        HBox hBoxAlgorithm = new HBox(2, new Label("Algorithm:"), labelAlgorithm);

        // The value labels, not the captions, take the spare horizontal space.
        HBox.setHgrow(labelExpires, Priority.ALWAYS);
        HBox.setHgrow(labelIssuedBy, Priority.ALWAYS);
        HBox.setHgrow(labelSerialNumber, Priority.ALWAYS);
        HBox.setHgrow(labelAlgorithm, Priority.ALWAYS);

        // Both handlers capture this certHolder and keyPair, so the dialogs always show the pair
        // this summary was built from, even if another one is loaded later.
        Button buttonExport = new Button("Export...");
        buttonExport.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent e)
            {
                ExportCertificateAndKeyDialog.show(certHolder, keyPair);
            }
        });

        Hyperlink hyperlinkDetails = new Hyperlink("Details...");
        hyperlinkDetails.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent e)
            {
                CertificateDetailsDialog.show(certHolder, keyPair);
            }
        });

        /* Arrange the panels */

        VBox vboxInfoCol0 = new VBox(5, hBoxIssuedBy, hBoxExpires, hyperlinkDetails);
        VBox vboxInfoCol1 = new VBox(5, hBoxSerialNumber, hBoxAlgorithm);

        HBox.setHgrow(vboxInfoCol0, Priority.ALWAYS);
        HBox.setHgrow(vboxInfoCol1, Priority.ALWAYS);

        // Layout is the certificate icon followed by two columns of fields, and both columns grow
        // equally.
        HBox hBox = new HBox(5
                , imageViewCert
                , vboxInfoCol0
                , vboxInfoCol1
        );

        // The content is set before the status call, which then expands the pane and titles it
        // with the subject CN.
        titledPaneCertEnrollSummary.setContent(hBox);
        setTitledPaneStatus(titledPaneCertEnrollSummary, false
                , CryptoUtils.getCNFromX500Name(certHolder.getSubject())
                , Arrays.asList());

    }



    /**
     * Imports the key store data to Auth Cert KeyStore fields.
     * @param titledPaneAuthCertSummary - TitledPane to show/hide summary of the certificate.
     * @param radioButtonPKUseFromCertAuth - If cert fails, this will be disabled
     */
    public static void loadSummaryForCertAuth(TitledPane titledPaneAuthCertSummary
            , RadioButton radioButtonPKUseFromCertAuth
    )
    {
        // Null key store and password make the full overload read both from the current config.
        loadSummaryForCertAuth(titledPaneAuthCertSummary, radioButtonPKUseFromCertAuth, null, null);
    }

    /**
     * Imports the key store data to Auth Cert KeyStore fields.
     * @param titledPaneAuthCertSummary - TitledPane to show/hide summary of the certificate.
     * @param radioButtonPKUseFromCertAuth - If cert fails, this will be disabled
     *
     * @param keyStore - Use NULL to use from Config.
     * @param keyStorePass - Use NULL to use from Config
     */
    public static void loadSummaryForCertAuth(TitledPane titledPaneAuthCertSummary
            , RadioButton radioButtonPKUseFromCertAuth
            , KeyStore keyStore
            , String keyStorePass
    )
    {
        // The config is read once; the password and key store are taken from it only when the
        // caller passed null for them.
        ConfigBean config = Configurator.getInstance().getConfig();

        if (keyStorePass == null){
            keyStorePass = config.getAuthCertKeyStoreDataPassword();
        }

        Pair<X509CertificateHolder, KeyPair> pair = null;

        try{
            if (keyStore == null){
                keyStore = config.getAuthCertKeyStoreDataAsKeyStore();
            }

            // The config may hold no key store, and this is reported as a failure, which also
            // disables the radio button and clears its selection.
            if (keyStore == null){
                setTitledPaneStatus(titledPaneAuthCertSummary, true, "No certificate imported.", radioButtonPKUseFromCertAuth);
                return;
            }

            // Extracts the certificate and its key pair. A wrong password surfaces as
            // InvalidStorePasswordException and is shown without logging; any other exception is
            // logged and shown with its details.
            pair = CryptoUtils.getCertHolderAndKeyPairKeyStore(keyStore, keyStorePass);
        }
        catch (InvalidStorePasswordException ikspe){
            setTitledPaneStatus(titledPaneAuthCertSummary, true, UIUtils.getMessageWithoutClassName(ikspe), radioButtonPKUseFromCertAuth);
            return;
        }
        catch (Exception e){
            Log.getInstance(Component.VisualEST).errorWithException("Unable to load certificate.",  e);
            setTitledPaneStatus(titledPaneAuthCertSummary, true
                    , String.format("Unable to load certificate. Details: %s", UIUtils.getMessageWithoutClassName(e))
                    , radioButtonPKUseFromCertAuth);
            return;
        }

        // A null pair is reported as a missing private key, with the radio button disabled.
        if (pair == null){
            setTitledPaneStatus(titledPaneAuthCertSummary, true, "No private key has been extracted.", radioButtonPKUseFromCertAuth);
            radioButtonPKUseFromCertAuth.setDisable(true);
            return;
        }

        KeyPair keyPair = pair.getValue();
        X509CertificateHolder certHolder = pair.getKey();

        ImageView imageViewCert = new ImageView(FileUtils.getCertImage(64).getImage());
        SelectableLabel labelIssuedBy = new SelectableLabel(CryptoUtils.getCNFromX500Name(certHolder.getIssuer()));
        HBox hBoxIssuedBy = new HBox(2, new Label("Issued by:"), labelIssuedBy);
        SelectableLabel labelExpires = new SelectableLabel(certHolder.getNotAfter().toString());
        HBox hBoxExpires = new HBox(2, new Label("Expires:"), labelExpires);
        SelectableLabel labelSerialNumber = new SelectableLabel(certHolder.getSerialNumber().toString(16).toUpperCase());
        HBox hBoxSerialNumber = new HBox(2, new Label("Serial Number:"), labelSerialNumber);
        SelectableLabel labelAlgorithm = new SelectableLabel(CryptoUtils.getAlgorithmFromSubjectPublicKeyInfo(certHolder.getSubjectPublicKeyInfo()));
        HBox hBoxAlgorithm = new HBox(2, new Label("Algorithm:"), labelAlgorithm);

        HBox.setHgrow(labelExpires, Priority.ALWAYS);
        HBox.setHgrow(labelIssuedBy, Priority.ALWAYS);
        HBox.setHgrow(labelSerialNumber, Priority.ALWAYS);
        HBox.setHgrow(labelAlgorithm, Priority.ALWAYS);

        Hyperlink hyperlinkDetails = new Hyperlink("Details...");
        hyperlinkDetails.setPadding(new Insets(0));
        hyperlinkDetails.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent e)
            {
                CertificateDetailsDialog.show(certHolder, keyPair);
            }
        });

        // Starts empty and is filled by the verification task's handlers once the task runs.
        SelectableLabel labelStatus = new SelectableLabel("");

        /* Verify the certificate in the background and show the result in the status label. */
        VerifyCertificateValidityTask verifyCertTask = new VerifyCertificateValidityTask(certHolder);

        // Each handler posts its label change through Platform.runLater, so the label is only
        // updated on the FX application thread.
        verifyCertTask.setOnRunning(event -> Platform.runLater(()-> {
            labelStatus.setText("Verifying...");
        }));

        // On failure the exception message is shown to the user, and the cause is logged wrapped
        // in a new Exception.
        verifyCertTask.setOnFailed(event -> {
            Platform.runLater(()-> {
                labelStatus.setText(String.format("Error: %s", verifyCertTask.getException().getMessage()));
            });

            Log.getInstance(Component.VisualEST).errorWithException("Error validating the client certificate."
                    , new Exception(verifyCertTask.getException()));
        });

        // On success the text the task produced is shown as it is.
        verifyCertTask.setOnSucceeded(event -> Platform.runLater(()-> {
            String status = verifyCertTask.getValue();

            labelStatus.setText(status);
        }));

        // A fresh single-thread executor runs just this one task. Calling shutdown right after
        // execute still lets the queued task run to the end, and then lets the worker thread exit,
        // so no thread is left waiting after each call.
        ExecutorService executorService = new ThreadPoolExecutor(1
                , 1
                , 0L, TimeUnit.MILLISECONDS
                , new LinkedBlockingQueue<Runnable>());

        executorService.execute(verifyCertTask);
        executorService.shutdown();

        VBox vboxInfoCol0 = new VBox(5, hBoxIssuedBy, hBoxExpires, hyperlinkDetails);
        VBox vboxInfoCol1 = new VBox(5, hBoxSerialNumber, hBoxAlgorithm);

        HBox.setHgrow(vboxInfoCol0, Priority.ALWAYS);
        HBox.setHgrow(vboxInfoCol1, Priority.ALWAYS);

        HBox hBox = new HBox(5
                , imageViewCert
                , vboxInfoCol0
                , vboxInfoCol1
        );

        // The status label sits above the field row, so the verification result appears at the top
        // of the summary.
        VBox vBoxMain = new VBox(labelStatus, hBox);
        titledPaneAuthCertSummary.setContent(vBoxMain);
        // Because the status is not failed, setTitledPaneStatus re-enables the radio button here.
        setTitledPaneStatus(titledPaneAuthCertSummary, false
                , CryptoUtils.getCNFromX500Name(certHolder.getSubject())
                , radioButtonPKUseFromCertAuth);
    }

    /**
     * Builds a status text by running four checks in turn against the client's trust anchors:
     * generic, path, OCSP and CRL. Each INVALID result, and for OCSP and CRL also REVOKED, appends
     * its details followed by "; ", while other results add nothing. An exception from any check
     * skips the remaining checks and appends its message instead. A missing TLS client
     * authentication EKU is added last, and an empty result becomes "Valid Certificate".
     */
    public static String getCertStatus(X509CertificateHolder certHolder){
        StringBuilder status = new StringBuilder();

        List<X509Certificate> additionalCerts = new ArrayList<>();

        // The trust anchor certificates are passed to every verifier as the additional
        // certificates.
        for (TrustAnchor ta:(ClientUtils.getTrustAnchors(VisualEstClient.getInstance().getTrustAnchors()))){
            additionalCerts.add(ta.getTrustedCert());
        }

        if (additionalCerts.isEmpty()){
            /* There are no trust anchors loaded, so the status is left empty. */
            return "";
        }

        X509Certificate certJava = CryptoUtils.toJavaX509Certificate(certHolder);

        ValidationStatus validationStatus = null;

        try{

            /* We want to verify each cert type. */

            GenericCertificateVerifier gcv = new GenericCertificateVerifier();

            // Each check uses the current time as its validation date.
            validationStatus = gcv.validate(certJava, additionalCerts, new Date());
            switch (validationStatus.getValidity()){
                case INVALID:
                    status.append(validationStatus.getValidityDetails());
                    status.append("; ");
                    break;
                default:
                    break;
            }

            PathCertificateVerifier pcv = new PathCertificateVerifier(false);

            validationStatus = pcv.validate(certJava, additionalCerts, new Date());
            switch (validationStatus.getValidity()){
                case INVALID:
                    status.append(validationStatus.getValidityDetails());
                    status.append("; ");
                    break;
                default:
                    break;
            }

            OCSPCertificateVerifier ocspcv = new OCSPCertificateVerifier();

            validationStatus = ocspcv.validate(certJava, additionalCerts, new Date());
            switch (validationStatus.getValidity()){
                case INVALID:
                case REVOKED:
                    status.append(validationStatus.getValidityDetails());
                    status.append("; ");
                    break;
                default:
                    break;
            }

            CRLCertificateVerifier crlcv = new CRLCertificateVerifier(5 * 1024 * 1024);
            validationStatus = crlcv.validate(certJava, additionalCerts, new Date());
            switch (validationStatus.getValidity()){
                case INVALID:
                case REVOKED:
                    status.append(validationStatus.getValidityDetails());
                    status.append("; ");
                    break;
                default:
                    break;
            }
        }
        catch (Exception e){
            /* Report verification errors as part of the status. */
            status.append(e.getMessage() + "; ");
        }

        // The EKU check runs even after a check threw, so its text can follow an exception
        // message, e.g. "timeout; TLS Client Authentication EKU not present", and it has no
        // trailing separator.
        if (! CryptoUtils.hasClientAuthEKU(certJava)){
            status.append("TLS Client Authentication EKU not present");
        }

        // The text counts as valid only when nothing was appended at all; e.g. an INVALID result
        // with empty details still leaves "; ", so it is not reported as valid.
        if (status.toString().isBlank()){
            status.append("Valid Certificate");
        }

        return status.toString();
    }

    /**
     * Copies every row that has at least one selected cell, with all columns of that row, as
     * tab-separated fields and newline-separated rows. The TreeSet removes rows repeated by
     * multi-cell selections and sorts them by index, so cells selected in rows 5, 2 and 5 give two
     * lines, row 2 then row 5. Null cells become empty fields, and columns follow the table's
     * current column order.
     */
    public static void copyTableViewSelectionToClipboard(TableView<LogEntry> table){

        Set<Integer> rows = new TreeSet<>();

        for (TablePosition<?,?> tablePosition : table.getSelectionModel().getSelectedCells()) {
            rows.add(tablePosition.getRow());
        }

        StringBuilder strb = new StringBuilder();
        boolean firstRow = true;
        for (Integer row : rows) {

            if (!firstRow) {
                strb.append('\n');
            }
            firstRow = false;
            boolean firstCol = true;

            for (TableColumn<LogEntry, ?> column : table.getColumns()) {

                if (!firstCol) {
                    strb.append('\t');
                }
                firstCol = false;
                Object cellData = column.getCellData(row);
                strb.append(cellData == null ? "" : cellData.toString());
            }
        }

        UIUtils.putToClipboard(strb.toString());
    }

    /**
     * Returns the first tab whose id equals tabId. Tabs without an id are skipped, and when
     * nothing matches it throws IllegalArgumentException instead of returning null.
     */
    public static Tab getTabByNodeId(TabPane tabPane, String tabId){
        for (Tab tab:tabPane.getTabs()){
            if (tab.getId() != null && tab.getId().equals(tabId)){
                return tab;
            }
        }
        throw new IllegalArgumentException(String.format("The TabPane '%s' does't contain Tab with id '%s'."
                , tabPane
                , tabId
        ));
    }

    /**
     * @return - Returns true if the user has chosen dark mode, false otherwise
     */
    public static boolean isDarkMode()
    {
        // AUTO defers to the operating system, while any value not listed falls back to light.
        switch (Configurator.getInstance().getConfig().getApplicationTheme())
        {
            case AUTO:
                return isOSDarkMode();
            case LIGHT:
                return false;
            case DARK:
                return true;
            default:
                return false;
        }
    }

    /**
     * @return - Returns true if the operating system theme is set to dark mode
     */
    public static boolean isOSDarkMode(){
        // Only macOS is checked. There the global AppleInterfaceStyle default is read, and dark
        // mode is reported when the command exits with 0 and its output contains "dark" in any
        // case. Any other exit code, and every other operating system, gives false.
        String command = "";
        Pair<Integer, String> outputPair = null;
        boolean isDarkModeActive = false;

        if (SystemUtils.IS_OS_MAC){
            command = "defaults read -g AppleInterfaceStyle";
            outputPair = FileUtils.executeCommand(command);
            if (outputPair.getKey() == 0 && outputPair.getValue() != null && outputPair.getValue().toLowerCase().contains("dark")){
                isDarkModeActive = true;
            }
        }

        return isDarkModeActive;
    }


    /**
     * The dialog pane must already be in a scene with a window, since the stage is taken from it.
     * Existing stylesheets are cleared before exactly one theme sheet is added, so calling this
     * again switches the theme instead of stacking sheets.
     */
    public static void setDialogTheme(Dialog<?> dialog)
    {
        Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();

        stage.getIcons().add(FileUtils.getImage("icon.png"));

        dialog.getDialogPane().getStylesheets().clear();

        if (isDarkMode())
        {

            dialog.getDialogPane().getStylesheets().add(FileUtils.getCSSFilePath(THEME_CSS_DARK));
        } else
        {
            dialog.getDialogPane().getStylesheets().add(FileUtils.getCSSFilePath(THEME_CSS_LIGHT));
        }
    }


    /**
     * Same steps as setDialogTheme, but applied to the stage's scene, which must already be set.
     */
    public static void setApplicationTheme(Stage stage)
    {
        stage.getIcons().add(FileUtils.getImage("icon.png"));

        Scene scene = stage.getScene();

        scene.getStylesheets().clear();
        if (isDarkMode())
        {

            scene.getStylesheets().add(FileUtils.getCSSFilePath(THEME_CSS_DARK));
        } else
        {
            scene.getStylesheets().add(FileUtils.getCSSFilePath(THEME_CSS_LIGHT));
        }
    }

    /**
     * @param serverUrl - e.g. "http://est.example.com", "estdev.example.com/est"
     * @param serverPort - e.g 8080
     * @param caLabel - e.g. "onprem"
     * @param includeEstURI
     * @return
     */
    public static String getServerEstUrl(String serverUrl, int serverPort, String caLabel, boolean includeEstURI)
    {
        /* Inserts the port after the host, e.g. a URL like this:
         * 	  https://est.example.com/est
         * becomes
         * 	  est.example.com:8080/est/.well-known/est/onprem
         */
        String host = "";
        String path = "";
        String estSuffix = "";

        try
        {
            // The trimmed text is parsed as a URI. Text without a scheme, like
            // estdev.example.com/est, parses with no host and the whole text as its path, which is
            // handled below.
            URI originalUri = new URI(serverUrl.trim());

            // A port inside the URL is rejected, because serverPort supplies it.
            if(originalUri.getPort() != -1)
            {
                throw new IllegalArgumentException(String.format("The URL '%s'" +
                        "contains port, but in must be specified separatly.", serverUrl));
            }

            if(originalUri.getHost() != null)
            {
                host = originalUri.getHost();
            }

            if(originalUri.getPath() != null)
            {
                path = originalUri.getPath();
            }

            // When both host and path are empty, e.g. for an empty string, the URL is rejected.
            if((host == null || host.isBlank()) && (path == null || path.isBlank()))
            {
                throw new InvalidURLException(String.format("Invalid Server URL provided (%s)", serverUrl));
            } else if(host == null || host.isBlank())
            {
                // For scheme-less input the text before the first slash becomes the host:
                // estdev.example.com/est gives host estdev.example.com and path /est. With no
                // slash, the whole text is the host and the path is empty.
                int slash = path.indexOf('/');		//	Example: estdev.example.com/est
                host = slash < 0 ? path : path.substring(0, slash);
                path = slash < 0 ? "" : path.substring(slash);
            }

            // caLabel is inserted as given, so a null label yields the literal text null in the
            // suffix.
            if(includeEstURI)
            {
                estSuffix = String.format("/.well-known/est/%s", caLabel);
            }

            return String.format("%s:%d%s%s",
                    host,
                    serverPort,
                    path,
                    estSuffix);

        } catch(URISyntaxException e)
        {
            // Syntax errors are rethrown wrapped in InvalidURLException, while the
            // IllegalArgumentException for an embedded port is not caught here and reaches the
            // caller as is.
            throw new InvalidURLException(e);
        }
    }

    /**
     * @param e
     * @return - Returns the message without the Exception class name at the beginning.
     */
    public static String getMessageWithoutClassName(Throwable e){
        // A null message comes back as an empty string from the String overload.
        return getMessageWithoutClassName(e.getMessage());
    }

    /**
     * @param message
     * @return - Returns text without the "class name" at the beginning.
     * If the first word of the message contains a dot, it is treated as a class name.
     */
    public static String getMessageWithoutClassName(String message){
        // Only the first word is inspected, and when it contains a dot it is cut as a class name.
        // E.g. "java.io.IOException: disk full" becomes "disk full", while "Bad value 1.5" stays
        // unchanged because its first word has no dot. A message with no space is returned
        // unchanged even if it is a dotted name.
        if (message == null){
            return "";
        }
        if (message.contains(" ")){
            String className = message.substring(0, message.indexOf(" "));
            if (className.contains(".")){
                return message.substring(message.indexOf(" ") + 1).trim();
            }
        }
        return message;
    }

    /**
     * The row count is the larger of the number of row constraints and the highest row index of a
     * managed child plus one. Unmanaged children and children with no row index are ignored, e.g.
     * two constraints and a managed child at row 4 give 5, while a grid whose only child has no
     * index and no constraints gives 0.
     */
    public static int getRowCount(GridPane gridPane)
    {
        int numRows = gridPane.getRowConstraints().size();

        for (int i = 0; i < gridPane.getChildren().size(); i++)
        {
            Node child = gridPane.getChildren().get(i);
            if (child.isManaged()){
                Integer rowIndex = GridPane.getRowIndex(child);

                if (rowIndex != null){
                    numRows = Math.max(numRows, rowIndex + 1);
                }
            }
        }

        return numRows;
    }

    /**
     * Deletes the row and moves the rows below it up by one.
     * @param gridPane - The gridPane containing the nodes (cells) in its children
     * @param row - The row index of the gridpane to delete.
     */
    static void deleteRow(GridPane gridPane, int row)
    {

        // Children with no row index are treated as row 0. Those on the deleted row are collected
        // first and removed after the loop, since the child list is being iterated, and children
        // below move up one row. Deleting row 1 from rows 0 to 3 leaves the old rows 2 and 3 at 1
        // and 2, and row constraints are left unchanged.
        Set<Node> deleteNodes = new HashSet<>();
        for (Node child : gridPane.getChildren())
        {
            Integer rowIndex = GridPane.getRowIndex(child);
            int r = rowIndex == null ? 0 : rowIndex;
            if (r > row)
            {
                GridPane.setRowIndex(child, r - 1);
            } else if (r == row)
            {
                deleteNodes.add(child);
            }
        }
        gridPane.getChildren().removeAll(deleteNodes);
    }

    /**
     * Returns the first child placed at the given row and column, or null. Children lacking either
     * index are skipped even though the grid shows them at 0, so asking for (0, 0) does not find
     * them. A child spanning several cells is only found at its start cell.
     */
    public static Node getNodeByRowColumnIndex(final int row
            , final int column
            , GridPane gridPane) {
        Node result = null;
        ObservableList<Node> children = gridPane.getChildren();

        for (Node child : children) {
            Integer childColumn = GridPane.getColumnIndex(child);
            Integer childRow = GridPane.getRowIndex(child);

            if (childColumn == null || childRow == null)
                continue;

            if (childRow == row && childColumn == column) {
                result = child;
                break;
            }
        }

        return result;
    }

    /**
     * Replaces the system clipboard's content with just the given plain string.
     */
    public static void putToClipboard(String message){
        final ClipboardContent clipboardContent = new ClipboardContent();
        clipboardContent.putString(message);
        Clipboard.getSystemClipboard().setContent(clipboardContent);
    }

    /**
     * Builds the summary and sets visibility of Authentication details.
     * The state is read from the ConfigBean.
     */
    public static void setTitledPaneAuthTitle(TitledPane titledPaneAuth, TitledPane titledPaneAuthCertSummary){
        // Work is queued with Platform.runLater, so the config and the summary pane's user data
        // are read when the runnable runs, not when this method is called.
        Platform.runLater(()->{
            ConfigBean config = Configurator.getInstance().getConfig();

            String titleMessage = "Client Authentication";
            String descriptionHttpAuth = "";
            String descriptionCertAuth = "";

            boolean isErrorStateHttpAuth = false;
            boolean isErrorStateCertAuth = false;

            /* If HTTP Auth is enabled, check if username and password is set. */
            if (config.getAuthHttpEnabled()){

                // With both fields blank, the combined message is used; otherwise the first blank
                // one is reported. When both are set, the username is shown, e.g. "HTTP
                // (est-user)".
                if (
                        config.getAuthHttpUsername().isBlank()
                                && config.getAuthHttpPassword().isBlank()){
                    descriptionHttpAuth = "Username & password are not set";
                    isErrorStateHttpAuth = true;
                }
                else
                if (config.getAuthHttpUsername().isBlank()){
                    descriptionHttpAuth = "Username is not set";
                    isErrorStateHttpAuth = true;
                }
                else
                if (config.getAuthHttpPassword().isBlank()){
                    descriptionHttpAuth = "Password is not set";
                    isErrorStateHttpAuth = true;
                }
                else {
                    descriptionHttpAuth = String.format("HTTP (%s)", config.getAuthHttpUsername());
                }
            }

            /* If Certificate Auth is enabled, check is KeyStore is set. */
            if (config.getAuthCertEnabled()){
                switch(config.getCertificateAuthenticationSource()){
                    case LOAD_FROM_STORE :
                        // When the summary pane holds no user data, the runnable returns without
                        // updating the title at all, even if HTTP auth text was already worked
                        // out.
                        if(titledPaneAuthCertSummary.getUserData() == null){
                            return;
                        }
                        // The user data is the failed flag stored by setTitledPaneStatus, so true
                        // means the imported certificate could not be loaded.
                        if((Boolean)(titledPaneAuthCertSummary.getUserData())){
                            descriptionCertAuth = "Certificate is not imported";
                            isErrorStateCertAuth = true;
                        }
                        else
                            descriptionCertAuth = "Certificate (Imported)";
                        break;
                    case LOAD_FROM_ENROLLED_CERT:
                        descriptionCertAuth = "Certificate (Enrolled)";
                        break;
                    default:
                        descriptionCertAuth = "Unknown State";
                        isErrorStateCertAuth = true;
                        break;
                }
            }

            String description = "";

            /* Format the message BASED ON THE FOLLOWING MODEL
             * - HTTP Auth Errors
             * - Cert Auth Errors
             * - HTTP Auth enabled
             * - Cert Auth enabled
             * - Disabled
             * */

            if(isErrorStateHttpAuth && isErrorStateCertAuth){
                // The certificate text is lower-cased when it follows the HTTP text, e.g.
                // "Password is not set and certificate is not imported".
                description = String.format("%s and %s", descriptionHttpAuth, descriptionCertAuth.toLowerCase());
            }
            else
            if(isErrorStateHttpAuth){
                description = descriptionHttpAuth;
            }
            else
            if(isErrorStateCertAuth){
                description = descriptionCertAuth;
            }
            else
            if(descriptionHttpAuth.isBlank() && descriptionCertAuth.isBlank()){
                // Neither authentication method is enabled.
                description = "Disabled";
            }
            else
            if (!descriptionHttpAuth.isBlank() && !descriptionCertAuth.isBlank()){
                // Both are enabled without errors, e.g. "HTTP (est-user) and certificate
                // (enrolled) authentication".
                description = String.format("%s and %s authentication", descriptionHttpAuth, descriptionCertAuth.toLowerCase());
            }
            else
            if (!descriptionHttpAuth.isBlank()){
                description = descriptionHttpAuth;
            }
            else
            if (!descriptionCertAuth.isBlank()){
                description = descriptionCertAuth;
            }

            // The title reads, for example, "Client Authentication - Disabled", and the error
            // class is set when either method is in an error state.
            setTitledPaneAuthStatus(titledPaneAuth, isErrorStateHttpAuth || isErrorStateCertAuth, String.format("%s - %s", titleMessage, description));
        });
    }

    /**
     * @param csrSansString - The comma-separated string of SANs in TYPE=VALUE (DNS=device.example.com, IP=1.1.1.1) format.
     *                    [(:)|(=)] is an acceptable delimiter; the first one ends the type.
     * @return
     */
    public static ObservableList<SanEntry> getCsrSansAsObservableList(String csrSansString)
    {
        ObservableList<SanEntry> result = FXCollections.observableArrayList();

        // Null or blank input yields an empty list.
        if(csrSansString == null || csrSansString.isBlank())
        {
            return FXCollections.observableArrayList();
        }

        String[] csrSansArray = csrSansString.split("(,)|(;)");
        String type = null;
        String value = null;

        for(String san : csrSansArray)
        {
            if(san == null || san.isBlank())
            {
                continue;
            }

            // The limit of 2 splits only at the first colon or equals sign, so later delimiters
            // stay in the value, e.g. "IP=fe80::1" keeps "fe80::1".
            String[] typeValue = san.split("(:)|(=)", 2);

            if(typeValue.length == 1)
            {
                /* No type given, DNS is assumed. */
                type = SanType.DNS.getName();
                value = typeValue[0].trim();
            } else
            {
                // A typed entry is trimmed and upper-cased, so "dns=x" works. The text must then
                // be a SanType constant name, since otherwise valueOf throws
                // IllegalArgumentException and no list is returned.
                type = typeValue[0].trim().toUpperCase();
                value = typeValue[1].trim();
            }

            // Entries with an empty value, such as "DNS=", are dropped rather than added.
            if(value == null || value.isEmpty())
            {
                continue;
            }

            SanEntry entry = new SanEntry(SanType.valueOf(type), value);
            result.add(entry);
        }
        return result;

    }

    /**
     * @param subjectString - The comma-separated string of Subject DN items in TYPE=VALUE format.
     *                    [(:)|(=)] is an acceptable delimiter; the first one ends the type.
     * @return
     */
    public static ObservableList<SubjectDNEntry> getCsrSubjectDNAsObservableList(String subjectString)
    {
        ObservableList<SubjectDNEntry> result = FXCollections.observableArrayList();

        if(subjectString == null || subjectString.isBlank())
        {
            return FXCollections.observableArrayList();
        }

        // Same splitting as for SANs: commas or semicolons separate entries, e.g. "CN=device,
        // O:Org" gives CN device and O Org.
        String[] subjectArray = subjectString.split("(,)|(;)");
        String type = null;
        String value = null;

        for(String entry : subjectArray)
        {
            if(entry == null || entry.isBlank())
            {
                continue;
            }

            // The split happens only at the first colon or equals sign, so a value may itself
            // contain either character.
            String[] typeValue = entry.split("(:)|(=)", 2);

            if(typeValue.length == 1)
            {
                /* No type given, CN is assumed. */
                type = SubjectDNEntryType.CN.getType();
                value = typeValue[0].trim();
            } else
            {
                // The type is upper-cased and must name a SubjectDNEntryType constant, or valueOf
                // throws IllegalArgumentException and the whole parse fails.
                type = typeValue[0].trim().toUpperCase();
                value = typeValue[1].trim();
            }

            // Entries with an empty value, such as "O=", are skipped.
            if(value == null || value.isEmpty())
            {
                continue;
            }

            SubjectDNEntry subjectDNEntry = new SubjectDNEntry(SubjectDNEntryType.valueOf(type), value);
            result.add(subjectDNEntry);
        }
        return result;
    }

    /**
     * Pre-order, depth-first walk of a TreeItem and all its descendants using an explicit stack
     * instead of recursion. Children are pushed in order and popped last-first, so siblings come
     * out reversed: a root A with children B and C yields A, then C and its subtree, then B.
     * Expansion state is ignored, so collapsed branches are visited too.
     */
    public static class TreeIterator<T> implements Iterator<TreeItem<T>>
    {
        /**
         * Holds items found but not yet returned; an empty stack means the walk is finished.
         */
        private Stack<TreeItem<T>> stack = new Stack<>();

        public TreeIterator(TreeItem<T> root)
        {
            stack.push(root);
        }

        @Override
        public boolean hasNext()
        {
            return !stack.isEmpty();
        }

        @Override
        public TreeItem<T> next()
        {
            // Pops one item and pushes its children, so every item is returned before any of its
            // descendants.
            TreeItem<T> nextItem = stack.pop();
            nextItem.getChildren().forEach(stack::push);
            return nextItem;
        }
    }
}
