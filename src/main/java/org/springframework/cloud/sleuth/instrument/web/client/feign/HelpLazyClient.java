/*
 * A Feign Client that resolves its real client and its wrapper only on the first request, so the
 * needed beans need not exist when it is created. On each call it wraps the delegate anew through
 * HelpInterceptorFeignObjectWrapper and sends the request through the result.
 */
package org.springframework.cloud.sleuth.instrument.web.client.feign;

import brave.http.HttpTracing;

import feign.Client;
import feign.Request;
import feign.Response;

import java.io.IOException;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.ApplicationContext;

class HelpLazyClient implements Client {

    private final BeanFactory beanFactory;

    private final ApplicationContext applicationContext;

    private Client delegate;

    private HelpInterceptorFeignObjectWrapper wrapper;

    HelpLazyClient(BeanFactory beanFactory, ApplicationContext applicationContext, Client delegate) {
        this.beanFactory = beanFactory;
        this.applicationContext = applicationContext;
        this.delegate = delegate;
    }

    HelpLazyClient(BeanFactory beanFactory, ApplicationContext applicationContext) {
        this.beanFactory = beanFactory;
        this.applicationContext = applicationContext;
    }

    @Override
    public Response execute(Request request, Request.Options options) throws IOException {
        // Wrapping runs on every request, so interceptor beans are looked up again on each call.
        // The cached delegate itself stays unwrapped.
        return ((Client) wrapper().wrap(delegate())).execute(request, options);
    }

    private Client delegate() {
        if (this.delegate == null) {
            try {
                // A delegate that is still null, as left by the two-argument constructor, is
                // fetched from the bean factory once and then cached.
                this.delegate = this.beanFactory.getBean(Client.class);
            } catch (BeansException ex) {
                // If no single Client bean can be obtained, a traced Client.Default is used, with
                // a null SSL socket factory and a null hostname verifier; this step needs an
                // HttpTracing bean.
                this.delegate = HelpTracingFeignClient.create(
                        this.beanFactory.getBean(HttpTracing.class),
                        new Client.Default(null, null));
            }
        }
        return this.delegate;
    }

    private HelpInterceptorFeignObjectWrapper wrapper() {
        // Built on first use and reused on later calls.
        if (this.wrapper == null) {
            this.wrapper = new HelpInterceptorFeignObjectWrapper(this.beanFactory, applicationContext);
        }
        return this.wrapper;
    }
}
