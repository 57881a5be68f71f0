package com.cytetor.feign;

import com.cytetor.common.exception.UnifyException;

import org.springframework.lang.NonNull;

/**
 * 分布式feign调用中，如果业务异常的封装，可以使用这个扩展处理。
 * 
 * @ClassName: IHelpFeignBusinessExceptionAnalysis
 */
public interface IHelpFeignBusinessExceptionAnalysis {

    /**
     * 判断此方法是否支持feign结果的解析
     */
    public boolean support(@NonNull Object object);

    /**
     * 解析扩展，返回为非空值时，将直接抛出异常。
     */
    public UnifyException analysis(@NonNull Object object);

}
