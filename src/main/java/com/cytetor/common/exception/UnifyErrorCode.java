/*
 * Fixed set of inter-service states, each pairing the code written into results and exceptions
 * with an HTTP status held as text; parse maps a received state back to a constant.
 */
package com.cytetor.common.exception;

/**
 * 统一错误码: 服务间约定的状态码及其对应的HTTP响应码
 * 
 * @ClassName: UnifyErrorCode
 */
public enum UnifyErrorCode {

    SUCCESS("0000", "200"),

    VALIDATE_FAILD("1001", "400"),

    NETWORK_FAIL("9001", "503"),

    TRANS_UNKNOW("9002", "502"),

    UNKNOW_FAIL("9999", "500");

    private final String code;

    private final String crcbCommunicationCode;

    UnifyErrorCode(String code, String crcbCommunicationCode) {
        this.code = code;
        this.crcbCommunicationCode = crcbCommunicationCode;
    }

    /**
     * 写入 InvocationResult.state 的状态码
     */
    public String getCode() {
        return code;
    }

    /**
     * 该错误对应的HTTP响应码
     */
    public String getCrcbCommunicationCode() {
        return crcbCommunicationCode;
    }

    /**
     * 按状态码查找错误码, 未知或为空的状态码视为 UNKNOW_FAIL
     */
    public static UnifyErrorCode parse(String state) {
        for (UnifyErrorCode errorCode : values()) {
            // The comparison is made from the constant's side, so a null state matches nothing and
            // ends at UNKNOW_FAIL. For example, parse("1001") gives VALIDATE_FAILD and parse("x")
            // gives UNKNOW_FAIL.
            if (errorCode.code.equals(state)) {
                return errorCode;
            }
        }
        return UNKNOW_FAIL;
    }
}
