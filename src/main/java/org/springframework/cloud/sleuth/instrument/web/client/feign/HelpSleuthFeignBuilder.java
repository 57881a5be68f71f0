/*
 * Builds a plain Feign builder with retries turned off and a HelpLazyClient that finds its client
 * bean on first use.
 */
package org.springframework.cloud.sleuth.instrument.web.client.feign;

import feign.Client;
import feign.Feign;
import feign.Retryer;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.ApplicationContext;

public final class HelpSleuthFeignBuilder {

    private HelpSleuthFeignBuilder() {
    }

    public static Feign.Builder builder(BeanFactory beanFactory, ApplicationContext applicationContext) {
        // NEVER_RETRY turns off Feign's own retrying, so each call is tried once at this level.
        return Feign.builder().retryer(Retryer.NEVER_RETRY).client(client(beanFactory, applicationContext));
    }

    private static Client client(BeanFactory beanFactory, ApplicationContext applicationContext) {
        // No bean is looked up here. HelpLazyClient resolves the Client bean on the first request
        // and falls back to a traced default client if it cannot.
        try {
            return new HelpLazyClient(beanFactory, applicationContext);
        } catch (BeansException ex) {
            return new HelpLazyClient(beanFactory, applicationContext, new Client.Default(null, null));
        }
    }
}
