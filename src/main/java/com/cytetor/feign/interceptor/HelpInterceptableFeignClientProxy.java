/*
 * Generic interceptable wrapper around any Feign Client. Each request goes through the
 * interceptors and then to the wrapped client, or straight to that client when there are none.
 */
package com.cytetor.feign.interceptor;

import com.cytetor.feign.constraint.HelpFeignInterceptableClient;

import feign.Client;
import feign.Request;
import feign.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * 被拦截 client
 */
public class HelpInterceptableFeignClientProxy implements Client, HelpFeignInterceptableClient {

    /**
     * 拦截器
     */
    private Collection<HelpFeignClientInterceptor> interceptors;

    /**
     * 代理者
     */
    private Client delegate;

    /**
     * 构造被拦截client
     */
    public HelpInterceptableFeignClientProxy(Client delegate, Collection<HelpFeignClientInterceptor> interceptors) {
        this.delegate = delegate;
        this.interceptors = interceptors;
    }

    @Override
    public Response execute(Request request, Request.Options options) throws IOException {
        int size = interceptors != null ? interceptors.size() : 0;

        if (size > 0) {
            // Copied on each call because FeignClientExecutor removes interceptors from the list
            // it is given; sharing one list would leave later requests with no interceptors.
            return new FeignClientExecutor((r, o) -> delegate.execute(r, o), new ArrayList<>(interceptors)).execute(request, options);
        } else {
            return delegate.execute(request, options);
        }
    }

    @Override
    public Client getUnInterceptableDelegate() {
        if (delegate instanceof HelpFeignInterceptableClient) {
            // Unwraps nested interceptable clients recursively, down to the first plain one.
            return ((HelpFeignInterceptableClient) delegate).getUnInterceptableDelegate();
        }

        return delegate;
    }
}
