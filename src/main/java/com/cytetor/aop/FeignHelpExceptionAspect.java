/*
 * Turns failed results of Feign client calls into exceptions: public methods of types annotated
 * with FeignClient that return an InvocationResult or a subtype are matched, and a result whose
 * state is not the success code is raised as UnifyException.
 */
package com.cytetor.aop;

import com.cytetor.common.InvocationResult;
import com.cytetor.common.exception.UnifyErrorCode;
import com.cytetor.common.exception.UnifyException;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.core.Ordered;

/**
 * feign exceptionhandler
 */
@Aspect
public class FeignHelpExceptionAspect implements Ordered{
	
	@Pointcut("@within(org.springframework.cloud.openfeign.FeignClient) && execution(public com.cytetor.common.InvocationResult+ *(..)) ")
	public void pointCut() {}
	
	@Around(value="pointCut()")
    public Object execute(ProceedingJoinPoint pjp) throws Throwable{
		return pjp.proceed();
    }
	
	@AfterReturning(pointcut="pointCut()", returning="returnVal")
	public void afterReturn(InvocationResult returnVal) {
		if(returnVal!=null) {
			// The comparison ignores case, and a null state never matches, so it is also thrown as
			// a failure.
			if (!UnifyErrorCode.SUCCESS.getCode().equalsIgnoreCase(returnVal.getState())) {
				throw new UnifyException(returnVal.getState(), returnVal.getMessage());
			}
		}
	}

	@Override
    //设置aop执行顺序
	public int getOrder() {
		// Spring runs ordered aspects with lower values first.
		return 110;
	}

}
