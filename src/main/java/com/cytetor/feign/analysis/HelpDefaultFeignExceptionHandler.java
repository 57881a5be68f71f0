/*
 * Converts Feign failures into an InvocationResult when the handler's target type is
 * InvocationResult. A decoder-raised HelpHystrixBadRequestException keeps its error code, custom
 * state and message. A RetryableException, which Feign throws for I/O failures, is logged and
 * becomes NETWORK_FAIL.
 */
package com.cytetor.feign.analysis;

import com.cytetor.common.InvocationResult;
import com.cytetor.common.exception.UnifyErrorCode;
import com.cytetor.constraint.IHelpHttpExceptionHandler;
import com.cytetor.exception.HelpHystrixBadRequestException;

import feign.RetryableException;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 默认的FEIGN异常对象转换工具
 * 
 * @ClassName: HelpDefaultFeignExceptionHandler
 */
public class HelpDefaultFeignExceptionHandler implements IHelpHttpExceptionHandler<InvocationResult> {
    Logger logger = LoggerFactory.getLogger(HelpDefaultFeignExceptionHandler.class);

    @Override
    public boolean support(Class<InvocationResult> clazz, Throwable e) {
        // Both conditions must hold; any other exception type, such as a plain FeignException from
        // a 4xx response, is not supported here.
        return InvocationResult.class.isAssignableFrom(clazz)
                && (e instanceof HelpHystrixBadRequestException || e instanceof RetryableException);
    }

    @Override
    public Object handler(HttpServletRequest request, Throwable exp, Class<InvocationResult> clazz) {
        if (exp instanceof HelpHystrixBadRequestException) {
            HelpHystrixBadRequestException exception = (HelpHystrixBadRequestException) exp;
            // The custom state falls back to the error code's code when none was set; the message
            // is the exception's own.
            return new InvocationResult(exception.getErrorCode(), exception.getCustomState(), exception.getMessage());
        } else if (exp instanceof RetryableException) {
            logger.error("服务器内部通信失败", exp);
            return new InvocationResult(UnifyErrorCode.NETWORK_FAIL, "服务器内部HTTP通信失败");
        }
        // Reached only for exception types that support rejects.
        return null;
    }
}
