/*
 * Registers the Feign support beans once Feign is on the classpath and a FeignContext bean exists,
 * ordered after the web and Spring Cloud Feign auto-configurations. During a call,
 * HelpFeignErrorDecoder turns 5xx responses into HelpHystrixBadRequestException, which
 * HelpDefaultFeignExceptionHandler can convert into an InvocationResult. Successful results pass
 * through HelpFeignExceptionAspect, which runs each IHelpFeignBusinessExceptionAnalysis bean, such
 * as HelpInvocationResultFeignAnalysis, and throws when one reports a non-success state.
 * HelpFeignFormEncoder writes form bodies itself and hands every other content type to
 * SpringEncoder.
 */
package com.cytetor.autoconfig;

import com.cytetor.feign.HelpFeignExceptionAspect;
import com.cytetor.feign.IHelpFeignBusinessExceptionAnalysis;
import com.cytetor.feign.analysis.HelpDefaultFeignExceptionHandler;
import com.cytetor.feign.analysis.HelpInvocationResultFeignAnalysis;
import com.cytetor.feign.coder.HelpFeignErrorDecoder;
import com.cytetor.feign.coder.HelpFeignFormEncoder;
import com.cytetor.feign.interceptor.HelpFeignClientInterceptorBeanPostProcess;
import com.cytetor.logger.http.feign.HelpFeignLoggerInterceptor;

import feign.Feign;
import feign.Logger;
import feign.codec.Encoder;

import java.util.List;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.cloud.openfeign.FeignAutoConfiguration;
import org.springframework.cloud.openfeign.FeignContext;
import org.springframework.cloud.openfeign.support.SpringEncoder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.annotation.Order;

/**
 * feign客户端自动配置
 * 
 * @ClassName: HelpFeignAutoConfiguration
 */
@ConditionalOnClass(value = Feign.class)
@ConditionalOnBean(FeignContext.class)
@AutoConfigureAfter(value = { HelpWebAutoConfiguration.class, FeignAutoConfiguration.class })
public class HelpFeignAutoConfiguration {

    // Resolved lazily through the factory and passed to the SpringEncoder that the form encoder
    // wraps for non-form bodies.
    @Autowired
    ObjectFactory<HttpMessageConverters> httpMessageConvertersObjectFactory;

    // Created unless the property is set to something other than true; a missing property counts
    // as true.
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnProperty(value = "help.context.auto-error-throw", havingValue = "true", matchIfMissing = true)
    public HelpFeignExceptionAspect helpFeignExceptionAspect(
            @Autowired(required = false) List<IHelpFeignBusinessExceptionAnalysis> analysisList) {
        // The list is null when no analysis bean exists, which the aspect checks before iterating.
        return new HelpFeignExceptionAspect(analysisList);
    }

    // Registered unconditionally, so it cannot be replaced by declaring a bean of the same
    // type.
    @Bean
    public HelpFeignClientInterceptorBeanPostProcess helpFeignClientInterceptorBeanPostProcess(
            ApplicationContext applicationContext) {
        return new HelpFeignClientInterceptorBeanPostProcess(applicationContext);
    }

    @Bean
    @ConditionalOnMissingBean
    public HelpFeignErrorDecoder helpFeignErrorDecoder() {
        return new HelpFeignErrorDecoder();
    }

    // Skipped when any Encoder bean is already defined, not only another HelpFeignFormEncoder, so
    // a custom encoder also removes form handling.
    @Bean
    @ConditionalOnMissingBean(value = Encoder.class)
    public HelpFeignFormEncoder helpFeignFormEncoder() {
        return new HelpFeignFormEncoder(new SpringEncoder(httpMessageConvertersObjectFactory));
    }

    /**
     * 系统中可能存在多个异常处理者, 默认使用优先级对低的异常处理作为统一处理者.
     */
    @Bean
    @Order(Integer.MAX_VALUE - 10000)
    @ConditionalOnMissingBean
    public HelpDefaultFeignExceptionHandler helpFeignExceptionHandler() {
        return new HelpDefaultFeignExceptionHandler();
    }

    @Bean
    @ConditionalOnMissingBean
    public HelpInvocationResultFeignAnalysis helpInvocationResultFeignAnalysis() {
        return new HelpInvocationResultFeignAnalysis();
    }

    // Sets Feign's built-in logger level to NONE, leaving request logging to
    // HelpFeignLoggerInterceptor below.
    @Bean
    public Logger.Level disableDefaultFeignLogger() {
        return Logger.Level.NONE;
    }
    @Bean
    @ConditionalOnMissingBean
    public HelpFeignLoggerInterceptor helpFeignLoggerInterceptor() {
        // At DEBUG, response bodies are logged up to this many bytes.
        return new HelpFeignLoggerInterceptor(8192);
    }
}
