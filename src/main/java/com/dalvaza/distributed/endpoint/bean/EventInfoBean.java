/*
 * A name and memo pair describing one event, exposed through plain getters and setters.
 */
package com.dalvaza.distributed.endpoint.bean;

/**
 * 事件信息Bean
 */
public class EventInfoBean {

	private String name;

	private String memo;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

}
