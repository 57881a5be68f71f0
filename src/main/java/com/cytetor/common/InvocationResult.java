/*
 * Plain bean passed between services: state holds a UnifyErrorCode code, customState holds an
 * optional service-specific state, and message holds the text. The no-argument constructor and the
 * setters let JSON and form binding fill it.
 */
package com.cytetor.common;

import com.cytetor.common.exception.UnifyErrorCode;

/**
 * 服务间调用的统一返回结果
 * 
 * @ClassName: InvocationResult
 */
public class InvocationResult {

    private String state;

    private String customState;

    private String message;

    public InvocationResult() {
    }

    public InvocationResult(UnifyErrorCode errorCode, String message) {
        // The two-argument form leaves customState null; for example, (SUCCESS, "ok") gives state
        // "0000" and message "ok".
        this(errorCode, null, message);
    }

    public InvocationResult(UnifyErrorCode errorCode, String customState, String message) {
        // Only the enum's code is stored, and a null errorCode throws NullPointerException here.
        this.state = errorCode.getCode();
        this.customState = customState;
        this.message = message;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCustomState() {
        return customState;
    }

    public void setCustomState(String customState) {
        this.customState = customState;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
