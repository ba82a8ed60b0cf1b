package com.dalvaza.distributed.query.es;

/**
 * Bound from izhaowoes; host holds comma-separated addresses such as http://localhost:9200.
 */
public class ElasticsearchConfigBean {

	private String host;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

}
