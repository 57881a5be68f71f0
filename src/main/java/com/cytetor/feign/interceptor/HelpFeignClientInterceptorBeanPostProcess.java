/*
 * Wraps every Spring bean that is a Feign Client in an interceptable client once the bean is
 * initialized, and attaches all interceptor beans found in the context. Beans already marked as
 * interceptable are returned untouched, so a wrapped client is not wrapped a second time. The load
 * balancer type of the client decides the wrapper, with a generic proxy as the fallback.
 */
package com.cytetor.feign.interceptor;

import com.cytetor.feign.constraint.HelpFeignInterceptableClient;

import feign.Client;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.cloud.openfeign.loadbalancer.FeignBlockingLoadBalancerClient;
import org.springframework.cloud.openfeign.loadbalancer.HelpInterceptableFeignBlockingLoadBalancerClient;
import org.springframework.cloud.openfeign.ribbon.HelpInterceptableLoadBalancerFeignClient;
import org.springframework.cloud.openfeign.ribbon.LoadBalancerFeignClient;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;

/**
 * FeignClient拦截配置
 * 工链接FeignClient和 HelpFeignClientInterceptor
 */
public class HelpFeignClientInterceptorBeanPostProcess implements BeanPostProcessor {

    private ApplicationContext applicationContext;

    public HelpFeignClientInterceptorBeanPostProcess(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        if (bean instanceof Client) {
            return buildClient((Client) bean);
        } else {
            return bean;
        }
    }

    /**
     * 构造 client
     */
    public Client buildClient(Client client) {
        if (client instanceof HelpFeignInterceptableClient) {
            // Already wrapped; wrapping it again would run each interceptor twice per request.
            return client;
        }

        // 查找所有 HelpFeignClientInterceptor
        List<HelpFeignClientInterceptor> interceptors = new ArrayList<>(applicationContext.getBeansOfType(HelpFeignClientInterceptor.class).values());
        // Sorts by Ordered or @Order with the lowest value first, so lower values sit further out
        // in the chain.
        AnnotationAwareOrderComparator.sort(interceptors);

        // 构造拦截器
        if (client instanceof FeignBlockingLoadBalancerClient) {
            // This check runs first, and the wrapper subclasses FeignBlockingLoadBalancerClient,
            // so the bean can still be used as that type.
            return new HelpInterceptableFeignBlockingLoadBalancerClient((FeignBlockingLoadBalancerClient) client, interceptors);
        }

        if (client instanceof LoadBalancerFeignClient) {
            return new HelpInterceptableLoadBalancerFeignClient((LoadBalancerFeignClient) client, interceptors);
        }

        return new HelpInterceptableFeignClientProxy(client, interceptors);
    }
}
