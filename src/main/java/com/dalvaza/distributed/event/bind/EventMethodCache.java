package com.dalvaza.distributed.event.bind;

import com.izhaowo.code.base.event.AbstractEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 事件处理方法缓存: the handler method of a bean for one event class.
 */
public class EventMethodCache {

	private Class<? extends AbstractEvent> eventClazz;

	private Object bean;

	private Method method;

	private boolean transactionEvent;

	public EventMethodCache(Class<? extends AbstractEvent> eventClazz, Object bean, Method method, boolean transactionEvent) {
		this.eventClazz = eventClazz;
		this.bean = bean;
		this.method = method;
		this.transactionEvent = transactionEvent;
	}

	/**
	 * Invokes the handler on the bean; what the handler throws comes back unchecked.
	 */
	public void run(Object event) {
		try {
			method.invoke(bean, event);
		} catch (InvocationTargetException e) {
			if (e.getTargetException() instanceof RuntimeException) {
				throw (RuntimeException) e.getTargetException();
			}
			throw new RuntimeException(e.getTargetException());
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public Class<? extends AbstractEvent> getEventClazz() {
		return eventClazz;
	}

	public boolean isTransactionEvent() {
		return transactionEvent;
	}

}
