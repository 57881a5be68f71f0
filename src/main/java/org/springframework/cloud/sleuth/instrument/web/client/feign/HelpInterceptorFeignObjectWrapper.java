/*
 * Turns a Feign Client into a traced client wrapped with every HelpFeignClientInterceptor bean.
 * wrap first strips any interceptable layer and recurses, so interceptors end up applied once. A
 * traceable client is then wrapped directly; any other client passes through
 * HelpTraceFeignObjectWrapper first. Objects that are not a Client come back unchanged.
 */
package org.springframework.cloud.sleuth.instrument.web.client.feign;

import com.cytetor.feign.constraint.HelpFeignInterceptableClient;
import com.cytetor.feign.constraint.HelpFeignTraceableClient;
import com.cytetor.feign.interceptor.HelpFeignClientInterceptor;
import com.cytetor.feign.interceptor.HelpInterceptableFeignClientProxy;

import feign.Client;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.cloud.openfeign.ribbon.HelpFeignTracingInterceptableLoadbalanceClient;
import org.springframework.cloud.openfeign.ribbon.LoadBalancerFeignClient;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;

public final class HelpInterceptorFeignObjectWrapper {

    private HelpTraceFeignObjectWrapper wrapper;

    private BeanFactory beanFactory;

    private ApplicationContext applicationContext;


    public HelpInterceptorFeignObjectWrapper(BeanFactory beanFactory, ApplicationContext applicationContext) {
        this.beanFactory = beanFactory;
        this.wrapper = new HelpTraceFeignObjectWrapper(beanFactory);
        this.applicationContext = applicationContext;
    }


    /**
     * 如果需要包装成trace的形式
     *
     * @param bean
     * @return
     */
    public Object wrap(Object bean) {
        if (bean instanceof Client) {
            if (bean instanceof HelpFeignInterceptableClient || bean instanceof HelpFeignTraceableClient) {
                if (bean instanceof HelpFeignInterceptableClient) {
                    bean = ((HelpFeignInterceptableClient) bean).getUnInterceptableDelegate();
                    // For example, an interceptable load-balancing client yields its plain
                    // LoadBalancerFeignClient, which the next call sends through trace wrapping
                    // and then interceptor wrapping.
                    return wrap(bean);
                } else {
                    return wrapIntercept((HelpFeignTraceableClient) bean);
                }
            } else {
                // The result is cast to HelpFeignTraceableClient, so the trace wrapper must return
                // one for every client that reaches this branch.
                bean = wrapper.wrap(bean);
                return wrapIntercept((HelpFeignTraceableClient) bean);
            }
        }
        return bean;
    }

    private Object wrapIntercept(HelpFeignTraceableClient bean) {
        // Interceptor beans are looked up on every call, so the list reflects the context at wrap
        // time. If none are found, the list is empty and requests go straight to the wrapped
        // client.
        List<HelpFeignClientInterceptor> interceptors = new ArrayList<>(applicationContext.getBeansOfType(HelpFeignClientInterceptor.class).values());
        //进行排序
        AnnotationAwareOrderComparator.sort(interceptors);
        // A load-balancing client keeps a LoadBalancerFeignClient subtype after wrapping; any
        // other client gets the generic interceptor proxy.
        if (bean instanceof LoadBalancerFeignClient) {
            return new HelpFeignTracingInterceptableLoadbalanceClient((LoadBalancerFeignClient) bean, interceptors);
        } else {
            return new HelpInterceptableFeignClientProxy(bean, interceptors);
        }
    }
}
