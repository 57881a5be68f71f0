/*
 * Interceptable form of the blocking load balancer Feign client. It subclasses
 * FeignBlockingLoadBalancerClient so it can take that bean's place, and it sends every request
 * through the interceptors to the wrapped instance. The parent is built with null arguments, while
 * execute, getDelegate and getUnInterceptableDelegate all read from the wrapped delegate instead.
 */
package org.springframework.cloud.openfeign.loadbalancer;

import com.cytetor.feign.constraint.HelpFeignInterceptableClient;
import com.cytetor.feign.interceptor.FeignClientExecutor;
import com.cytetor.feign.interceptor.HelpFeignClientInterceptor;

import feign.Client;
import feign.Request;
import feign.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * feign负载均衡客户端执行器,主要拦截 spring cloud openfeign的loadbalancedClient请求
 * 用于使用 spring-cloud-openfeign 和 不引入 spring-cloud-netflix-ribbon 版本实现拦截feign client
 */
public class HelpInterceptableFeignBlockingLoadBalancerClient extends FeignBlockingLoadBalancerClient implements HelpFeignInterceptableClient {

    /**
     * 代理的 feign 负载均衡器
     */
    private FeignBlockingLoadBalancerClient delegate;

    /**
     * 被拦截的feign 执行器
     */
    private Collection<HelpFeignClientInterceptor> interceptors;

    /**
     * 构造可拦截的 feign loadbalancer client
     */
    public HelpInterceptableFeignBlockingLoadBalancerClient(FeignBlockingLoadBalancerClient delegate, Collection<HelpFeignClientInterceptor> interceptors) {
        super(null, null);
        this.delegate = delegate;
        this.interceptors = interceptors;
    }

    @Override
    public Response execute(Request request, Request.Options options) throws IOException {
        int size = interceptors != null ? interceptors.size() : 0;

        if (size > 0) {
            // A fresh copy for each request, since the executor removes interceptors from the list
            // as the chain advances.
            return new FeignClientExecutor((r, o) -> delegate.execute(r, o), new ArrayList<>(interceptors)).execute(request, options);
        } else {
            return delegate.execute(request, options);
        }
    }

    @Override
    public Client getDelegate() {
        // Returns the wrapped client's own delegate, so callers that ask for the underlying client
        // skip the interceptor layer.
        return delegate.getDelegate();
    }

    @Override
    public Client getUnInterceptableDelegate() {
        if (delegate instanceof HelpFeignInterceptableClient) {
            // Unwraps nested interceptable clients; otherwise the load balancer client itself is
            // returned, not its inner delegate.
            return ((HelpFeignInterceptableClient) delegate).getUnInterceptableDelegate();
        }

        return delegate;
    }
}
