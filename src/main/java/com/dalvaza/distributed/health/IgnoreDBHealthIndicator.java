/*
 * Health indicator that always reports UP without checking any database, so database state never
 * affects overall health.
 */
package com.dalvaza.distributed.health;

import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;

/*
 * 忽略DB健康，只检测正常
 */
public class IgnoreDBHealthIndicator implements HealthIndicator {

	@Override
	public Health health() {
		return Health.up().build();
	}

}
