/*
 * Wraps every method of a type annotated with @FeignClient and lets the call run first. It then
 * offers the result to each registered analysis in list order and throws the first non-null
 * UnifyException returned; otherwise the result is returned unchanged.
 */
package com.cytetor.feign;

import com.cytetor.common.exception.UnifyException;

import java.util.List;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * Feign客户端调用结果的业务异常解析切面
 * 
 * @ClassName: HelpFeignExceptionAspect
 */
@Aspect
public class HelpFeignExceptionAspect {

    List<IHelpFeignBusinessExceptionAnalysis> analyses;

    public HelpFeignExceptionAspect(List<IHelpFeignBusinessExceptionAnalysis> analyses) {
        this.analyses = analyses;
    }

    @Around("@within(org.springframework.cloud.openfeign.FeignClient)")
    public Object handler(ProceedingJoinPoint pjp) throws Throwable {
        Object result = pjp.proceed();
        // analyses is null when no analysis bean was registered, so the null check must come
        // before the size check.
        if (analyses != null && analyses.size() > 0) {
            for (IHelpFeignBusinessExceptionAnalysis analysis : analyses) {
                if (analysis.support(result)) {
                    UnifyException exception = analysis.analysis(result);
                    // A supporting analysis that returns null lets the later analyses in the list
                    // run.
                    if (exception != null)
                        throw exception;
                }
            }
        }
        return result;
    }
}
