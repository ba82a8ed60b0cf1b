package com.dalvaza.distributed.query.bean;

/**
 * A sync job that /syncdata/{jobCallEndpointName} starts; the service implements it.
 */
public interface JobableAggregateSyncService {

	String jobCallEndpointName();

	void doJobSync();

}
