/*
 * Converts a value to its string form and passes null through unchanged instead of turning it into
 * "null".
 */
package com.cytetor.common.util;

public class Convert {

    /**
     * null 保持为 null
     */
    public static String toString(Object value) {
        return value == null ? null : String.valueOf(value);
    }
}
