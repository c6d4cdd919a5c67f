package com.galtenix.visualest.support;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtenix.visualest.WindowTestSupport;
import com.galtenix.visualest.config.Configurator;
import com.galtenix.visualest.exception.InvalidStorePasswordException;
import com.galtenix.visualest.log.Component;
import com.galtenix.visualest.log.Log;

import java.nio.file.Path;

import net.lingala.zip4j.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Export and load of a support package, as the two dialogs of the Help menu call them.
 */
public class SupportPackUtilsTest {
    @BeforeAll
    static void startWindow() throws Exception {
        WindowTestSupport.start();
    }

    @Test
    void encryptedPackageBringsTheLogBackWithoutSecrets() throws Exception {
        Log log = Log.getInstance(Component.VisualEST);
        WindowTestSupport.runOnFx(() -> Configurator.getInstance().getConfig().setCsrChallengePassword("secret-challenge-password"));
        log.info("support package marker");
        log.trace("POST /.well-known/est/simpleenroll\nAuthorization: Basic ZXN0dXNlcjplc3RwYXNz\nContent-Type: application/pkcs10");
        WindowTestSupport.waitForFx();
        Path packagePath = WindowTestSupport.getHome().resolve("support.zip");

        String written = SupportPackUtils.saveSupportPackage(packagePath.toString(), "pack-password");

        try (ZipFile zipFile = new ZipFile(written, "pack-password".toCharArray())) {
            assertTrue(zipFile.isEncrypted());
            String config = new String(zipFile.getInputStream(zipFile.getFileHeader("config.json")).readAllBytes());
            assertTrue(config.contains("serverFQDN"));
            assertFalse(config.contains("secret-challenge-password"));
            String logCsv = new String(zipFile.getInputStream(zipFile.getFileHeader("log.csv")).readAllBytes());
            assertTrue(logCsv.contains("Authorization: Basic ***\\nContent-Type"), logCsv);
        }
        log.clearLog();
        WindowTestSupport.waitForFx();
        assertFalse(log.getLogEntriesAsCSV().contains("support package marker"));

        WindowTestSupport.runOnFx(() -> SupportPackUtils.loadSupportPackage(written, "pack-password"));
        assertTrue(log.getLogEntriesAsCSV().contains("support package marker"));

        assertThrows(InvalidStorePasswordException.class, () -> SupportPackUtils.loadSupportPackage(written, "wrong"));
        assertThrows(InvalidStorePasswordException.class, () -> SupportPackUtils.loadSupportPackage(written, ""));
    }
}
