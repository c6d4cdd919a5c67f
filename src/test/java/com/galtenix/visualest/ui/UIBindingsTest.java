package com.galtenix.visualest.ui;

import static com.galtenix.visualest.WindowTestSupport.node;
import static com.galtenix.visualest.WindowTestSupport.runOnFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtenix.visualest.FXMLController;
import com.galtenix.visualest.WindowTestSupport;
import com.galtenix.visualest.config.Configurator;
import com.galtenix.visualest.config.bean.ConfigBean;
import com.galtenix.visualest.config.enums.ApplicationTheme;
import com.galtenix.visualest.ui.enums.TrustAnchorsMode;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Configuration save and load through Configurator: the fields of the window follow the loaded configuration.
 */
public class UIBindingsTest {

    @BeforeAll
    static void startWindow() throws Exception {
        WindowTestSupport.start();
    }

    private static void fill(String fqdn, String port, String caLabel, String algorithm, String size, String keyRadio,
            boolean httpAuth, String tls, TrustAnchorsMode mode, String file) throws Exception {
        runOnFx(() -> {
            WindowTestSupport.<TextField>node("textFieldFQDN").setText(fqdn);
            WindowTestSupport.<TextField>node("textFieldPort").setText(port);
            WindowTestSupport.<TextField>node("textFieldCaLabel").setText(caLabel);
            WindowTestSupport.<ComboBox<String>>node("comboBoxKeyAlgorithm").setValue(algorithm);
        });
        WindowTestSupport.waitForFx(); // the sizes or curves of the algorithm are set in a runLater
        runOnFx(() -> {
            WindowTestSupport.<ComboBox<String>>node("comboBoxKeySizeCurve").setValue(size);
            WindowTestSupport.<RadioButton>node(keyRadio).setSelected(true);
            WindowTestSupport.<CheckBox>node("checkBoxAuthHttp").setSelected(httpAuth);
            FXMLController.passwordFieldAuthPassword.setText("http-secret");
            WindowTestSupport.<ComboBox<String>>node("comboBoxTls").setValue(tls);
            WindowTestSupport.<ComboBox<TrustAnchorsMode>>node("comboBoxTrustAnchoresMode").setValue(mode);
            Configurator.saveConfigBean(file);
        });
    }

    private static void load(String file) throws Exception {
        runOnFx(() -> Configurator.loadConfigSessionFromFile(file));
        WindowTestSupport.rebind();
    }

    /** The item of File -> Theme with the given text. */
    private static RadioMenuItem themeItem(String text) throws Exception {
        MenuBar menuBar = node("menuBarMain");
        Menu menuTheme = (Menu) WindowTestSupport.menuItem(menuBar.getMenus().get(0).getItems(), "Theme");
        return (RadioMenuItem) WindowTestSupport.menuItem(menuTheme.getItems(), text);
    }

    private static String stylesheet() throws Exception {
        return WindowTestSupport.onFx(() -> WindowTestSupport.getStage().getScene().getStylesheets().get(0));
    }

    @Test
    void themeFollowsTheLoadedConfigurationAndTheMenuAfterALoad() throws Exception {
        String fileLight = WindowTestSupport.getHome().resolve("light.json").toString();
        String fileDark = WindowTestSupport.getHome().resolve("dark.json").toString();
        runOnFx(() -> {
            themeItem("Light").setSelected(true);
            Configurator.saveConfigBean(fileLight);
            themeItem("Dark").setSelected(true);
            Configurator.saveConfigBean(fileDark);
        });
        WindowTestSupport.waitForFx();
        assertTrue(stylesheet().endsWith("dark-theme.css"));

        load(fileLight);
        assertTrue(stylesheet().endsWith("light-theme.css"));
        assertTrue(WindowTestSupport.onFx(() -> themeItem("Light").isSelected()));

        runOnFx(() -> themeItem("Dark").setSelected(true));
        WindowTestSupport.waitForFx();
        assertTrue(stylesheet().endsWith("dark-theme.css"));
        assertEquals(ApplicationTheme.DARK, Configurator.getInstance().getConfig().getApplicationTheme());
    }

    @Test
    void loadOfAMissingFileLeavesTheActiveConfigurationFileAsItWas() throws Exception {
        Path fileKept = WindowTestSupport.getHome().resolve("kept.json");
        runOnFx(() -> {
            WindowTestSupport.<TextField>node("textFieldFQDN").setText("kept.example.org");
            Configurator.saveConfigBean(fileKept.toString());
        });

        load(WindowTestSupport.getHome().resolve("missing.json").toString());
        assertTrue(Files.readString(fileKept).contains("kept.example.org"));
    }

    @Test
    void fieldsFollowTheLoadedConfiguration() throws Exception {
        String fileA = WindowTestSupport.getHome().resolve("a.json").toString();
        String fileB = WindowTestSupport.getHome().resolve("b.json").toString();
        fill("est-a.example.org", "8443", "alpha", "ECDSA", "P-384", "radioButtonPKLoadFromFile", true, "TLSv1.2",
                TrustAnchorsMode.USE_ONLY, fileA);
        fill("est-b.example.org", "9443", "", "RSA", "4096", "radioButtonPKGenerateNew", false, "All Versions",
                TrustAnchorsMode.ADDITIONAL, fileB);
        // passwords are stored only in test mode
        assertFalse(Files.readString(Path.of(fileA)).contains("http-secret"));

        load(fileA);
        ConfigBean beanA = Configurator.getInstance().getConfig();
        runOnFx(() -> {
            assertEquals("est-a.example.org", WindowTestSupport.<TextField>node("textFieldFQDN").getText());
            assertEquals("8443", WindowTestSupport.<TextField>node("textFieldPort").getText());
            assertEquals("https://est-a.example.org:8443/.well-known/est/alpha", WindowTestSupport.<Label>node("labelServerEstUrl").getText());
            assertEquals("ECDSA", WindowTestSupport.<ComboBox<String>>node("comboBoxKeyAlgorithm").getValue());
            assertEquals("P-384", WindowTestSupport.<ComboBox<String>>node("comboBoxKeySizeCurve").getValue());
            assertEquals("P-384", beanA.getKeySizeCurve());
            assertTrue(WindowTestSupport.<RadioButton>node("radioButtonPKLoadFromFile").isSelected());
            assertTrue(WindowTestSupport.<ComboBox<String>>node("comboBoxKeyAlgorithm").isDisabled());
            assertFalse(WindowTestSupport.<TextField>node("textFieldLoadPK").isDisabled());
            assertTrue(WindowTestSupport.<CheckBox>node("checkBoxAuthHttp").isSelected());
            assertFalse(WindowTestSupport.<TextField>node("textFieldAuthUsername").isDisabled());
            assertEquals("TLSv1.2", WindowTestSupport.<ComboBox<String>>node("comboBoxTls").getValue());
            assertEquals(TrustAnchorsMode.USE_ONLY, WindowTestSupport.<ComboBox<TrustAnchorsMode>>node("comboBoxTrustAnchoresMode").getValue());
        });

        load(fileB);
        ConfigBean beanB = Configurator.getInstance().getConfig();
        runOnFx(() -> {
            assertEquals("est-b.example.org", WindowTestSupport.<TextField>node("textFieldFQDN").getText());
            assertEquals("RSA", WindowTestSupport.<ComboBox<String>>node("comboBoxKeyAlgorithm").getValue());
            assertEquals("4096", WindowTestSupport.<ComboBox<String>>node("comboBoxKeySizeCurve").getValue());
            assertTrue(WindowTestSupport.<RadioButton>node("radioButtonPKGenerateNew").isSelected());
            assertTrue(WindowTestSupport.<TextField>node("textFieldAuthUsername").isDisabled());
            assertEquals("All Versions", WindowTestSupport.<ComboBox<String>>node("comboBoxTls").getValue());
            assertEquals("all versions", beanB.getTlsVersion());

            // the window is bound to the loaded bean only; a port that is not a number leaves the port as it is
            WindowTestSupport.<TextField>node("textFieldFQDN").setText("est-c.example.org");
            WindowTestSupport.<TextField>node("textFieldPort").setText("x");
            assertEquals("est-c.example.org", beanB.getServerFQDN());
            assertEquals(9443, beanB.getServerPort());
            assertEquals("est-a.example.org", beanA.getServerFQDN());
        });
    }
}
