/*
 * Pairs a configuration file path with an active flag, and toString() shows the path prefixed by
 * "* " when active.
 */
package com.galtenix.visualest.config.bean;

public class ConfigSession {
    private String configFilePath;

    private boolean isActive;

    public ConfigSession(String configFilePath, boolean isActive) {
        // Only the constructor trims the path, so setConfigFilePath keeps surrounding spaces; a
        // null path throws NullPointerException here.
        this.configFilePath = configFilePath.trim();
        this.isActive = isActive;
    }

    public String getConfigFilePath() {
        return configFilePath;
    }

    public ConfigSession setConfigFilePath(String configFilePath) {
        this.configFilePath = configFilePath;
        return this;
    }

    public boolean isActive() {
        return isActive;
    }

    public ConfigSession setActive(boolean active) {
        isActive = active;
        return this;
    }

    @Override
    public String toString() {
        return String.format("%s%s", isActive ? "* " : "", configFilePath);
    }
}
