/*
 * Turns exceptions thrown from servlet controller methods into response bodies. For each failure,
 * handle reads the return type of the matched handler method and offers that type, with the
 * exception, to the IHelpHttpExceptionHandler beans in priority order. The first handler that
 * supports the pair builds the body. An exception that no handler supports is rethrown so Spring
 * handles it as usual.
 */
package com.cytetor.autoconfig;

import com.cytetor.constraint.IHelpHttpExceptionHandler;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerMapping;

/**
 * web端自动配置: 控制器方法抛出的异常交给第一个支持它的 IHelpHttpExceptionHandler(按优先级),
 * 其结果作为响应报文体; 没有处理者支持的异常仍由Spring处理
 * 
 * @ClassName: HelpWebAutoConfiguration
 */
@RestControllerAdvice
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
public class HelpWebAutoConfiguration {

    private final ObjectProvider<IHelpHttpExceptionHandler> handlers;

    public HelpWebAutoConfiguration(ObjectProvider<IHelpHttpExceptionHandler> handlers) {
        this.handlers = handlers;
    }

    @ExceptionHandler
    @SuppressWarnings("unchecked")
    public Object handle(HttpServletRequest request, Throwable e) throws Throwable {
        Object method = request.getAttribute(HandlerMapping.BEST_MATCHING_HANDLER_ATTRIBUTE);
        // Requests without a matched HandlerMethod are offered Void.class as the return type, so
        // handlers can still decide on that case.
        Class<?> type = method instanceof HandlerMethod ? ((HandlerMethod) method).getMethod().getReturnType() : Void.class;
        // orElseThrow rethrows the original exception itself, not a wrapper, so Spring's own
        // handling sees the same exception type.
        IHelpHttpExceptionHandler handler = handlers.orderedStream().filter(h -> h.support(type, e)).findFirst().orElseThrow(() -> e);
        return handler.handler(request, e, type);
    }
}
