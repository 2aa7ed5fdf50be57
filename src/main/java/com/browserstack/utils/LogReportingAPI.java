/*
 * Sends an observability message to this class's SLF4J logger, at error level when isError is set
 * and debug level otherwise, optionally prefixed with the current UTC instant and an OBSERVABILITY
 * tag.
 */
package com.browserstack.utils;

import com.browserstack.logger.BrowserstackLoggerFactory;
import org.slf4j.Logger;

import java.time.Instant;

public class LogReportingAPI {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(LogReportingAPI.class);

    public static void observabilityDebug(String message, boolean isError, boolean withTimestamp) {
        if (withTimestamp) message = "[" + Instant.now().toString() + "][ OBSERVABILITY ] " + message;
        if (isError) logger.error(message);
        else logger.debug(message);
    }
}
