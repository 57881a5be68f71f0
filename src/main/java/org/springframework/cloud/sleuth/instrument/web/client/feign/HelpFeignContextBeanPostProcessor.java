/*
 * After initialization, replaces each FeignContext bean with a HelpInterceptableTraceFeignContext
 * that holds the original context and a new HelpInterceptorFeignObjectWrapper. Every other bean,
 * and every bean before initialization, is returned unchanged.
 */
package org.springframework.cloud.sleuth.instrument.web.client.feign;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.cloud.openfeign.FeignContext;
import org.springframework.context.ApplicationContext;

public final class HelpFeignContextBeanPostProcessor implements BeanPostProcessor {

    private final BeanFactory beanFactory;

    private final ApplicationContext applicationContext;

    public HelpFeignContextBeanPostProcessor(BeanFactory beanFactory, ApplicationContext applicationContext) {
        this.beanFactory = beanFactory;
        this.applicationContext = applicationContext;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // The second check keeps a context that is already wrapped from being wrapped again.
        if (bean instanceof FeignContext && !(bean instanceof HelpInterceptableTraceFeignContext)) {
            return new HelpInterceptableTraceFeignContext(traceFeignObjectWrapper(), (FeignContext) bean);
        }
        return bean;
    }

    /**
     * A new wrapper is built for each wrapped context, sharing this processor's bean factory and
     * application context.
     */
    private HelpInterceptorFeignObjectWrapper traceFeignObjectWrapper() {
        return new HelpInterceptorFeignObjectWrapper(this.beanFactory, applicationContext);
    }
}
