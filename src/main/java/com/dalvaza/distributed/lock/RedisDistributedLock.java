package com.dalvaza.distributed.lock;

import com.dalvaza.distributed.cache.config.RedisConfig;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Import;
import org.springframework.data.redis.core.StringRedisTemplate;

@Import(RedisConfig.class)
public class RedisDistributedLock implements DistributedLock {

	private static Logger logger = Logger.getLogger(ZookeeperDistributedLock.class);

	// 默认过期时间
	private static final int TIMEOUT = 60;

	@Autowired
	private StringRedisTemplate stringRedisTemplate;

	// 默认最大尝试获取锁次数
	private static final int MAX_RETRY = 3;

	/**
	 * 锁的key前缀
	 */
	private static final String KEY_PREFIX = "#DistributedLock_";

	@Override
	public boolean lock(String key) {
		key = KEY_PREFIX + key;
		// 新增key,如果存在不做任何操作
		boolean sucess = stringRedisTemplate.opsForValue().setIfAbsent(key, UUID.randomUUID().toString());
		// 新增成功
		if (sucess) {
			stringRedisTemplate.expire(key, TIMEOUT, TimeUnit.SECONDS);
			logger.info("#[redis lock start]");
		} else {
			// redis 加锁失败，自旋呼取锁
			sucess = lockRetry(key, 0);
		}
		
		return sucess;
	}

	/**
	 * 加锁重试
	 */
	private boolean lockRetry(String key, int time) {
		sleep();
		time++;
		if (time > MAX_RETRY) {
			logger.info("#[redis lock get fail ]");
			return false;
		}
		logger.info("#[redis lock retry " + time + "]");
		boolean sucess = stringRedisTemplate.opsForValue().setIfAbsent(key, UUID.randomUUID().toString());
		// 新增成功
		if (sucess) {
			stringRedisTemplate.expire(key, TIMEOUT, TimeUnit.SECONDS);
			logger.info("#[redis lock start]");
			return sucess;
		} else {
			//自旋重试
			return lockRetry(key, time);
		}
	}

	/**
	 * 阻塞加锁代码块重试
	 * 
	 * @param key
	 * @param time
	 * @param run
	 * @return
	 */
	private boolean lockRetry(String key, int time, LockBlockRun run) {
		sleep();
		time++;
		if (time > MAX_RETRY) {
			logger.info("#[redis lock get fail ]");
			return false;
		}
		logger.info("#[redis lock retry " + time + "]");
		boolean sucess = stringRedisTemplate.opsForValue().setIfAbsent(key, UUID.randomUUID().toString());
		// 新增成功
		if (sucess) {
			stringRedisTemplate.expire(key, TIMEOUT, TimeUnit.SECONDS);
			logger.info("#[redis lock start]");
			run.runCode();
			return sucess;
		} else {
			// 自旋重试
			return lockRetry(key, time, run);
		}
	}

	/**
	 * 休息1s，失败自旋锁
	 */
	private void sleep() {
		try {
			Thread.sleep(1000);
		} catch (Exception e) {
		}
	}

	@Override
	public void unlock(String key) {
		key = KEY_PREFIX + key;
		stringRedisTemplate.delete(key);
		logger.info("#[redis lock end]");
	}

	@Override
	public void codeRunInlock(String key, LockBlockRun run) {
		key = KEY_PREFIX + key;
		try {
			// 新增key,如果存在不做任何操作
			boolean sucess = stringRedisTemplate.opsForValue().setIfAbsent(key, UUID.randomUUID().toString());
			// 新增成功
			if (sucess) {
				stringRedisTemplate.expire(key, TIMEOUT, TimeUnit.SECONDS);
				logger.info("#[redis lock start]");
				run.runCode();
			} else {
				// 加锁失败，自旋呼取锁，并执行代码块
				lockRetry(key, 0, run);
			}
		} catch (Exception e) {
			exceptionDecide(e);
		} finally {
			stringRedisTemplate.delete(key);
			logger.info("#[redis lock end]");
		}
	}

}
