package com.dalvaza.distributed.config.dynamic;

import com.netflix.config.FixedDelayPollingScheduler;

/**
 * Polls after initialDelayMillis, then every delayMillis; a key gone from the source is removed.
 */
public class DynamiceConfigPollingScheduler extends FixedDelayPollingScheduler {

	public DynamiceConfigPollingScheduler(int initialDelayMillis, int delayMillis) {
		super(initialDelayMillis, delayMillis, false);
	}

}
