/*
 * Keeps one process-wide configuration in static fields: the active ConfigBean and the
 * ConfigSessions list of known config files, both loaded from JSON on disk. getInstance lazily
 * builds a shared Gson, whose exclusion rules read the active bean's test-mode flag, and then
 * constructs the singleton. The constructor loads the sessions file first, then the config file
 * that the sessions mark as active. Missing files and folders are created and filled with defaults
 * before they are read. The static load and save helpers go through the singleton, and each config
 * write records its file as an active session.
 */
package com.galtenix.visualest.config;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.galtenix.visualest.client.ClientUtils;
import com.galtenix.visualest.config.bean.ConfigBean;
import com.galtenix.visualest.config.bean.ConfigSession;
import com.galtenix.visualest.config.bean.ConfigSessions;
import com.galtenix.visualest.config.bean.ConfigUtils;
import com.galtenix.visualest.config.enums.CertificateAuthenticationSource;
import com.galtenix.visualest.config.enums.PrivateKeySource;
import com.galtenix.visualest.log.Component;
import com.galtenix.visualest.log.Log;
import com.galtenix.visualest.ui.enums.TrustAnchorsMode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.hildan.fxgson.FxGson;

public class Configurator {

    private static Configurator instance = null;
    /**
     * The exclusion strategies read this bean. While it is null, fields that carry
     * ExposeOnlyInTestMode with the matching flag set are skipped.
     */
    private static ConfigBean configActive;

    public static synchronized Configurator getInstance() {
        if (instance == null) {

            // gson must exist before new Configurator() runs, because the constructor may write
            // defaults through updateConfigBean, which serializes with gson.
            if (gson == null) {
                gson = FxGson.fullBuilder()
                        .setPrettyPrinting()
                        .addSerializationExclusionStrategy(new ExclusionStrategy() {
                            @Override
                            public boolean shouldSkipField(FieldAttributes fieldAttributes) {
                                final Expose expose = fieldAttributes.getAnnotation(Expose.class);
                                final ExposeOnlyInTestMode exposeOnlyInTestMode = fieldAttributes.getAnnotation(ExposeOnlyInTestMode.class);
                                // A field with neither annotation is never written to JSON.
                                if (expose == null && exposeOnlyInTestMode == null)
                                    return true;
                                else if (exposeOnlyInTestMode != null && exposeOnlyInTestMode.serialize()) {
                                    // Test-mode-only fields are written only when a config is
                                    // loaded and its test mode is on. For example, when
                                    // getTestModeActivated() is false this returns true, and the
                                    // field is left out of the output.
                                    return configActive == null || !configActive.getTestModeActivated();
                                } else
                                    return (expose != null && !expose.serialize());
                            }

                            @Override
                            public boolean shouldSkipClass(Class<?> aClass) {
                                return false;
                            }
                        })
                        .addDeserializationExclusionStrategy(new ExclusionStrategy() {
                            @Override
                            public boolean shouldSkipField(FieldAttributes fieldAttributes) {
                                final Expose expose = fieldAttributes.getAnnotation(Expose.class);
                                final ExposeOnlyInTestMode exposeOnlyInTestMode = fieldAttributes.getAnnotation(ExposeOnlyInTestMode.class);
                                // Follows the same rules as serialization, but checks the
                                // deserialize flags of both annotations.
                                if (expose == null && exposeOnlyInTestMode == null)
                                    return true;
                                else if (exposeOnlyInTestMode != null && exposeOnlyInTestMode.deserialize())
                                    return configActive == null || !configActive.getTestModeActivated();
                                else
                                    return (expose != null && !expose.deserialize());
                            }

                            @Override
                            public boolean shouldSkipClass(Class<?> aClass) {
                                return false;
                            }
                        })
                        .create();
            }

            instance = new Configurator();
        }

        return instance;
    }

    public ConfigBean getConfig() {
        return configActive;
    }

    public String getConfigAsJson() {
        // Uses the shared gson, so fields marked test-mode-only appear in this JSON only while
        // test mode is active.
        return gson.toJson(configActive, ConfigBean.class);
    }

    private static ConfigSessions configSessions;

    public ConfigSessions getConfigSessions() {
        return configSessions;
    }

    private static Gson gson;

    /**
     * The bean is written before the sessions file, so the session that updateConfigBean adds is
     * included when the sessions are saved.
     */
    public static void saveConfig() {
        updateConfigBean(getInstance().getConfig(), null);
        updateConfigSessions(getInstance().getConfigSessions());
    }

    /**
     * A null or blank path falls back to the active session's path. The sessions file is not
     * rewritten here.
     */
    public static void saveConfigBean(final String configFilePath) {
        updateConfigBean(getInstance().getConfig(), configFilePath);
    }

    public static void loadConfig() {
        // Sessions must be loaded first, because reloadActiveConfig(null) takes the active path
        // from configSessions.
        getInstance().reloadConfigSessions();
        getInstance().reloadActiveConfig(null);
    }

    public static void loadConfigSessionFromFile(final String configFilePath) {
        getInstance().reloadActiveConfig(configFilePath);
    }

    public static void loadConfigSession(final ConfigSession session) {
        // Replaces configActive with the contents of the session's file.
        getInstance().reloadActiveConfig(session.getConfigFilePath());
    }

    /**
     * Uses the same order as loadConfig. The constructor is private, so only getInstance creates
     * the instance.
     */
    private Configurator() {
        reloadConfigSessions();
        reloadActiveConfig(null);
    }

    /**
     * An explicit path wins; otherwise the sessions' active path is used. If the file is missing,
     * its folder is created and the defaults are written there, so the read below finds a file.
     */
    private void reloadActiveConfig(String configActivePath) {
        final Log log = Log.getInstance(Component.CONFIG);

        File configFile = null;
        if (configActivePath == null) {
            configActivePath = configSessions.getActiveConfigFilePath();
        }
        if (configActivePath != null) {
            configFile = new File(configActivePath);
        }
        if (configFile == null || !configFile.exists()) {
            log.trace("Config file not found");
            final File configFolder = configFile.getParentFile();
            if (!configFolder.exists()) {
                log.trace("Config folder not found");
                if (!configFolder.mkdirs()) {
                    throw new IllegalStateException("Couldn't create dir: " + configFolder);
                }
                log.trace("Config folder created");
            } else {
                log.trace("Config folder exists");
            }
            log.trace("Writing default configuration.");
            updateConfigBean(getDefaultConfig(), configActivePath);
        }

        try {
            log.info("Reading configuration from " + configFile.toString());
            final String configString = new String(Files.readAllBytes(configFile.toPath()));
            // Parsed with a fresh FxGson instance rather than the shared gson, so the Expose-based
            // exclusion strategies are not applied to this read.
            configActive = FxGson.create().fromJson(configString, ConfigBean.class);

            // The file just read is registered as an active session under its absolute path.
            configSessions.addSession(new ConfigSession(configFile.getAbsolutePath(), true));
        } catch (IOException e) {
            // On a read failure configActive is not reassigned and keeps whatever value it had
            // before.
            log.errorWithException(String.format("Unable to read configuration from '%s'.", configFile), e);
        }
    }

    private void reloadConfigSessions() {
        final Log log = Log.getInstance(Component.CONFIG);

        // The sessions file location comes from ConfigUtils and does not depend on any session.
        final File sessionsConfigFile = new File(ConfigUtils.getConfigSessionsPath());
        if (!sessionsConfigFile.exists()) {
            log.trace("Config sessions file not found");
            final File configFolder = sessionsConfigFile.getParentFile();
            if (!configFolder.exists()) {
                log.trace("Config sessions folder not found");
                if (!configFolder.mkdirs()) {
                    throw new IllegalStateException("Couldn't create dir: " + configFolder);
                }
                log.trace("Config sessions folder created");
            } else {
                log.trace("Config sessions folder exists");
            }
            log.trace("Writing default config sessions.");
            updateConfigSessions(getDefaultConfigSessions());
        }

        try {
            final String configSessionsString = new String(Files.readAllBytes(sessionsConfigFile.toPath()));
            // Gson returns null for empty content, which the next check handles.
            configSessions = new Gson().fromJson(configSessionsString, ConfigSessions.class);
            // An empty sessions file, or one without an active path, is overwritten with the
            // default sessions and then parsed again.
            if (configSessions == null || configSessions.getActiveConfigFilePath() == null) {
                updateConfigSessions(getDefaultConfigSessions());
                // read back the defaults just written
                configSessions = new Gson().fromJson(new String(Files.readAllBytes(sessionsConfigFile.toPath())), ConfigSessions.class);
            }
        } catch (IOException e) {
            log.errorWithException(String.format("Unable to read configuration from '%s'.", sessionsConfigFile), e);
        }
    }

    /**
     * The CSR subject and SAN are built from the local hostname. For example, the hostname "host1"
     * gives "CN=host1" and "DNS=host1".
     */
    private static ConfigBean getDefaultConfig() {
        return new ConfigBean()
                .setServerFQDN("example.com")
                .setServerPort(443)
                .setAuthCertEnabled(false)
                .setCertificateAuthenticationSource(CertificateAuthenticationSource.LOAD_FROM_STORE)
                .setPrivateKeySource(PrivateKeySource.GENERATE_NEW)
                .setKeyAlgorithm("RSA")
                .setKeySizeCurve("2048")
                .setTrustAnchorsMode(TrustAnchorsMode.NOT_SPECIFIED)
                .setCsrSubject("CN=" + ClientUtils.getHostname())
                .setTimeout(120)
                .setCsrSans("DNS=" + ClientUtils.getHostname())
                .setLogFilterLevelTrace(false);
    }

    private static ConfigSessions getDefaultConfigSessions() {
        // A single session, marked active, that points at ConfigUtils' default config path.
        return new ConfigSessions().addSession(new ConfigSession(ConfigUtils.getConfigPathDefault(), true));
    }

    private static void updateConfigBean(final ConfigBean configBean, String configFilePath) {
        final String configBeanContents = gson.toJson(configBean, ConfigBean.class);
        // A null or blank target such as "  " falls back to the active session's path.
        if (configFilePath == null || configFilePath.isBlank()) {
            configFilePath = configSessions.getActiveConfigFilePath();
        }
        final String configFileAbsolutePath = ConfigUtils.writeConfig(configFilePath, configBeanContents, true);

        // Whichever path was written becomes an active session, using the path returned by
        // writeConfig.
        configSessions.addSession(new ConfigSession(configFileAbsolutePath, true));
    }

    private static void updateConfigSessions(final ConfigSessions configSessions) {
        // Uses a plain pretty-printing Gson, so the annotation-based exclusion rules above do not
        // affect the sessions file.
        final String configSessionsContents = new GsonBuilder()
                .setPrettyPrinting()
                .create()
                .toJson(configSessions, ConfigSessions.class);

        // Always written to the fixed sessions path, whichever config file is active.
        ConfigUtils.writeConfig(ConfigUtils.getConfigSessionsPath(), configSessionsContents, false);
    }

}
