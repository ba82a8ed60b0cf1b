package com.dalvaza.distributed.util;

import org.springframework.aop.framework.Advised;
import org.springframework.aop.support.AopUtils;

/**
 * 获取Spring代理背后的原始对象
 */
public class SpringTargetObjUtil {

	/**
	 * The target behind a JDK or CGLIB proxy, or the object itself when it is no proxy.
	 */
	public static Object getTargetObj(Object obj) throws Exception {
		if (AopUtils.isAopProxy(obj) && obj instanceof Advised) {
			return getTargetObj(((Advised) obj).getTargetSource().getTarget());
		}
		return obj;
	}

}
