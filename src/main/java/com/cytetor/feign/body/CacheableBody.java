/*
 * In-memory Feign response body over a fixed byte array, so it can be read any number of times.
 * Each stream or reader call starts a new ByteArrayInputStream at the beginning of the data.
 */
package com.cytetor.feign.body;

import feign.Response;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * 缓存在内存中的可重复读取的报文体
 */
public class CacheableBody implements Response.Body {

    private final byte[] data;

    public CacheableBody(byte[] data) {
        this.data = data;
    }

    @Override
    public Integer length() {
        return data.length;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public InputStream asInputStream() {
        return new ByteArrayInputStream(data);
    }

    @Override
    public Reader asReader() {
        return asReader(StandardCharsets.UTF_8);
    }

    @Override
    public Reader asReader(Charset charset) {
        return new InputStreamReader(asInputStream(), charset);
    }

    @Override
    public void close() {
    }
}
