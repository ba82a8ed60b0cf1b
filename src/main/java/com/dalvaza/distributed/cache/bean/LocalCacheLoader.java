/*
 * Guava loader that returns null for every key; LocalCacheService reads only through getIfPresent,
 * so no lookup there calls it.
 */
package com.dalvaza.distributed.cache.bean;

import com.google.common.cache.CacheLoader;

public class LocalCacheLoader extends CacheLoader<String, Object> {

	@Override
	public Object load(String key) throws Exception {
		return null;
	}

}
