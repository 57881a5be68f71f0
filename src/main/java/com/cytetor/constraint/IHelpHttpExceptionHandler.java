package com.cytetor.constraint;

import javax.servlet.http.HttpServletRequest;

/**
 * WEB端异常处理者: 将控制器方法抛出的异常转换为该方法返回类型的响应报文
 * 
 * @ClassName: IHelpHttpExceptionHandler
 */
public interface IHelpHttpExceptionHandler<T> {

    /**
     * 是否处理返回类型为 clazz 的控制器方法抛出的异常 e
     */
    public boolean support(Class<T> clazz, Throwable e);

    /**
     * 处理异常, 返回值作为响应报文体
     */
    public Object handler(HttpServletRequest request, Throwable e, Class<T> clazz);
}
