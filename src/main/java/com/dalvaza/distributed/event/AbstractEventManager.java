/*
 * Abstract base declaring one registerEvent hook that subclasses implement to publish an event.
 */
package com.dalvaza.distributed.event;

import com.izhaowo.code.base.event.AbstractEvent;

public abstract class AbstractEventManager {

	/**
	 * 注册事件
	 * @param event
	 */
	public abstract void registerEvent(AbstractEvent event);
	
}
