/*
 * Carries a UnifyErrorCode and an optional custom state alongside the message. As a
 * HystrixBadRequestException, it is not counted as a command failure and does not trigger a
 * fallback. HelpFeignErrorDecoder creates it for 5xx responses, and
 * HelpDefaultFeignExceptionHandler reads it back.
 */
package com.cytetor.exception;

import com.cytetor.common.exception.UnifyErrorCode;
import com.cytetor.common.util.StringUtil;
import com.netflix.hystrix.exception.HystrixBadRequestException;

public class HelpHystrixBadRequestException extends HystrixBadRequestException {

    private UnifyErrorCode errorCode;

    /**
     * Null when the two-argument constructor is used; the getters then read from errorCode, so
     * errorCode must be non-null.
     */
    private String customState;

    public HelpHystrixBadRequestException(UnifyErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public HelpHystrixBadRequestException(UnifyErrorCode errorCode, String customState, String message) {
        super(message);
        this.errorCode = errorCode;
        this.customState = customState;
    }

    public UnifyErrorCode getErrorCode() {
        return errorCode;
    }

    public String getCustomState() {
        return StringUtil.nvl(customState, errorCode.getCode());
    }

    /**
     * True only when a non-empty custom state was supplied.
     */
    public boolean isCustomState() {
        return StringUtil.isNotEmpty(customState);
    }

    public String getCrcbCommunicationCode() {
        /* 自定义HTTP响应码优先 */
        if (StringUtil.isNotEmpty(customState))
            return customState;
        return errorCode.getCrcbCommunicationCode();
    }
}
