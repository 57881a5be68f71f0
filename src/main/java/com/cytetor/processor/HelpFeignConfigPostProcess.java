/*
 * Adds default Hystrix thread pool settings and Ribbon retry settings as a property source of the
 * lowest priority, so any other source that sets the same keys wins. Any earlier copy of this
 * source is removed first. The source is only added back when the environment has no property
 * source named bootstrap.
 */
package com.cytetor.processor;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

/**
 *
 * @description: HELP feign 自动装备配置
 */
public class HelpFeignConfigPostProcess implements EnvironmentPostProcessor, Ordered {

    Logger logger = LoggerFactory.getLogger(HelpFeignConfigPostProcess.class);

    /**
     * 本地配置源对象
     */
    private String sourceName = "help-feign-extension-config";

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        logger.debug("开始注入HELP平台Feign默认配置");

        if (environment.getPropertySources().contains(sourceName)) {
            environment.getPropertySources().remove(sourceName);
        }

        // An environment that holds a bootstrap source gets no defaults at all; only environments
        // without that source receive them.
        if (!environment.getPropertySources().contains("bootstrap")) {
            Map<String, Object> map = new HashMap<>();
            map.put("hystrix.threadpool.default.coreSize", "10");
            map.put("hystrix.threadpool.default.maximumSize", "100");
            map.put("hystrix.threadpool.default.allowMaximumSizeToDivergeFromCoreSize", "true");
            map.put("hystrix.threadpool.default.keepAliveTimeMinutes", "1");
            // No retries on the same server, and one retry on the next server.
            map.put("ribbon.OkToRetryOnAllOperations", "false");
            map.put("ribbon.MaxAutoRetries", "0");
            map.put("ribbon.MaxAutoRetriesNextServer", "1");
            environment.getPropertySources().addLast(new MapPropertySource(sourceName, map));
        }
    }

    @Override
    public int getOrder() {
        // Runs after environment post processors that have lower order values.
        return Integer.MAX_VALUE - 10000;
    }
}
