/*
 * Writes a Feign request body as a form-urlencoded string when the request has no readable
 * Content-Type or a form-compatible one, and otherwise hands the request to the wrapped
 * SpringEncoder. A MultiValueMap body is used as is, a Map is copied with one value per key, and
 * any other object is first turned into a map by BeanConvert.toMap. Each non-null value becomes a
 * UTF-8 URL-encoded key=value pair, pairs are joined with '&', and the Content-Type header is then
 * set to the form type.
 */
package com.cytetor.feign.coder;

import com.cytetor.common.util.BeanConvert;
import com.cytetor.common.util.Convert;

import feign.RequestTemplate;
import feign.codec.EncodeException;
import feign.codec.Encoder;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.cloud.openfeign.support.SpringEncoder;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * OpenFeign的表单编码器
 *
 */
public class HelpFeighFormEncoder implements Encoder {

    private SpringEncoder encoder;

    public HelpFeighFormEncoder(SpringEncoder encoder) {
        this.encoder = encoder;
    }

    @Override
    public void encode(Object object, Type type, RequestTemplate requestTemplate) throws EncodeException {
        // Only the first Content-Type value is read. A value MediaType cannot parse is ignored,
        // leaving null, which selects form encoding.
        Collection<String> contentTypes = requestTemplate.headers().get("Content-Type");
        MediaType requestContentType = null;
        if (contentTypes != null && !contentTypes.isEmpty()) {
            String contentType = contentTypes.iterator().next();
            try {
                requestContentType = MediaType.valueOf(contentType);
            } catch (Exception e) {}
        }

        if (requestContentType == null || MediaType.APPLICATION_FORM_URLENCODED.isCompatibleWith(requestContentType)) {
            MultiValueMap<String, Object> form = null;
            // A null body writes nothing and leaves the body and headers unchanged.
            if (object != null) {
                if (object instanceof MultiValueMap) {
                    form = (MultiValueMap<String, Object>) object;
                } else {
                    form = new LinkedMultiValueMap<String, Object>();
                    Map<String, Object> map = null;
                    if (object instanceof Map) {
                        map = (Map<String, Object>) object;
                    } else {
                        map = BeanConvert.toMap(object);
                    }
                    // A collection value is added as a single element and later rendered whole
                    // through Convert.toString, not split into repeated keys.
                    for (Map.Entry<String, ?> entry : map.entrySet()) {
                        form.add(entry.getKey(), entry.getValue());
                    }
                }
                try {
                    StringBuffer builder = new StringBuffer();
                    for (final String key : form.keySet()) {
                        List<Object> values = form.get(key);
                        for (final Object rawValue : values) {
                            // Null values are skipped. For {a=1, b=null, c="x y"} the buffer
                            // becomes "&a=1&c=x+y", since URLEncoder writes a space as '+'.
                            if (rawValue != null) {
                                builder.append("&");
                                builder.append(URLEncoder.encode(Convert.toString(key), "UTF-8"));
                                builder.append("=");
                                builder.append(URLEncoder.encode(Convert.toString(rawValue), "UTF-8"));
                            }
                        }
                    }
                    String body = null;
                    // Every pair is prefixed with '&', so the first character is dropped; an empty
                    // form yields an empty body rather than null.
                    if (builder.length() > 0) {
                        body = builder.substring(1);
                    } else {
                        body = "";
                    }
                    requestTemplate.body(body);
                    requestTemplate.header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_FORM_URLENCODED_VALUE);
                } catch (Exception e) {
                // Any failure during conversion or encoding surfaces as an EncodeException
                // carrying the cause.
                throw new EncodeException("Feign客户端请求编码异常", e);
            }
            }

        } else {
            encoder.encode(object, type, requestTemplate);
        }
    }

}
