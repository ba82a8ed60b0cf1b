/*
 * Builds the caching infrastructure as Spring beans. It binds two property groups onto settings
 * objects and builds a pooled Jedis connection factory from the Redis settings. It wraps that
 * factory in a StringRedisTemplate and creates the aspect and the three cache services. Those
 * services and the aspect receive the settings and the template by autowiring, so the beans
 * declared here feed each other.
 */
package com.dalvaza.distributed.cache.config;

import com.dalvaza.distributed.cache.aspect.SimpleRedisCacheAspect;
import com.dalvaza.distributed.cache.service.CacheService;
import com.dalvaza.distributed.cache.service.LocalCacheService;
import com.dalvaza.distributed.cache.service.RedisCacheService;

import org.apache.log4j.Logger;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

import redis.clients.jedis.JedisPoolConfig;

public class CacheConfig {

	public static Logger logger = Logger.getLogger(CacheConfig.class);
	
	/**
	 * Properties under izhaowo.cache overwrite the field defaults of a fresh CacheConfigBean; any
	 * property left unset keeps its default.
	 */
	@Bean
	@ConfigurationProperties(prefix="izhaowo.cache")
	public CacheConfigBean initCacheConfigBean() {
		return new CacheConfigBean();
	}
	
	@Bean
	@ConfigurationProperties(prefix="izhaowo.cache.redis")
	public RedisConfigBean initRedisConfigBean() {
		return new RedisConfigBean();
	}
	
	/**
	 * RedisConfig also declares a template, but only when no StringRedisTemplate bean exists, so
	 * this one is meant to be the template the services use.
	 */
	@Bean
	public StringRedisTemplate initStringRedisTemplate(JedisConnectionFactory factory) {
		StringRedisTemplate template = new StringRedisTemplate(factory);
		logger.info("[StringRedisTemplate build success]");
		return template;
	}
	
	@Bean
	public JedisConnectionFactory initJedisConnectionFactory(RedisConfigBean bean) {
		JedisPoolConfig config = new JedisPoolConfig();
		// Together with the unlimited wait (-1) below, a borrower blocks with no timeout once all
		// 8 pooled connections are in use.
		config.setBlockWhenExhausted(true);
		config.setEvictionPolicyClassName("org.apache.commons.pool2.impl.DefaultEvictionPolicy");
		config.setJmxEnabled(true);
		config.setJmxNamePrefix("pool");
		config.setLifo(true);
		config.setMaxIdle(8);
		config.setMaxTotal(8);
		config.setMaxWaitMillis(-1l);
		config.setMinEvictableIdleTimeMillis(1800000l);
		// With maxTotal and maxIdle both at 8 and minIdle at 0, the pool holds at most 8
		// connections and keeps none warm.
		config.setMinIdle(0);
		config.setNumTestsPerEvictionRun(3);
		config.setSoftMinEvictableIdleTimeMillis(1800000l);
		config.setTestOnBorrow(false);
		config.setTestWhileIdle(false);
		// A non-positive run interval disables the pool evictor thread, so the 30-minute (1800000
		// ms) idle limits above are never applied. Connections are not tested on borrow or while
		// idle either.
		config.setTimeBetweenEvictionRunsMillis(-1l);
		
		// Host, port, password and database index all come from the bound RedisConfigBean.
		JedisConnectionFactory factory = new JedisConnectionFactory();
		factory.setDatabase(bean.getDb());
		factory.setHostName(bean.getHost());
		factory.setPassword(bean.getPassword());
		factory.setPort(bean.getPort());
		factory.setPoolConfig(config);
		return factory;
	}
	
	@Bean
	public SimpleRedisCacheAspect initSimpleRedisCacheAspect() {
		return new SimpleRedisCacheAspect();
	}
	
	@Bean
	public CacheService initCacheService() {
		return new CacheService();
	}
	
	@Bean
	public LocalCacheService initLocalCacheService() {
		return new LocalCacheService();
	}
	
	@Bean
	public RedisCacheService initRedisCacheService() {
		return new RedisCacheService();
	}
	
	
}
