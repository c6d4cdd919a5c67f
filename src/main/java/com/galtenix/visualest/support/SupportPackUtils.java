/*
 * Builds a zip support package from the VisualEST log, the configuration JSON and the CA
 * certificates that ClientUtils hands out, and reads a package back by loading its log entry into
 * the log. Saving deletes any existing file first, masks HTTP Authorization credentials in the log
 * and drops the secret configuration fields. All entries are written with copies of one shared set
 * of zip parameters, so either every entry is AES-256 encrypted or none is. Loading needs a
 * "log.csv" entry and turns zip4j's wrong-password error into InvalidStorePasswordException.
 */
package com.galtenix.visualest.support;

import com.galtenix.visualest.client.ClientUtils;
import com.galtenix.visualest.config.Configurator;
import com.galtenix.visualest.exception.InvalidStorePasswordException;
import com.galtenix.visualest.log.Component;
import com.galtenix.visualest.log.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javafx.util.Pair;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * Support package: a zip with the log, the configuration without secrets and the CA certificates of the last Connect.
 */
public class SupportPackUtils {
    private static final String LOG_FILE = "log.csv";
    private static final String CONFIG_FILE = "config.json";
    /**
     * The trailing slash makes each CA certificate entry a file inside this folder of the zip.
     */
    private static final String CA_CERTS_FOLDER = "cacerts/";

    /** The credentials of HTTP authentication in the logged EST exchange; they are masked in the package. */
    private static final String AUTHORIZATION_CREDENTIALS = "(?i)(Authorization: *\\S+ )[^\\s\\\\]+";

    /** The configuration fields that hold secrets; they are left out of the package. */
    private static final String[] SECRET_CONFIG_FIELDS = {"csrChallengePassword", "authHttpPassword",
            "privateKeyPemOrKeyStoreFilePass", "authCertKeyStoreData", "authCertKeyStoreDataPassword"};

    /**
     * Writes the support package, AES encrypted when the password is not blank.
     *
     * @return the path of the written file
     */
    public static String saveSupportPackage(String path, String password) throws IOException {
        File file = new File(path);
        // The old file is deleted rather than reused, because zip4j would otherwise add the new
        // entries to that archive.
        if (file.exists() && !file.delete()) {
            throw new IOException(String.format("Unable to replace the file '%s'.", path));
        }

        ZipParameters parameters = new ZipParameters();
        ZipFile zipFile;
        // A blank password such as "   " counts as none and gives an unencrypted package; loading
        // applies the same test, so both sides agree.
        if (password == null || password.isBlank()) {
            zipFile = new ZipFile(file);
        } else {
            zipFile = new ZipFile(file, password.toCharArray());
            // These settings go on the base parameters, and addEntry copies them, so every entry
            // gets the same encryption.
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(EncryptionMethod.AES);
            parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
        }

        // The zip is closed only after all entries are added.
        try (zipFile) {
            // Group 1 keeps the header and its scheme word, and the credential after it is
            // replaced. For example, "authorization: Bearer abc123" becomes "authorization: Bearer
            // ***". The credential stops at whitespace or a backslash.
            addEntry(zipFile, parameters, LOG_FILE, Log.getInstance(Component.VisualEST).getLogEntriesAsCSV()
                    .replaceAll(AUTHORIZATION_CREDENTIALS, "$1***").getBytes(StandardCharsets.UTF_8));
            addEntry(zipFile, parameters, CONFIG_FILE, getConfigWithoutSecrets().getBytes(StandardCharsets.UTF_8));
            // Each pair's key becomes the entry name under the cacerts folder, and its value
            // becomes the entry content.
            for (Pair<String, byte[]> caCertificate : ClientUtils.getCaCertificatesAsBytes()) {
                addEntry(zipFile, parameters, CA_CERTS_FOLDER + caCertificate.getKey(), caCertificate.getValue());
            }
        }
        return file.getAbsolutePath();
    }

    /**
     * Reads a support package and puts its log entries into the log table.
     */
    public static void loadSupportPackage(String path, String password) throws IOException {
        File file = new File(path);
        // isFile rejects both a missing path and a directory.
        if (!file.isFile()) {
            throw new IllegalArgumentException(String.format("The file '%s' does not exist.", path));
        }

        // A blank password is passed as null, so a package saved without a password opens.
        try (ZipFile zipFile = new ZipFile(file, password == null || password.isBlank() ? null : password.toCharArray())) {
            // A file that is not a zip at all, and a zip without "log.csv", both end in the same
            // "not a support package" error.
            FileHeader logHeader = zipFile.isValidZipFile() ? zipFile.getFileHeader(LOG_FILE) : null;
            if (logHeader == null) {
                throw new IllegalArgumentException(String.format("The file '%s' is not a support package.", path));
            }
            // This check runs before any read, so a missing password gets its own message instead
            // of a zip4j failure.
            if (logHeader.isEncrypted() && (password == null || password.isBlank())) {
                throw new InvalidStorePasswordException("The support package is encrypted: its password is required.");
            }
            try (InputStream logStream = zipFile.getInputStream(logHeader)) {
                Log.getInstance(Component.VisualEST).setLogEntriesAsCSV(logStream);
            }
        } catch (ZipException e) {
            // Other zip errors are rethrown unchanged as they are.
            if (e.getType() == ZipException.Type.WRONG_PASSWORD) {
                throw new InvalidStorePasswordException("Wrong password for the support package.");
            }
            throw e;
        }
    }

    private static void addEntry(ZipFile zipFile, ZipParameters parameters, String name, byte[] content) throws IOException {
        // Each entry gets a copy, so setting its name leaves the shared base parameters untouched.
        ZipParameters entryParameters = new ZipParameters(parameters);
        entryParameters.setFileNameInZip(name);
        zipFile.addStream(new ByteArrayInputStream(content), entryParameters);
    }

    private static String getConfigWithoutSecrets() {
        // Removing a field that is absent from the JSON does nothing, so an older configuration
        // without some of the fields still works.
        JsonObject config = JsonParser.parseString(Configurator.getInstance().getConfigAsJson()).getAsJsonObject();
        for (String field : SECRET_CONFIG_FIELDS) {
            config.remove(field);
        }
        return new GsonBuilder().setPrettyPrinting().create().toJson(config);
    }
}
