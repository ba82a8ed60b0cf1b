/*
 * Runtime-retained method annotation naming the event class that a bean method handles;
 * RemoteEventManager subscribes such methods at startup and runs them synchronously or on its pool
 * according to transactionEvent.
 */
package com.dalvaza.distributed.event.bind;

import com.izhaowo.code.base.event.AbstractEvent;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记监听事件 
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface OnEvent {
	
	/**
	 * Must be the delivered event's class or a supertype of it, because incoming events are
	 * checked with isAssignableFrom.
	 */
	Class<? extends AbstractEvent> event();
	
	/**
	 * 事务事件，默认为否
	 * 
	 * 为true时事件在通知请求中同步执行，否则交由线程池异步执行。
	 */
	boolean transactionEvent() default false;
	
}
