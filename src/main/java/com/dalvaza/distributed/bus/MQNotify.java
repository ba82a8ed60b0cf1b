/*
 * Declares a method annotation with no attributes, kept at run time so reflection or an aspect can
 * find it on a method.
 */
package com.dalvaza.distributed.bus;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface MQNotify {

}
