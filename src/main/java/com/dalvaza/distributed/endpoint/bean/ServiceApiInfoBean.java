/*
 * Plain mutable bean holding a service name and two lists of API strings: those requested under
 * login and those ignored under login. Setters store the given list references as they are and
 * getters return them unchanged, so a caller that changes a returned list changes the bean's
 * state.
 */
package com.dalvaza.distributed.endpoint.bean;

import java.util.List;

/**
 * 服务Api接口信息Bean
 *
 */
public class ServiceApiInfoBean {

	private String serviceName;
	
	//登录请求api
	private List<String> loginRequestApi;
	
	//登录下忽略的api
	private List<String> loginIgnoreApi;

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public List<String> getLoginRequestApi() {
		return loginRequestApi;
	}

	public void setLoginRequestApi(List<String> loginRequestApi) {
		this.loginRequestApi = loginRequestApi;
	}

	public List<String> getLoginIgnoreApi() {
		return loginIgnoreApi;
	}

	public void setLoginIgnoreApi(List<String> loginIgnoreApi) {
		this.loginIgnoreApi = loginIgnoreApi;
	}
	
	
	
}
