/*
 * Runs a Feign request through an ordered chain of interceptors, then through a final wrapper that
 * makes the real call. Each execute removes the head of the shared interceptor list and passes the
 * rest on, so the list handed in is emptied as the chain advances.
 */
package com.cytetor.feign.interceptor;

import feign.Request;
import feign.Response;

import java.io.IOException;
import java.util.List;

/**
 *
 * @description: feign 执行代理器
 */
public class FeignClientExecutor {

    private IFeignClientExecuteWrapper executeWrapper;
    private List<HelpFeignClientInterceptor> interceptors;

    public FeignClientExecutor(IFeignClientExecuteWrapper executeWrapper, List<HelpFeignClientInterceptor> interceptors) {
        this.executeWrapper = executeWrapper;
        this.interceptors = interceptors;
    }

    public Response execute(Request request, Request.Options options) throws IOException {
        // The list is changed in place, so callers pass a fresh copy for each request.
        if (interceptors.size() > 0) {
            // 执行拦截
            HelpFeignClientInterceptor interceptor = interceptors.remove(0);
            return interceptor.intercept(request, options, new FeignClientExecutor(executeWrapper, interceptors));
        } else {
            return executeWrapper.execute(request, options);
        }
    }

    public interface IFeignClientExecuteWrapper {
        public Response execute(Request request, Request.Options options) throws IOException;
    }
}
