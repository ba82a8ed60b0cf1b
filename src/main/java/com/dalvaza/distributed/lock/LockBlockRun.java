package com.dalvaza.distributed.lock;

/**
 * 分布式锁执行代码块
 */
@FunctionalInterface
public interface LockBlockRun {

	/**
	 * 加锁代码块
	 */
	void runCode();
	
}
