package com.cytetor.feign.constraint;

import feign.Client;

/**
 * feign 可跟踪client
 */
public interface HelpFeignTraceableClient extends Client {
}
