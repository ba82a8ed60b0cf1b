/*
 * Plain holder of Redis connection settings, filled through its setters; any setting left unbound
 * keeps its field initialiser.
 */
package com.dalvaza.distributed.cache.config;

/**
 * Bound from izhaowo.cache.redis; the defaults reach a local Redis without a password.
 */
public class RedisConfigBean {

	private String host = "localhost";

	private int port = 6379;

	/**
	 * Has no initialiser, so it stays null when unbound.
	 */
	private String password;

	/**
	 * Selects the Redis logical database by index.
	 */
	private int db = 0;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getDb() {
		return db;
	}

	public void setDb(int db) {
		this.db = db;
	}

}
