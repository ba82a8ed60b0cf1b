/*
 * In-process cache on Guava LoadingCache. It is sized and timed from CacheConfigBean and serves
 * CacheService's local tier and the aspect's null markers.
 */
package com.dalvaza.distributed.cache.service;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;
import com.dalvaza.distributed.cache.bean.LocalCacheLoader;
import com.dalvaza.distributed.cache.config.CacheConfigBean;

import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

public class LocalCacheService {

	@Autowired
	private CacheConfigBean cacheConfigBean;
	
	private LoadingCache<String, Object> loadingCache;
	
	/**
	 * Runs after injection, so cacheConfigBean is set when it is read. The cache must exist before
	 * any put, get or clean.
	 */
	@PostConstruct
	private void initCache(){
		loadingCache = CacheBuilder.newBuilder()
				.maximumSize(cacheConfigBean.getLocalMaxSize()) // maximum number of records, from config
				.expireAfterAccess(cacheConfigBean.getLocalExpireTime(), TimeUnit.SECONDS) // expire after the configured seconds since last access
				.build(new LocalCacheLoader());
	}
	
	/**
	 * <p>存储缓存数据</p>
	 * @param key
	 * @param value
	 */
	public void put(String key, Object value) {
		// Guava rejects null keys and values with a NullPointerException, so a null value cannot
		// be cached here.
		loadingCache.put(key, value);
	}

	/**根据key从缓存中获取对象,若没有缓存返回null*/
	public Object get(String key) {
		// getIfPresent returns null on a miss without calling LocalCacheLoader; reading also
		// restarts the access-expiry timer.
		return loadingCache.getIfPresent(key);
	}

	public void clean(String key) {
		loadingCache.invalidate(key);
	}
	
	
}
