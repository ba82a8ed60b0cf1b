package com.dalvaza.distributed.lock;

import com.izhaowo.code.base.exception.GeneralBusinessException;

/**
 * 分布式锁接口
 */
public interface DistributedLock {
	
	/**
	 * 加锁
	 * @param key 锁关键字
	 * @return 是否成功加锁
	 */
	public boolean lock(String key);
	
	/**
	 * 释放锁
	 * @param key 锁关键字
	 */
	void unlock(String key);
	
	/**
	 * 加锁块运行执行代码
	 * @param key 锁关键字
	 * @param run runCode
	 */
	void codeRunInlock(String key, LockBlockRun run);
	
	default void exceptionDecide(Exception e) {
		//加锁业务代码异常
		if (e instanceof GeneralBusinessException)
			throw new GeneralBusinessException(e.getMessage());
		else
			// 其他异常包装为运行时异常抛出
			throw new RuntimeException(e);
	}
}
