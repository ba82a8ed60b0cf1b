package com.dalvaza.distributed.event.config;

/**
 * Bound from izhaowo.event; scanPackage names the package searched for AbstractEvent classes.
 */
public class EventConfigBean {

	private String scanPackage;

	public String getScanPackage() {
		return scanPackage;
	}

	public void setScanPackage(String scanPackage) {
		this.scanPackage = scanPackage;
	}

}
