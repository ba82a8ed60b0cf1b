/* Stand-in for the maker's base library (com.izhaowo.code.spring.plus): only the members this project calls. */
package com.izhaowo.code.spring.plus.interceptor.account;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface LoginRequired {

	boolean request() default true;

}
