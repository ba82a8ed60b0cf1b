/*
 * Declares the beans for event support: a properties bean bound from the izhaowo.event prefix, a
 * load-balanced RestTemplate, the support endpoint and service, and RemoteEventManager.
 * RemoteEventManager autowires a RestTemplate by type, so it gets this one unless the context
 * already defines another.
 */
package com.dalvaza.distributed.event.config;

import com.dalvaza.distributed.endpoint.SupportEventEndpoint;
import com.dalvaza.distributed.event.EventSupportService;
import com.dalvaza.distributed.event.RemoteEventManager;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.context.annotation.Bean;
import org.springframework.web.client.RestTemplate;

public class EventConfig {

	@Bean
	@ConfigurationProperties(prefix = "izhaowo.event")
	public EventConfigBean EventConfigBean() {
		return new EventConfigBean();
	}

	@Bean
	@LoadBalanced
	@ConditionalOnMissingBean
	public RestTemplate initRestTemplate() {
		return new RestTemplate();
	}

	/*
	 * 支持事件的端点
	 */
	@Bean
	public SupportEventEndpoint initSupportEventEndpoint() {
		return new SupportEventEndpoint();
	}

	@Bean
	public EventSupportService initEventSupportService() {
		return new EventSupportService();
	}

	/**
	 * 初始化事件管理器
	 */
	@Bean
	public RemoteEventManager initRemoteEventManager() {
		return new RemoteEventManager();
	}

}
