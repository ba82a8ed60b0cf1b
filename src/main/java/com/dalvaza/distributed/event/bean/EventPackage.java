package com.dalvaza.distributed.event.bean;

/**
 * MQ事件消息体: name is the event's class name, attach its target id.
 */
public class EventPackage {

	private String name;

	private String attach;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAttach() {
		return attach;
	}

	public void setAttach(String attach) {
		this.attach = attach;
	}

}
