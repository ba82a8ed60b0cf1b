/*
 * Boots the example service and assembles its infrastructure. The distributed base setup, the
 * tuned Tomcat, caching, the Redis lock and the Elasticsearch query support come in by import,
 * while the ZooKeeper lock is built from a property. Exactly one event bus is wired per run,
 * chosen by whether the mq profile is active.
 */
package com.dalvaza.example;

import com.dalvaza.distributed.cache.config.CacheConfig;
import com.dalvaza.distributed.config.BaseDistributedConfig;
import com.dalvaza.distributed.config.HighPerformanceTomcatConfig;
import com.dalvaza.distributed.event.config.CommonEventConfig;
import com.dalvaza.distributed.event.config.EventConfig;
import com.dalvaza.distributed.lock.RedisDistributedLock;
import com.dalvaza.distributed.lock.ZookeeperDistributedLock;
import com.dalvaza.distributed.query.config.AggregateForESConfig;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Profile;

@SpringBootApplication
@Import({ BaseDistributedConfig.class, HighPerformanceTomcatConfig.class, CacheConfig.class, RedisDistributedLock.class,
		AggregateForESConfig.class })
public class ExampleApplication {

	// Startup fails if example.zookeeper.address is unset, because the placeholder has no default.
	@Bean
	public ZookeeperDistributedLock zookeeperDistributedLock(@Value("${example.zookeeper.address}") String address) {
		return new ZookeeperDistributedLock(address);
	}

	/** The HTTP event bus, unless the profile mq picks the RocketMQ one. */
	@Configuration
	@Profile("!mq")
	@Import(EventConfig.class)
	static class HttpEventBus {
	}

	// Active only with the mq profile, so this and HttpEventBus never load together.
	@Configuration
	@Profile("mq")
	@Import(CommonEventConfig.class)
	static class RocketMqEventBus {
	}

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}

}
