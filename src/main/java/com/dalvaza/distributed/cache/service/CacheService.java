/*
 * Two-tier cache facade. Writes and deletes always go to Redis and also to the local Guava cache
 * when openLocalCache is true. Reads try the local cache first and fall back to Redis.
 */
package com.dalvaza.distributed.cache.service;

import com.dalvaza.distributed.cache.config.CacheConfigBean;
import com.izhaowo.code.base.service.AbstractBaseService;
import com.izhaowo.code.base.utils.AssertUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 类描述：	缓存服务
 *
 */
public class CacheService extends AbstractBaseService {

	@Autowired
	private CacheConfigBean cacheConfigBean;
	
	@Autowired
	private LocalCacheService localCacheService;

	@Autowired
	private RedisCacheService redisCacheService;

	/**
	 * <p>存储缓存数据</p>
	 * @param key
	 * @param value
	 */
	public void put(String key, Object value) {
		if(cacheConfigBean.isOpenLocalCache()){
			localCacheService.put(key, value);
		}
		redisCacheService.put(key, value);
	}

	/**根据key从缓存中获取class对象,若没有缓存返回null*/
	@SuppressWarnings("unchecked")
	public <T> T get(String key, Class<T> clazz) {
		Object obj = null;
		if(cacheConfigBean.isOpenLocalCache()){
			obj = localCacheService.get(key);
		}
		// A Redis hit is not copied into the local tier, so with the local tier enabled, only put
		// fills it.
		if(AssertUtil.isNull(obj)) {
			obj = redisCacheService.get(key, clazz);
		}
		return (T) obj;
	}
	
	/**根据key从缓存中获取List对象*/
	@SuppressWarnings("unchecked")
	public <T> List<T> getList(String key, Class<T> clazz) {
		Object obj = null;
		if(cacheConfigBean.isOpenLocalCache()){
			obj = localCacheService.get(key);
		}
		if(AssertUtil.isNull(obj)) {
			obj = redisCacheService.getList(key, clazz);
		}
		return (List<T>) obj;
	}

	public void clean(String key) {
		if(cacheConfigBean.isOpenLocalCache()){
			localCacheService.clean(key);
		}
		redisCacheService.clean(key);
	}

}
