/*
 * Defines the method annotation that SimpleRedisCacheAspect handles. key lists parameter names,
 * joined by commas, whose values form the Redis key. expTime is a TTL in seconds (default 50).
 * getAndTouch refreshes that TTL on each read. clean deletes the entry instead of caching.
 */
package com.dalvaza.distributed.cache.bean;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Cacheable {

	/**缓存存储的key值*/
	String key();

	/**缓存的过期时间*/
	long expTime() default 50l;

	/**获取缓存数据时，是否刷新缓存从新声明周期*/
	boolean getAndTouch() default false;

	/**是否删除缓存数据*/
	boolean clean() default false;

}
