/*
 * Contract for one step in the chain: calling the given executor's execute continues to the later
 * interceptors and then to the real call.
 */
package com.cytetor.feign.interceptor;

import feign.Request;
import feign.Response;

import java.io.IOException;

/**
 *
 * @description: feign client 执行拦截器
 */
public interface HelpFeignClientInterceptor {

    public Response intercept(Request request, Request.Options options, FeignClientExecutor executor) throws IOException;
}
