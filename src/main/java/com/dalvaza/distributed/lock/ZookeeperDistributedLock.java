/*
 * ZooKeeper lock built on Curator's InterProcessMutex at the path lockNote + key. One client,
 * started in the constructor, is shared by every lock. lock and unlock keep each mutex in a
 * per-thread map, so unlock must run on the locking thread with the same key. codeRunInlock owns
 * its mutex for a single call and releases it in finally. Each acquisition waits at most 10
 * seconds.
 */
package com.dalvaza.distributed.lock;

import com.izhaowo.code.base.exception.GeneralBusinessException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.curator.retry.RetryNTimes;
import org.apache.log4j.Logger;

/**
 * 基于Zookeeper的分布式锁
 *
 */
public class ZookeeperDistributedLock implements DistributedLock {

	private static Logger logger = Logger.getLogger(ZookeeperDistributedLock.class);

	// 默认锁根节点
	private static final String DEFAULT_LOCK_NOTE = "/lock/";

	// 最大等待时间:秒
	private static final int MAX_TIME = 10;

	// zk集群地址
	private String clusterAddress;

	// 锁根节点
	private String lockNote;

	private CuratorFramework client = null;
	
	// 当前线程按key持有的锁
	private ThreadLocal<Map<String, InterProcessMutex>> local = ThreadLocal.withInitial(HashMap::new);
 
	/**
	 * Default root "/lock/", so key "order1" locks the node "/lock/order1".
	 */
	public ZookeeperDistributedLock(String clusterAddress) {
		this(clusterAddress, DEFAULT_LOCK_NOTE);
	}

	public ZookeeperDistributedLock(String clusterAddress, String lockNote) {
		this.clusterAddress = clusterAddress;
		this.lockNote = lockNote;
		// Failed ZooKeeper operations are retried up to 10 times, 5000 ms apart; the client is
		// started here so the lock is usable right after construction.
		client = CuratorFrameworkFactory.newClient(this.clusterAddress, new RetryNTimes(10, 5000));
		client.start();
	}

	@Override
	public boolean lock(String key) {
		InterProcessMutex lock = new InterProcessMutex(client, lockNote + key);
		logger.info("#{zk lock start}");
		
		boolean success = false;
		try {
			// The mutex is stored before acquire, so a timed-out attempt also stays in the map
			// until unlock; a second lock call with the same key on one thread replaces the
			// earlier entry.
			local.get().put(key, lock);
			// Returns false only on the 10-second timeout; any error goes through exceptionDecide,
			// which always throws.
			success = lock.acquire(MAX_TIME, TimeUnit.SECONDS);
		} catch (Exception e) {
			exceptionDecide(e);
		}
		
		return success;
	}

	@Override
	public void unlock(String key) {
		try {
			// With no mutex stored for this key on this thread, remove returns null and the
			// resulting NullPointerException comes back wrapped in RuntimeException.
			InterProcessMutex lock = local.get().remove(key);
			lock.release();
		} catch (Exception e) {
			exceptionDecide(e);
		}
	}

	@Override
	public void codeRunInlock(String key, LockBlockRun run) {
		InterProcessMutex lock = null;
		try {
			lock = new InterProcessMutex(client, lockNote + key);
			if (lock.acquire(MAX_TIME, TimeUnit.SECONDS)) {
				logger.info("#[zk lock start]");
				run.runCode();
				logger.info("#[zk lock end]");
			} else {
				logger.info("#[zk lock acquire fail]");
				// Thrown inside try, so exceptionDecide rethrows it as a GeneralBusinessException
				// with the same message.
				throw new GeneralBusinessException("获取锁失败: " + key);
			}
		} catch (Exception e) {
			exceptionDecide(e);
		} finally {
			try {
				// 只释放取得了的锁（锁对象只属于本次调用）
				if (lock != null && lock.isAcquiredInThisProcess()) {
					lock.release();
				}
			} catch (Exception e) {
				// A release failure is thrown from finally and replaces any exception already
				// propagating from the try block.
				exceptionDecide(e);
			}
		}
	}

}
