/*
 * Encodes a Feign request body as application/x-www-form-urlencoded when the template's
 * Content-Type asks for it, and delegates every other body to the wrapped SpringEncoder. Form
 * input may be a MultiValueMap, a Map, or a plain object flattened by BeanConvert.toMapDelayering.
 * Each non-null value becomes a URL-encoded key=value pair, joined by '&', in the template's
 * charset or UTF-8.
 */
package com.cytetor.feign.coder;

import com.cytetor.common.exception.UnifyErrorCode;
import com.cytetor.common.exception.UnifyException;
import com.cytetor.common.util.BeanConvert;
import com.cytetor.common.util.Convert;

import feign.Request;
import feign.RequestTemplate;
import feign.codec.EncodeException;
import feign.codec.Encoder;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.Charset;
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
 * 解析请求流为FORM表单
 * 
 * @ClassName: HelpFeignFormEncoder
 */
public class HelpFeignFormEncoder implements Encoder {

    /**
     * Receives every request whose content type is not form-encoded.
     */
    private SpringEncoder encoder;

    public HelpFeignFormEncoder(SpringEncoder encoder) {
        this.encoder = encoder;
    }

    private Charset defaultCharset = Charset.forName("UTF-8");

    public void encode(Object o, Type type, RequestTemplate requestTemplate) throws EncodeException {

        // Only the first Content-Type value is considered.
        Collection<String> contentTypes = requestTemplate.headers().get(HttpHeaders.CONTENT_TYPE);
        MediaType requestContentType = null;
        if (contentTypes != null && !contentTypes.isEmpty()) {
            String contentType = contentTypes.iterator().next();
            // An unparseable header leaves the type null. isCompatibleWith(null) is false, so such
            // requests, like those with no header, go to SpringEncoder.
            try {
                requestContentType = MediaType.valueOf(contentType);
            } catch (Exception e) {
            }
        }
        if (MediaType.APPLICATION_FORM_URLENCODED.isCompatibleWith(requestContentType)) {
            Charset charset = requestTemplate.requestCharset();
            if (charset == null)
                charset = defaultCharset;

            MultiValueMap<String, Object> form = null;
            // A null body object writes no body at all in form mode.
            if (o != null) {
                // 处理部分转换
                if (o instanceof MultiValueMap) {
                    form = (MultiValueMap<String, Object>) o;
                } else {
                    form = new LinkedMultiValueMap<String, Object>();
                    Map<String, Object> map = null;
                    // A plain Map contributes one form entry per key; a list value is added as a
                    // single entry, not spread into several.
                    if (o instanceof Map) {
                        map = (Map<String, Object>) o;
                    } else {
                        // Thrown as UnifyException rather than EncodeException, because it happens
                        // before the try block.
                        if (o instanceof Collection || o.getClass().isArray())
                            throw new UnifyException(UnifyErrorCode.VALIDATE_FAILD, "Feign模块的表单模式不支持对象数组结构");
                        // 其他情况(对象),这里应该只是一层解析
                        map = BeanConvert.toMapDelayering(o);
                    }
                    Iterator<Map.Entry<String, Object>> entries = map.entrySet().iterator();
                    while (entries.hasNext()) {
                        Map.Entry<String, Object> entry = entries.next();
                        form.add(entry.getKey(), entry.getValue());
                    }
                }
                try {
                    // Example: {a:["1",null,"2"], b:["x y"]} builds "&a=1&a=2&b=x+y". Null values
                    // are skipped, and the leading '&' is dropped below.
                    StringBuffer sb = new StringBuffer();
                    Iterator<String> keys = form.keySet().iterator();
                    while (keys.hasNext()) {
                        String k = keys.next();
                        List<Object> arr = form.get(k);
                        for (Object p : arr) {
                            if (p != null) {
                                sb.append("&");
                                // URLEncoder is given the charset's name, so keys and values are
                                // percent-encoded in the same charset as the body bytes, with
                                // spaces written as '+'.
                                sb.append(URLEncoder.encode(k, charset.displayName()));
                                sb.append("=");
                                sb.append(URLEncoder.encode(Convert.toString(p), charset.displayName()));
                            }
                        }
                    }
                    String body = null;
                    // An empty form, or one whose values are all null, yields an empty body rather
                    // than no body.
                    if (sb.length() > 0)
                        body = sb.substring(1);
                    else
                        body = "";
                    requestTemplate.body(Request.Body.encoded(body.getBytes(charset), charset));
                } catch (Exception e) {
                    throw new EncodeException("Feign客户端请求编码异常", e);
                }
            }
        } else
            encoder.encode(o, type, requestTemplate);
    }
}
