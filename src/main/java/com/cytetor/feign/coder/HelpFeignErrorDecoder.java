/*
 * Maps Feign error responses to exceptions. Any status of 500 or above, e.g. 503, becomes a
 * HelpHystrixBadRequestException with TRANS_UNKNOW, while lower statuses such as 404 go to Feign's
 * default decoder.
 */
package com.cytetor.feign.coder;

import com.cytetor.common.exception.UnifyErrorCode;
import com.cytetor.exception.HelpHystrixBadRequestException;

import feign.Response;
import feign.codec.ErrorDecoder;

/**
 * HTTP异常情况下的发生的异常处理
 * 
 * @ClassName: HelpFeignErrorDecoder
 */
public class HelpFeignErrorDecoder implements ErrorDecoder {
    ErrorDecoder.Default decoder = new ErrorDecoder.Default();

    public Exception decode(String methodKey, Response response) {
        if (response.status() >= 500) {
            return new HelpHystrixBadRequestException(UnifyErrorCode.TRANS_UNKNOW,
                    "HTTP服务器内部通讯错误,对方服务器执行失败");
        } else {
            return decoder.decode(methodKey, response);
        }
    }

}
