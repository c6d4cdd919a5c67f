/*
 * Builds paths under a hidden per-user folder in the home directory and writes configuration text
 * there as UTF-8. The folder name is the application name lowercased with spaces turned into
 * underscores, so "Visual EST" gives ".visual_est".
 */
package com.galtenix.visualest.config.bean;

import com.galtenix.visualest.VisualEstApplication;
import com.galtenix.visualest.log.Component;
import com.galtenix.visualest.log.Log;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ConfigUtils {

    private static String getConfigFolder() {
        return Paths.get(System.getProperty("user.home"), "." + VisualEstApplication.getApplicationName().toLowerCase().replace(" ", "_")).toString();
    }

    public static String getConfigPathDefault() {
        return Paths.get(
                getConfigFolder(),
                "config.json"
        ).toString();
    }

    public static String getConfigSessionsPath() {
        return Paths.get(
                getConfigFolder(),
                "config_sessions.json"
        ).toString();
    }

    /**
     * Returns the written path on success and "" when Files.write throws IOException. Such an
     * error is always logged, while logEvent only controls the success message. Files.write
     * creates or truncates the file but does not create missing parent folders, so a missing
     * config folder ends in the error branch.
     */
    public static String writeConfig(String configFilePath, String content, boolean logEvent) {
        Log log = Log.getInstance(Component.CONFIG);
        try {
            Path filePath = Paths.get(configFilePath);
            Files.write(
                    filePath,
                    content.getBytes(Charset.forName("UTF-8"))
            );
            if (logEvent)
                log.info(String.format("Saving the current configuration to '%s'.", filePath));
            return filePath.toString();
        } catch (IOException e) {
            log.errorWithException(String.format("Unable to save configuration to '%s'.", configFilePath), e);
        }
        return "";
    }
}
