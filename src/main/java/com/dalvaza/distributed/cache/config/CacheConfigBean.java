/*
 * Holds cache settings bound from izhaowo.cache. Local entries expire 30 seconds after last
 * access, with at most 1000 entries. Redis entries live 40 seconds. The local layer is off by
 * default.
 */
package com.dalvaza.distributed.cache.config;

public class CacheConfigBean {

	/**本地缓存有效超时时间*/
	private int localExpireTime = 30;

	/**本地缓存最大存储量*/
	private int localMaxSize = 1000;

	/**redis缓存有效超时时间*/
	private long redisExpireTime = 40l;

	/**是否开启本地缓存*/
	private boolean openLocalCache = false;

	public int getLocalExpireTime() {
		return localExpireTime;
	}

	public void setLocalExpireTime(int localExpireTime) {
		this.localExpireTime = localExpireTime;
	}

	public int getLocalMaxSize() {
		return localMaxSize;
	}

	public void setLocalMaxSize(int localMaxSize) {
		this.localMaxSize = localMaxSize;
	}

	public long getRedisExpireTime() {
		return redisExpireTime;
	}

	public void setRedisExpireTime(long redisExpireTime) {
		this.redisExpireTime = redisExpireTime;
	}

	/**
	 * When false, CacheService skips the local layer entirely. The aspect still uses
	 * LocalCacheService for its null markers either way.
	 */
	public boolean isOpenLocalCache() {
		return openLocalCache;
	}

	public void setOpenLocalCache(boolean openLocalCache) {
		this.openLocalCache = openLocalCache;
	}

}
