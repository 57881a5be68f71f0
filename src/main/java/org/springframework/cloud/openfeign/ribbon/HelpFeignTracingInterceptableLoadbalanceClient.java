/*
 * Marks a load-balancing Feign client as traceable as well as interceptable, by adding the
 * HelpFeignTraceableClient marker to HelpInterceptableLoadBalancerFeignClient. All of its
 * behaviour comes from the superclass.
 */
package org.springframework.cloud.openfeign.ribbon;

import com.cytetor.feign.constraint.HelpFeignTraceableClient;
import com.cytetor.feign.interceptor.HelpFeignClientInterceptor;

import java.util.Collection;

/**
 * @className:HelpFeignTracingInterceptableLoadbalanceClient
 * @description: 用来标记奇怪的事情，有LoadbalanceClient，有InterceptableClient，有Brave trace的影子
 *
 **/
public class HelpFeignTracingInterceptableLoadbalanceClient extends HelpInterceptableLoadBalancerFeignClient implements HelpFeignTraceableClient {

    public HelpFeignTracingInterceptableLoadbalanceClient(LoadBalancerFeignClient delegate, Collection<HelpFeignClientInterceptor> interceptors) {
        // The superclass keeps both arguments as they are.
        super(delegate, interceptors);
    }
}
