package com.cytetor.feign.constraint;

import feign.Client;

/**
 * 可拦截的 feign client
 * 主要用于在进行Feign自动装配时装配拦截器,判定在前后置处理器中不得对InterceptableClient装配拦截器
 */
public interface HelpFeignInterceptableClient extends Client {
    /**
     * 获取不可拦截的delegate client
     */
    public Client getUnInterceptableDelegate();
}
