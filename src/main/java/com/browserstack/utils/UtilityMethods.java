/*
 * Static helpers: a throwable's full printed stack trace, causes included, as one string, and a
 * check that treats a null map like an empty one.
 */
package com.browserstack.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

public class UtilityMethods {
    public static String getStackTraceAsString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static boolean isNullOrEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
