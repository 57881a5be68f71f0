/*
 * Turns an InvocationResult whose state is not the SUCCESS code into a UnifyException.
 * HelpFeignExceptionAspect then throws it, so callers see the remote failure as an exception
 * instead of checking the state themselves.
 */
package com.cytetor.feign.analysis;

import com.cytetor.common.InvocationResult;
import com.cytetor.common.exception.UnifyErrorCode;
import com.cytetor.common.exception.UnifyException;
import com.cytetor.common.util.BeanConvert;
import com.cytetor.feign.IHelpFeignBusinessExceptionAnalysis;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.NonNull;

public class HelpInvocationResultFeignAnalysis implements IHelpFeignBusinessExceptionAnalysis {

    Logger logger = LoggerFactory.getLogger(HelpInvocationResultFeignAnalysis.class);

    @Override
    public boolean support(Object object) {
        return object instanceof InvocationResult;
    }

    @Override
    public UnifyException analysis(@NonNull Object object) {
        InvocationResult invocationResult = (InvocationResult) object;
        // Comparing from the constant side means a null state counts as a failure rather than
        // raising NullPointerException.
        if (!UnifyErrorCode.SUCCESS.getCode().equals(invocationResult.getState())) {
            logger.warn("HTTP通讯服务端执行异常: {}", BeanConvert.toJson(object));
            // The state string is parsed back into an error code, and the remote custom state and
            // message are carried over.
            return new UnifyException(UnifyErrorCode.parse(invocationResult.getState()),
                    invocationResult.getCustomState(), invocationResult.getMessage());
        }
        return null;
    }
}
