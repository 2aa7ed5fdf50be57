package com.browserstack.testOps;

/** The running build: its hashed id and token, stored by the caller from the launch answer. */
public class Config {
    private static final Config instance = new Config();

    private volatile String buildHashedId;
    private volatile String authToken;

    public static Config getInstance() {
        return instance;
    }

    public String getBuildHashedId() {
        return buildHashedId;
    }

    public void setBuildHashedId(String buildHashedId) {
        this.buildHashedId = buildHashedId;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }
}
