package com.dalvaza.distributed.event.config;

/**
 * Bound from izhaowo.common.event; host is the RocketMQ name server address.
 */
public class CommonEventConfigBean {

	private String host;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

}
