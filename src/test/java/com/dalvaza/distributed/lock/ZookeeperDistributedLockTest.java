/*
 * Runs a ZooKeeper TestingServer in process and checks ZookeeperDistributedLock with separate lock
 * instances acting as separate clients. lockElsewhere makes a lock-then-unlock attempt on a
 * common-pool thread and joins it, so the attempt runs off the test thread. The static lock
 * `first` is shared by all tests, and each test uses its own keys ("order", "pay", "a", "b").
 * Tests that take a key release it before they end.
 */
package com.dalvaza.distributed.lock;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.izhaowo.code.base.exception.GeneralBusinessException;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ZookeeperDistributedLockTest {

	private static TestingServer zookeeper;

	private static ZookeeperDistributedLock first;

	@BeforeClass
	public static void startZookeeper() throws Exception {
		zookeeper = new TestingServer();
		first = new ZookeeperDistributedLock(zookeeper.getConnectString());
	}

	@AfterClass
	public static void stopZookeeper() throws Exception {
		zookeeper.close();
	}

	/**
	 * Returns whether the lock was won; a won lock is released at once, so it is never left held.
	 */
	private static boolean lockElsewhere(ZookeeperDistributedLock lock, String key) {
		return CompletableFuture.supplyAsync(() -> {
			boolean locked = lock.lock(key);
			if (locked) {
				lock.unlock(key);
			}
			return locked;
		}).join();
	}

	@Test
	public void secondClientWaitsUntilUnlock() {
		ZookeeperDistributedLock other = new ZookeeperDistributedLock(zookeeper.getConnectString());
		assertTrue(first.lock("order"));
		long start = System.currentTimeMillis();
		assertFalse(lockElsewhere(other, "order"));
		// The blocked attempt gives up only after at least 10000 ms.
		assertTrue(System.currentTimeMillis() - start >= 10000);
		first.unlock("order");
		assertTrue(lockElsewhere(other, "order"));
	}

	@Test
	public void codeRunInlockReleasesAfterTheBlockAndPassesItsExceptions() {
		AtomicBoolean ran = new AtomicBoolean();
		first.codeRunInlock("pay", () -> ran.set(true));
		assertTrue(ran.get());
		RedisDistributedLockTest.assertBlockExceptionsPass(first, "pay");
		ZookeeperDistributedLock other = new ZookeeperDistributedLock(zookeeper.getConnectString());
		long start = System.currentTimeMillis();
		// The key is free right after the block ends, so another client gets it in under 5 s with
		// no wait.
		assertTrue(lockElsewhere(other, "pay"));
		assertTrue(System.currentTimeMillis() - start < 5000);
	}

	@Test
	public void unlockReleasesItsOwnKeyAndABusyKeyIsReported() {
		ZookeeperDistributedLock other = new ZookeeperDistributedLock(zookeeper.getConnectString());
		assertTrue(first.lock("a"));
		assertTrue(first.lock("b"));
		// Only a is released; b stays held by first.
		first.unlock("a");
		AtomicBoolean ran = new AtomicBoolean();
		other.codeRunInlock("a", () -> ran.set(true));
		assertTrue(ran.getAndSet(false));
		try {
			// b is still held by first, so the other client's block must not run.
			other.codeRunInlock("b", () -> ran.set(true));
			fail();
		} catch (GeneralBusinessException e) {
			assertFalse(ran.get());
		}
		// Frees b, since no other test does.
		first.unlock("b");
	}

}
