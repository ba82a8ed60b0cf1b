/*
 * Stores values in Redis as fastjson JSON strings with a TTL in seconds from CacheConfigBean, and
 * parses them back into the class the caller asks for.
 */
package com.dalvaza.distributed.cache.service;

import com.alibaba.fastjson.JSON;
import com.dalvaza.distributed.cache.config.CacheConfigBean;
import com.izhaowo.code.base.utils.StringUtil;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;

public class RedisCacheService {
	
	@Autowired
	private CacheConfigBean cacheConfigBean;

	@Autowired
	private StringRedisTemplate stringRedisTemplate;
	
	/**
	 * <p>存储缓存数据</p>
	 * @param key
	 * @param value
	 */
	public void put(String key, Object value) {
		// Each put overwrites the value and restarts its TTL, for example 40 seconds by default.
		stringRedisTemplate.opsForValue().set(key, JSON.toJSONString(value), cacheConfigBean.getRedisExpireTime(), TimeUnit.SECONDS);
	}

	/**根据key从缓存中获取对象,若没有缓存返回null*/
	public <T> T get(String key,Class<T> clazz) {
		String json = stringRedisTemplate.opsForValue().get(key);
		// A string that StringUtil.stringIsEmpty accepts yields null instead of being parsed.
		return StringUtil.stringIsEmpty(json) ? null : JSON.parseObject(json, clazz);
	}
	
	/**根据key从缓存中获取List对象，若没有缓存返回Null*/
	public <T> List<T> getList(String key, Class<T> clazz) {
		String json = stringRedisTemplate.opsForValue().get(key);
		// Expects a JSON array and parses each element into clazz.
		return StringUtil.stringIsEmpty(json) ? null : JSON.parseArray(json, clazz);
	}

	public void clean(String key) {
		stringRedisTemplate.delete(key);
	}
}
