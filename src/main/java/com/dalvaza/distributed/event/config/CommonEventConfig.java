/*
 * Declares the Spring beans for remote events: a config bean bound to properties under the
 * izhaowo.common.event prefix, an EventSupportService, and the RemoteCommonEventManager.
 */
package com.dalvaza.distributed.event.config;

import com.dalvaza.distributed.event.EventSupportService;
import com.dalvaza.distributed.event.RemoteCommonEventManager;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;

public class CommonEventConfig {	
	@Bean
	@ConfigurationProperties(prefix="izhaowo.common.event")
	public CommonEventConfigBean initCommonEventConfigBean(){
		return new CommonEventConfigBean();
	}
	
	@Bean
	public EventSupportService initEventSupportService() {
		return new EventSupportService();
	}

	@Bean
	public RemoteCommonEventManager initRemoteCommonEventManager(CommonEventConfigBean bean){
		return new RemoteCommonEventManager(bean);
	}
	
}
