/*
 * Logs outgoing Feign calls as one step in the interceptor chain. At info level it logs the method
 * and URL, then the status and elapsed milliseconds; at debug level it also logs the headers, the
 * request body and readable response bodies. A JSON, plain text or HTML response body is read in
 * full, logged up to maxLength bytes and placed into a rebuilt response, because reading it uses
 * up the original stream. Its order value places it after interceptors with lower values, nearer
 * the real call.
 */
package com.cytetor.logger.http.feign;

import com.cytetor.common.MediaTypeUtil;
import com.cytetor.common.util.Convert;
import com.cytetor.common.util.StreamUtils;
import com.cytetor.common.util.StringUtil;
import com.cytetor.feign.body.CacheableBody;
import com.cytetor.feign.interceptor.FeignClientExecutor;
import com.cytetor.feign.interceptor.HelpFeignClientInterceptor;

import feign.Request;
import feign.Response;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.http.MediaType;

/**
 *
 * @description: 拦截器
 */
public class HelpFeignLoggerInterceptor implements HelpFeignClientInterceptor, Ordered {

    Logger logger = LoggerFactory.getLogger(HelpFeignLoggerInterceptor.class);

    /**
     * 最大记录长度
     */
    private int maxLength;

    public HelpFeignLoggerInterceptor(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public Response intercept(Request request, Request.Options options, FeignClientExecutor executor) throws IOException {
        // With info logging off, the chain simply continues at the end of the method without any
        // logging.
        if (logger.isInfoEnabled()) {
            logger.info("{} => {}", request.httpMethod().name(), request.url());

            // 记录报文头和报文体
            if (logger.isDebugEnabled()) {
                // Any failure while building the debug dump is swallowed, so the logging here
                // never stops the request.
                try {
                    Map<String, Collection<String>> headers = request.headers();
                    StringBuffer sb = new StringBuffer();
                    sb.append("\r\n--------------Header---------------\r\n");

                    for (String k : headers.keySet()) {
                        if (headers.get(k) != null) {
                            sb.append(k);
                            sb.append("=");
                            sb.append(StringUtil.join(headers.get(k), ","));
                            sb.append("\r\n");
                        }
                    }

                    sb.append("--------------Body---------------\r\n");
                    sb.append(request.requestBody().asString());
                    sb.append("\r\n--------------End---------------\r\n");

                    logger.debug(sb.toString());
                } catch (Exception e) {
                    // ignore
                }
            }

            Response resp = null;
            long start = System.currentTimeMillis();

            // The catch logs the status line for calls that failed before a response came, so they
            // also show their elapsed time, then rethrows the original exception.
            try {
                resp = executor.execute(request, options);
                logger.info("HTTP响应状态 => [{}] {}ms", (resp != null ? Convert.toString(resp.status()) : "未知"), System.currentTimeMillis() - start);

                // Without debug logging the body is left unread and the original response is
                // returned.
                if (!logger.isDebugEnabled() || resp == null) {
                    return resp;
                }

                if (resp.body() == null) {
                    logger.debug("HTTP响应报文体为空");
                    return resp;
                }

                // 只可重复读取的报文,读取body,存储后重新封装
                Collection<String> mediaType = resp.headers().get("content-type");
                // With no content-type header the body is not inspected.
                if (mediaType == null) {
                    return resp;
                }
                List<MediaType> types = MediaType.parseMediaTypes(new ArrayList<>(mediaType));

                if (types != null && types.size() > 0) {
                    // Only the first listed media type decides whether the body counts as text.
                    MediaType type = types.get(0);
                    // 常见可读文本类型
                    if (MediaType.APPLICATION_JSON.isCompatibleWith(type)
                            || MediaType.TEXT_PLAIN.isCompatibleWith(type)
                            || MediaType.TEXT_HTML.isCompatibleWith(type)) {
                        // UTF-8 is passed as the fallback charset for media types that name none.
                        Charset charset = MediaTypeUtil.charset(type, Charset.forName("UTF-8"));
                        byte[] data;
                        try (InputStream in = resp.body().asInputStream()) {
                            data = StreamUtils.copyToByteArray(in);
                        }
                        // Logs at most maxLength bytes. With maxLength 100 and a 250-byte body,
                        // bytes 0 to 99 are decoded and the omitted marker is added; with an
                        // 80-byte body all 80 bytes are shown and the marker is empty.
                        logger.debug("\r\n--------------HTTP响应体---------------\r\n{} {}\r\n--------------End---------------", new String(data, 0, maxLength > data.length ? data.length : maxLength, charset), maxLength >= data.length ? "" : "...(已省略)");
                        // The original stream is already drained, so the response is rebuilt with
                        // the same status, reason, headers and request, and with the buffered
                        // bytes as a body that callers can still read.
                        return Response.builder().status(resp.status()).reason(resp.reason()).headers(resp.headers()).request(resp.request()).body(new CacheableBody(data)).build();
                    } else {
                        logger.debug("HTTP响应报文体不可读");
                    }
                }

                return resp;
            } catch (Exception e) {
                if (resp == null)
                    logger.info("HTTP响应状态 => [{}] {}ms", "未知", System.currentTimeMillis() - start);
                throw e;
            }
        }

        return executor.execute(request, options);
    }

    @Override
    public int getOrder() {
        // Lower order values come first in the sorted chain, so this high value places the logger
        // near the inner end of the chain.
        return Integer.MAX_VALUE - 10000;
    }
}
