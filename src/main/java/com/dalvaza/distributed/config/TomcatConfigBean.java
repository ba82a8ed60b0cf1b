/*
 * Holds the Tomcat options bound under izhaowo.tomcat: whether to use the APR connector, and a
 * thread limit where 0 means unset.
 */
package com.dalvaza.distributed.config;

public class TomcatConfigBean {

	private boolean useApr;
	private int maxThreads;
	public boolean isUseApr() {
		return useApr;
	}
	public void setUseApr(boolean useApr) {
		this.useApr = useApr;
	}
	public int getMaxThreads() {
		return maxThreads;
	}
	public void setMaxThreads(int maxThreads) {
		this.maxThreads = maxThreads;
	}
	
}
