/*
 * Before initialization, replaces each OkHttp-based Feign client bean with a HelpLazyClient that
 * holds the original bean. Tracing and interceptors are then applied by HelpLazyClient at request
 * time.
 */
package org.springframework.cloud.sleuth.instrument.web.client.feign;

import feign.Client;
import feign.okhttp.OkHttpClient;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;

/**
 * @ClassName: HelpOkHttpFeignClientBeanPostProcessor
 * @description: 获取到合适的feign client
 **/
public final class HelpOkHttpFeignClientBeanPostProcessor implements BeanPostProcessor {

    private final BeanFactory beanFactory;

    private final ApplicationContext applicationContext;

    public HelpOkHttpFeignClientBeanPostProcessor(BeanFactory beanFactory, ApplicationContext applicationContext) {
        this.beanFactory = beanFactory;
        this.applicationContext = applicationContext;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        // The original OkHttp client is kept as the delegate, so the real calls still go through
        // it. The HelpLazyClient check stops a replacement from being wrapped again.
        if (bean instanceof OkHttpClient && !(bean instanceof HelpLazyClient)) {
            return new HelpLazyClient(this.beanFactory, this.applicationContext, (Client) bean);
        } else {
            return bean;
        }
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // Nothing is done here, because the swap has already happened before initialization.
        return bean;
    }
}
