/*
 * Wraps an existing LoadBalancerFeignClient so that each request passes through a chain of
 * HelpFeignClientInterceptor instances before it reaches the wrapped client. The superclass is
 * built with nulls and serves only as a type. Request execution, client config lookup and
 * IOException lookup all forward to the delegate, so a null delegate fails on the first call.
 */
package org.springframework.cloud.openfeign.ribbon;

import com.cytetor.feign.constraint.HelpFeignInterceptableClient;
import com.cytetor.feign.interceptor.FeignClientExecutor;
import com.cytetor.feign.interceptor.HelpFeignClientInterceptor;
import com.cytetor.feign.interceptor.HelpInterceptableFeignClientProxy;
import com.netflix.client.config.IClientConfig;

import feign.Client;
import feign.Request;
import feign.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class HelpInterceptableLoadBalancerFeignClient extends LoadBalancerFeignClient implements HelpFeignInterceptableClient {

    private LoadBalancerFeignClient delegate;

    private Collection<HelpFeignClientInterceptor> interceptors;


    public HelpInterceptableLoadBalancerFeignClient(LoadBalancerFeignClient delegate, Collection<HelpFeignClientInterceptor> interceptors) {
        // 父类不使用，所有调用都委托给 delegate
        super(null, null, null);
        this.delegate = delegate;
        this.interceptors = interceptors;
    }


    @Override
    public Response execute(Request request, Request.Options options) throws IOException {
        // If the interceptor collection is null or empty, FeignClientExecutor is skipped and the
        // delegate is called directly.
        int size = interceptors != null ? interceptors.size() : 0;
        if (size > 0) {
            // The interceptors are copied into a new list on each call, so a later change to the
            // collection affects only later requests. The lambda makes the delegate's execute the
            // last step of the chain.
            return new FeignClientExecutor((r, o) -> this.delegate.execute(r, o), new ArrayList<>(interceptors)).execute(request, options);
        } else {
            return this.delegate.execute(request, options);
        }
    }

    @Override
    IClientConfig getClientConfig(Request.Options options, String clientName) {
        return this.delegate.getClientConfig(options, clientName);
    }

    @Override
    protected IOException findIOException(Throwable t) {
        return this.delegate.findIOException(t);
    }


    @Override
    public Client getDelegate() {
        // Gives back the delegate's inner client wrapped in an interceptor proxy with the same
        // interceptors. A client that is already interceptable is returned as is, so it is not
        // wrapped twice.
        if (!(this.delegate.getDelegate() instanceof HelpFeignInterceptableClient)) {
            return new HelpInterceptableFeignClientProxy(this.delegate.getDelegate(), this.interceptors);
        }
        return this.delegate.getDelegate();
    }

    @Override
    public Client getUnInterceptableDelegate() {
        // An interceptable delegate is asked for its own plain client; any other delegate is
        // returned itself, which may still be a LoadBalancerFeignClient.
        if (this.delegate instanceof HelpFeignInterceptableClient) {
            return ((HelpFeignInterceptableClient) this.delegate).getUnInterceptableDelegate();
        }
        return this.delegate;
    }
}
