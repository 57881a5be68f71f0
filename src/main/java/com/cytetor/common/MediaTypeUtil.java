/*
 * Reads the charset parameter of a Spring MediaType and falls back to a caller-given default when
 * it is absent.
 */
package com.cytetor.common;

import java.nio.charset.Charset;

import org.springframework.http.MediaType;

public class MediaTypeUtil {

    /**
     * 媒体类型的字符集参数, 未指定时使用 fallback
     */
    public static Charset charset(MediaType type, Charset fallback) {
        return type.getCharset() != null ? type.getCharset() : fallback;
    }
}
