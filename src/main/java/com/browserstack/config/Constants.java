/*
 * Fixed defaults: connection pool size, keep-alive and request timeout in seconds, the collector
 * URL used when none is set, and the SDK name.
 */
package com.browserstack.config;

public class Constants {
    public static final int MAX_SOCKETS = 50;
    /** Seconds. */
    public static final int KEEP_ALIVE_DURATION = 60;
    /** Seconds. */
    public static final Long REQUEST_TIMEOUT = 60L;
    public static final String COLLECTOR_HOST = "https://collector-observability.browserstack.com";
    public static final String SDK_NAME = "testops/1.0.0";
}
