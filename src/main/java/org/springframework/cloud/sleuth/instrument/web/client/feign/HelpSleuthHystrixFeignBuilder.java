/*
 * Builds a Hystrix Feign builder with retries turned off. It uses the Client bean wrapped in
 * HelpLazyClient, or a traced default client when that bean cannot be obtained.
 */
package org.springframework.cloud.sleuth.instrument.web.client.feign;

import brave.http.HttpTracing;

import feign.Client;
import feign.Feign;
import feign.Retryer;
import feign.hystrix.HystrixFeign;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.ApplicationContext;

public final class HelpSleuthHystrixFeignBuilder {

    private HelpSleuthHystrixFeignBuilder() {
    }

    public static Feign.Builder builder(BeanFactory beanFactory, ApplicationContext applicationContext) {
        return HystrixFeign.builder().retryer(Retryer.NEVER_RETRY)
                .client(client(beanFactory, applicationContext));
    }

    private static Client client(BeanFactory beanFactory, ApplicationContext applicationContext) {
        Client client;
        try {
            // Unlike the plain builder, this one fetches the Client bean eagerly, when the builder
            // is created.
            client = beanFactory.getBean(Client.class);
        } catch (BeansException ex) {
            // This fallback is returned without the HelpLazyClient layer, and it needs an
            // HttpTracing bean or getBean throws.
            return HelpTracingFeignClient.create(beanFactory.getBean(HttpTracing.class), new Client.Default(null, null));
        }
        // HelpLazyClient still wraps the fetched client with tracing and interceptors on every
        // request.
        return new HelpLazyClient(beanFactory, applicationContext, client);
    }
}
