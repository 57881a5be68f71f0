/*
 * Reads an input stream fully into a byte array by delegating to Spring's StreamUtils.
 */
package com.cytetor.common.util;

import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {

    public static byte[] copyToByteArray(InputStream in) throws IOException {
        return org.springframework.util.StreamUtils.copyToByteArray(in);
    }
}
