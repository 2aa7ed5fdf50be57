/*
 * Returns the SLF4J logger named after the given class, with no wrapping or configuration.
 */
package com.browserstack.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrowserstackLoggerFactory {
    public static Logger getLogger(Class<?> clazz) {
        return LoggerFactory.getLogger(clazz);
    }
}
