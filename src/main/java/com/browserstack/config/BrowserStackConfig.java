/*
 * Loads browserstack.yml from the working directory into a map on the first getInstance call and
 * answers each setting by key with a cast, so later edits to the file are not seen. A missing
 * file, or one whose YAML loads as null, gives an empty map, and the setting getters other than
 * the collector host then return null.
 */
package com.browserstack.config;

import lombok.SneakyThrows;
import org.yaml.snakeyaml.Yaml;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The settings of browserstack.yml in the working directory, read once. No file gives empty settings.
 */
public class BrowserStackConfig {
    private static BrowserStackConfig instance;

    private final Map<String, Object> settings;

    private BrowserStackConfig(Map<String, Object> settings) {
        this.settings = settings;
    }

    @SneakyThrows
    public static synchronized BrowserStackConfig getInstance() {
        if (instance == null) {
            Map<String, Object> settings = null;
            File file = new File("browserstack.yml");
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    settings = new Yaml().load(in);
                }
            }
            instance = new BrowserStackConfig(settings == null ? new HashMap<>() : settings);
        }
        return instance;
    }

    public String getUserName() {
        return (String) settings.get("userName");
    }

    public String getAccessKey() {
        return (String) settings.get("accessKey");
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getTestObservabilityOptions() {
        return (Map<String, Object>) settings.get("testObservabilityOptions");
    }

    @SuppressWarnings("unchecked")
    public HashMap<String, Object> getProxySettings() {
        return (HashMap<String, Object>) settings.get("proxySettings");
    }

    public String getBrowserstackSDK() {
        return Constants.SDK_NAME;
    }

    public String getCollectorHost() {
        // A collectorHost key with an empty value yields null, not the default, since getOrDefault
        // falls back only when the key is absent.
        return (String) settings.getOrDefault("collectorHost", Constants.COLLECTOR_HOST);
    }
}
