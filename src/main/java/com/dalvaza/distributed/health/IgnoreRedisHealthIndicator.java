/*
 * Health indicator that always reports UP without contacting Redis, so Redis state never affects
 * overall health.
 */
package com.dalvaza.distributed.health;

import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;

/*
 * 忽略redis健康情况 ， 只返回检测正常
 */
public class IgnoreRedisHealthIndicator implements HealthIndicator {

	@Override
	public Health health() {
		return Health.up().build();
	}

}
