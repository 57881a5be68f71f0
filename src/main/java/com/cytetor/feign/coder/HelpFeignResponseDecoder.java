/*
 * Decodes a Feign response through ResponseEntityDecoder, then passes the decoded object to each
 * business-exception analyser in list order. The first analyser that returns a non-null exception
 * has it thrown, and later analysers are not consulted. If none returns one, the decoded result is
 * returned. Any decoding failure is rethrown as a HelpHystrixBadRequestException with UNKNOW_FAIL
 * and the original exception as its cause.
 */
package com.cytetor.feign.coder;

import com.cytetor.common.exception.UnifyErrorCode;
import com.cytetor.exception.HelpHystrixBadRequestException;
import com.cytetor.feign.IHelpFeignBusinessExceptionAnalysis;

import feign.FeignException;
import feign.Response;
import feign.codec.Decoder;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.springframework.cloud.openfeign.support.ResponseEntityDecoder;

/**
 * OpenFeign的 ResponseDecoder
 *
 */
public class HelpFeignResponseDecoder extends ResponseEntityDecoder {

    List<IHelpFeignBusinessExceptionAnalysis> analyses;

    public HelpFeignResponseDecoder(List<IHelpFeignBusinessExceptionAnalysis> analyses, Decoder decoder) {
        super(decoder);
        // A null list becomes an empty one, so the loop runs zero times and the decoded result is
        // returned unchanged.
        if (analyses == null) {
            analyses = new ArrayList<>();
        }
        this.analyses = analyses;
    }

    @Override
    public Object decode(final Response response, Type type) throws IOException, FeignException {

        Object result = null;
        try{
            result = super.decode(response, type);
        }catch(Exception e){
            // initCause returns Throwable, so the result is cast back before being thrown.
            throw (HelpHystrixBadRequestException) new HelpHystrixBadRequestException(UnifyErrorCode.UNKNOW_FAIL,"服务器内部错误,HTTP响应信息无法被解析").initCause(e);
        }

        for (IHelpFeignBusinessExceptionAnalysis analysis : analyses) {
            //业务异常解析
            RuntimeException exception = analysis.analysis(result);
            if (exception != null) {
                throw exception;
            }
        }

        return result;
    }

}
