/*
 * Unchecked exception that carries a state code and an optional custom state alongside the
 * message. The enum constructors store the enum's code, while the String constructor takes a raw
 * state as received.
 */
package com.cytetor.common.exception;

/**
 * 统一业务异常, 携带服务端的状态码与自定义状态
 * 
 * @ClassName: UnifyException
 */
public class UnifyException extends RuntimeException {

    private String state;

    private String customState;

    public UnifyException(UnifyErrorCode errorCode, String message) {
        this(errorCode.getCode(), message);
    }

    public UnifyException(UnifyErrorCode errorCode, String customState, String message) {
        // customState is set after delegation because the String constructor leaves it null.
        this(errorCode.getCode(), message);
        this.customState = customState;
    }

    public UnifyException(String state, String message) {
        super(message);
        this.state = state;
    }

    public String getState() {
        return state;
    }

    public String getCustomState() {
        return customState;
    }
}
