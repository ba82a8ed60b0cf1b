/*
 * Runs against the Redis connection Spring Boot auto-configures and checks the lock that stores
 * key k under "#DistributedLock_" + k. The tests check the lock's expiry, that a second lock
 * attempt on a held key waits at least 3 s and then fails, and that codeRunInlock removes its key
 * after the block and passes exceptions through. The last test checks that a value written by
 * another client is neither deleted by unlock nor used to run a block. StringRedisTemplate reads
 * the raw keys directly to check what the lock left behind.
 */
package com.dalvaza.distributed.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.izhaowo.code.base.exception.GeneralBusinessException;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = RedisDistributedLockTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.NONE)
public class RedisDistributedLockTest {

	@Autowired
	private RedisDistributedLock lock;

	@Autowired
	private StringRedisTemplate redis;

	/**
	 * Unique per test instance, so keys left by earlier runs or other tests cannot collide.
	 */
	private final String key = "t" + System.nanoTime();

	@Test
	public void lockRetriesThenGivesUpUntilUnlocked() {
		assertTrue(lock.lock(key));
		// getExpire answers in seconds; the lock must have set a timeout of at most 60.
		long ttl = redis.getExpire("#DistributedLock_" + key);
		assertTrue(ttl > 0 && ttl <= 60);
		long start = System.currentTimeMillis();
		assertFalse(lock.lock(key));
		// The failed second attempt takes at least 3000 ms, so lock retries before it gives up.
		assertTrue(System.currentTimeMillis() - start >= 3000);
		lock.unlock(key);
		assertTrue(lock.lock(key));
		lock.unlock(key);
	}

	@Test
	public void codeRunInlockRunsTheBlockAndPassesItsExceptions() {
		AtomicBoolean ran = new AtomicBoolean();
		// The block records whether the lock key exists while the block runs.
		lock.codeRunInlock(key, () -> ran.set(redis.hasKey("#DistributedLock_" + key)));
		assertTrue(ran.get());
		assertFalse(redis.hasKey("#DistributedLock_" + key));
		assertBlockExceptionsPass(lock, key);
		assertFalse(redis.hasKey("#DistributedLock_" + key));
	}

	@Test
	public void anotherClientsLockIsNeitherDeletedNorRunUnder() {
		String held = "#DistributedLock_" + key;
		assertTrue(lock.lock(key));
		// the lock expired and another client took it
		redis.opsForValue().set(held, "other");
		lock.unlock(key);
		// unlock left the foreign value in place.
		assertEquals("other", redis.opsForValue().get(held));
		AtomicBoolean ran = new AtomicBoolean();
		try {
			// With the key held by someone else, codeRunInlock must throw GeneralBusinessException
			// without running the block.
			lock.codeRunInlock(key, () -> ran.set(true));
			fail();
		} catch (GeneralBusinessException e) {
			assertFalse(ran.get());
		}
		assertEquals("other", redis.opsForValue().get(held));
		// Removes the key this test wrote, since unlock would not.
		redis.delete(held);
	}

	/**
	 * A GeneralBusinessException from the block reaches the caller as one, any other is wrapped.
	 */
	static void assertBlockExceptionsPass(DistributedLock lock, String key) {
		try {
			lock.codeRunInlock(key, () -> {
				throw new GeneralBusinessException("busy");
			});
			fail();
		} catch (GeneralBusinessException e) {
			assertEquals("busy", e.getMessage());
		}
		// GeneralBusinessException is caught first, so a wrapped exception that was itself a
		// GeneralBusinessException would fail here instead of falling through.
		try {
			lock.codeRunInlock(key, () -> {
				throw new IllegalStateException("broken");
			});
			fail();
		} catch (GeneralBusinessException e) {
			fail();
		} catch (RuntimeException e) {
			// The wrapper keeps the block's IllegalStateException as its cause.
			assertTrue(e.getCause() instanceof IllegalStateException);
		}
	}

	@Configuration
	@EnableAutoConfiguration
	@Import(RedisDistributedLock.class)
	static class App {
	}

}
