/*
 * Supplies a fallback StringRedisTemplate built on whatever RedisConnectionFactory bean the
 * context holds.
 */
package com.dalvaza.distributed.cache.config;

import org.apache.log4j.Logger;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * 类描述：	初始化StringRedisTemplate容器只依赖于RedisConnectionFactory
 * 注意：	1、请引入相关的redis的jar包。2、factory需要初始化以后才会生成StringRedisTemplate实例
 *
 */
@Configuration
public class RedisConfig {

	public static Logger logger = Logger.getLogger(RedisConfig.class);
	
	/**
	 * Created only when no other StringRedisTemplate bean is defined, such as the one from
	 * CacheConfig. It needs some RedisConnectionFactory bean, for example CacheConfig's
	 * JedisConnectionFactory.
	 */
	@Bean
	@ConditionalOnMissingBean
	public StringRedisTemplate initStringRedisTemplate(RedisConnectionFactory factory) {
		StringRedisTemplate template = new StringRedisTemplate(factory);
		logger.info("StringRedisTemplate load success");
		return template;
	}
	
}
