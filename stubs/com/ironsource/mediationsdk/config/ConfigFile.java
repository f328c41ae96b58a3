// Stand-in for the ironSource mediation SDK, which no registry serves: the data that an
// ironSource plug-in registers. Nothing in this project registers any, so each value is unset.
package com.ironsource.mediationsdk.config;

public class ConfigFile {
    private static final ConfigFile CONFIG_FILE = new ConfigFile();

    public static ConfigFile getConfigFile() {
        return CONFIG_FILE;
    }

    public String getPluginType() {
        return null;
    }

    public String getPluginVersion() {
        return null;
    }

    public String getPluginFrameworkVersion() {
        return null;
    }
}
