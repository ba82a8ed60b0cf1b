/*
 * Tests the Cacheable aspect and CacheService against a live Redis. It counts real runs of a
 * repository bean to tell cache hits from misses. Each test uses a nanoTime-based id so keys
 * differ from run to run, and expiry is checked through Redis TTLs.
 */
package com.dalvaza.distributed.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvaza.distributed.cache.bean.Cacheable;
import com.dalvaza.distributed.cache.config.CacheConfig;
import com.dalvaza.distributed.cache.config.CacheConfigBean;
import com.dalvaza.distributed.cache.service.CacheService;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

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
@SpringBootTest(classes = CacheTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.NONE, properties = "izhaowo.cache.redisExpireTime=30")
public class CacheTest {

	@Autowired
	private UserRepository repository;

	@Autowired
	private StringRedisTemplate redis;

	@Autowired
	private CacheService cacheService;

	@Autowired
	private CacheConfigBean cacheConfigBean;

	/**
	 * JUnit builds a new instance per test method, so each test gets its own id and its own keys.
	 */
	private final String id = "t" + System.nanoTime();

	@Test
	public void cacheableStoresJsonAndReturnsTheDeclaredType() {
		// The call count is shared by the whole context, so every test measures from its own
		// starting value.
		int before = repository.calls();
		assertEquals("name-" + id, repository.find(id).getName());
		// The value is stored as JSON text holding the name, and find's expTime of 100 caps its
		// TTL.
		assertTrue(redis.opsForValue().get("user:" + id).contains("name-" + id));
		assertTrue(redis.getExpire("user:" + id) <= 100);
		User hit = repository.find(id);
		assertEquals("name-" + id, hit.getName());
		// Only the first find ran the method; the second was read from Redis and still came back
		// typed as User.
		assertEquals(before + 1, repository.calls());

		repository.list(id);
		// The second list call is a hit decoded as List<User>; the count rising by exactly two in
		// total shows list ran only once.
		List<User> listHit = repository.list(id);
		assertEquals(before + 2, repository.calls());
		assertEquals("b", listHit.get(1).getName());
	}

	@Test
	public void cleanDeletesTheKeyAndTouchRenewsIt() {
		int before = repository.calls();
		repository.find(id);
		// remove's body runs and is counted even though it carries clean, and afterwards the user:
		// key is gone.
		repository.remove(id);
		assertFalse(redis.hasKey("user:" + id));
		assertEquals(before + 2, repository.calls());

		repository.touched(id);
		// The TTL is cut to 5 seconds, so the next touched call, a hit, must renew it toward 100
		// for the check to pass.
		redis.expire("touch:" + id, 5, java.util.concurrent.TimeUnit.SECONDS);
		repository.touched(id);
		assertTrue(redis.getExpire("touch:" + id) > 5);
		// Three runs: find, remove and the first touched; the second touched was a hit.
		assertEquals(before + 3, repository.calls());
	}

	@Test
	public void nullResultIsMarkedLocallyAndNotStored() {
		int before = repository.calls();
		// The second call is served without running the method, yet no Redis key is written.
		assertNull(repository.missing(id));
		assertNull(repository.missing(id));
		assertEquals(before + 1, repository.calls());
		assertFalse(redis.hasKey("missing:" + id));
		// create's clean on the same key lifts the local null mark, so missing runs again and
		// returns the created user.
		repository.create(id);
		assertEquals(id, repository.missing(id).getName());
	}

	@Test
	public void targetExceptionPassesWithoutASecondCall() {
		int before = repository.calls();
		try {
			// The IllegalStateException reaches the caller as is, and the method ran once with no
			// retry.
			repository.failing(id);
			fail();
		} catch (IllegalStateException e) {
			assertEquals(before + 1, repository.calls());
		}
	}

	@Test
	public void cacheServiceReadsLocalFirstThenRedis() {
		User user = new User(id);
		// This bean is shared with the context, so switching the local cache on here holds until
		// it is switched off below.
		cacheConfigBean.setOpenLocalCache(true);
		cacheService.put(id, user);
		cacheService.put(id + "list", Arrays.asList(user));
		redis.delete(id);
		// Redis's copy was deleted, so getting the very same instance back shows the read came
		// from the local cache.
		assertSame(user, cacheService.get(id, User.class));
		cacheService.clean(id);
		assertNull(cacheService.get(id, User.class));

		// With the local cache off, the reads below must come from Redis.
		cacheConfigBean.setOpenLocalCache(false);
		// The list was put without an expiry, so it got the 30-second default.
		assertTrue(redis.getExpire(id + "list") <= 30);
		assertEquals(id, cacheService.getList(id + "list", User.class).get(0).getName());
		cacheService.put(id, user);
		assertEquals(id, cacheService.get(id, User.class).getName());
	}

	@Configuration
	@EnableAutoConfiguration
	@Import({ CacheConfig.class, UserRepository.class })
	static class App {
	}

	public static class UserRepository {

		/**
		 * Counts real executions; hits served by the cache never reach the body, so they don't
		 * count.
		 */
		private final AtomicInteger calls = new AtomicInteger();

		private final Set<String> created = ConcurrentHashMap.newKeySet();

		public int calls() {
			return calls.get();
		}

		@Cacheable(key = "user:,id", expTime = 100)
		public User find(String id) {
			calls.incrementAndGet();
			return new User("name-" + id);
		}

		@Cacheable(key = "users:,id")
		public List<User> list(String id) {
			calls.incrementAndGet();
			return Arrays.asList(new User("a"), new User("b"));
		}

		@Cacheable(key = "user:,id", clean = true)
		public void remove(String id) {
			calls.incrementAndGet();
		}

		@Cacheable(key = "touch:,id", expTime = 100, getAndTouch = true)
		public User touched(String id) {
			calls.incrementAndGet();
			return new User(id);
		}

		@Cacheable(key = "missing:,id")
		public User missing(String id) {
			calls.incrementAndGet();
			// Returns null until create has recorded the id.
			return created.contains(id) ? new User(id) : null;
		}

		@Cacheable(key = "missing:,id", clean = true)
		public void create(String id) {
			created.add(id);
		}

		@Cacheable(key = "failing:,id")
		public User failing(String id) {
			calls.incrementAndGet();
			throw new IllegalStateException(id);
		}
	}

	/**
	 * Needs the no-argument constructor and setter so cached JSON can be read back into it.
	 */
	public static class User {

		private String name;

		public User() {
		}

		public User(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

}
