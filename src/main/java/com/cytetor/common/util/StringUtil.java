/*
 * Null-aware string helpers: nvl substitutes the default only for null and keeps an empty string,
 * isNotEmpty rejects both null and empty, and join concatenates values with a separator.
 */
package com.cytetor.common.util;

import java.util.Collection;

public class StringUtil {

    public static String nvl(String value, String defaultValue) {
        return value != null ? value : defaultValue;
    }

    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    public static String join(Collection<String> values, String separator) {
        return String.join(separator, values);
    }
}
