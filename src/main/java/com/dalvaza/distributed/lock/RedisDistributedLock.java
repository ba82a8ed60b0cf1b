/*
 * Redis-backed lock. A key prefixed with "#DistributedLock_" is set to a random UUID token with a
 * 60-second expiry in one Lua script, but only if the key is absent. A second script deletes the
 * key only while it still holds that token. Tokens live in a per-thread map, so unlock works only
 * on the thread that locked. A failed attempt is retried up to 3 more times with a 1-second sleep
 * before each, so a fully contended call makes 4 attempts and waits about 4 seconds before
 * failing.
 */
package com.dalvaza.distributed.lock;

import com.dalvaza.distributed.cache.config.RedisConfig;
import com.izhaowo.code.base.exception.GeneralBusinessException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Import;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.data.redis.core.script.RedisScript;

@Import(RedisConfig.class)
public class RedisDistributedLock implements DistributedLock {

	private static Logger logger = Logger.getLogger(RedisDistributedLock.class);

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

	// 新增key并设置过期时间为一步，返回1为成功
	private static final RedisScript<Long> LOCK_SCRIPT = new DefaultRedisScript<Long>(
			"return redis.call('set', KEYS[1], ARGV[1], 'NX', 'EX', ARGV[2]) and 1 or 0", Long.class);

	// 只有值为自己的令牌时才删除key
	private static final RedisScript<Long> UNLOCK_SCRIPT = new DefaultRedisScript<Long>(
			"if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end", Long.class);

	// 当前线程持有的锁的令牌
	private final ThreadLocal<Map<String, String>> tokens = ThreadLocal.withInitial(HashMap::new);

	@Override
	public boolean lock(String key) {
		// The same prefix is added in unlock and codeRunInlock, so callers always pass the bare
		// key.
		key = KEY_PREFIX + key;
		// 新增key,如果存在不做任何操作
		boolean success = setIfAbsent(key);
		// 新增成功
		if (success) {
			logger.info("#[redis lock start]");
		} else {
			// redis 加锁失败，自旋呼取锁
			success = lockRetry(key, 0);
		}
		
		return success;
	}

	/**
	 * 加锁重试
	 */
	private boolean lockRetry(String key, int time) {
		// Trace from lock: calls with time 0, 1 and 2 each sleep and retry as attempts 1 to 3; the
		// call with time 3 sleeps, sees 4 > MAX_RETRY and returns false.
		sleep();
		time++;
		if (time > MAX_RETRY) {
			logger.info("#[redis lock get fail ]");
			return false;
		}
		logger.info("#[redis lock retry " + time + "]");
		boolean success = setIfAbsent(key);
		// 新增成功
		if (success) {
			logger.info("#[redis lock start]");
			return success;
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
		// Same retry count as above, but it runs the block once the lock is taken; an exception
		// from runCode propagates up to codeRunInlock.
		sleep();
		time++;
		if (time > MAX_RETRY) {
			logger.info("#[redis lock get fail ]");
			return false;
		}
		logger.info("#[redis lock retry " + time + "]");
		boolean success = setIfAbsent(key);
		// 新增成功
		if (success) {
			logger.info("#[redis lock start]");
			run.runCode();
			return success;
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
		} catch (InterruptedException e) {
			// Restores the interrupt flag; any later sleep then throws at once, so the remaining
			// retries run without pausing.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * 新增key并设置过期时间,如果存在不做任何操作;成功时记下令牌
	 */
	private boolean setIfAbsent(String key) {
		String token = UUID.randomUUID().toString();
		// The script returns 1 when SET NX EX set the key and 0 when it already existed; the key
		// expires after TIMEOUT seconds whether or not it is released.
		boolean success = stringRedisTemplate.execute(LOCK_SCRIPT, Collections.singletonList(key), token, String.valueOf(TIMEOUT)) == 1;
		if (success) {
			// The token is recorded only on success, so a thread that never acquired a key holds
			// no token for it.
			tokens.get().put(key, token);
		}
		return success;
	}

	/**
	 * 只删除当前线程持有的锁
	 */
	private void release(String key) {
		// Without a stored token, String.valueOf yields "null", which never equals a UUID token,
		// so a lock held by someone else is left in place.
		stringRedisTemplate.execute(UNLOCK_SCRIPT, Collections.singletonList(key), String.valueOf(tokens.get().remove(key)));
	}

	@Override
	public void unlock(String key) {
		key = KEY_PREFIX + key;
		release(key);
		logger.info("#[redis lock end]");
	}

	@Override
	public void codeRunInlock(String key, LockBlockRun run) {
		key = KEY_PREFIX + key;
		try {
			// 新增key,如果存在不做任何操作
			boolean success = setIfAbsent(key);
			// 新增成功
			if (success) {
				logger.info("#[redis lock start]");
				run.runCode();
			} else {
				// 加锁失败，自旋呼取锁，并执行代码块；始终未取得锁时报错
				if (!lockRetry(key, 0, run)) {
					throw new GeneralBusinessException("获取锁失败: " + key);
				}
			}
		} catch (Exception e) {
			// exceptionDecide rethrows business exceptions as GeneralBusinessException with the
			// same message and wraps all others in RuntimeException, so the lock-failure error
			// above reaches callers as GeneralBusinessException.
			exceptionDecide(e);
		} finally {
			// Release also runs when acquisition failed; it deletes nothing then, because this
			// thread holds no matching token.
			release(key);
			logger.info("#[redis lock end]");
		}
	}

}
