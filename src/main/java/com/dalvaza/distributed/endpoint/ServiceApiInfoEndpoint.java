/*
 * Exposes, as actuator endpoint serviceApi, the service name and the URLs mapped on BaseController
 * beans, split by whether login is required. The lists are built once, when Spring supplies the
 * application context. Each controller's first class-level @RequestMapping path is prefixed to
 * every path of its declared @RequestMapping methods. invoke then returns that same bean on every
 * call.
 */
package com.dalvaza.distributed.endpoint;

import com.dalvaza.distributed.endpoint.bean.ServiceApiInfoBean;
import com.izhaowo.code.spring.plus.base.web.BaseController;
import com.izhaowo.code.spring.plus.interceptor.account.LoginRequired;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.endpoint.AbstractEndpoint;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.web.bind.annotation.RequestMapping;

public class ServiceApiInfoEndpoint extends AbstractEndpoint<ServiceApiInfoBean> implements ApplicationContextAware {
	private static Logger logger = Logger.getLogger(ServiceApiInfoEndpoint.class);
	/**
	 * Spring populates fields before Aware callbacks, so this is injected before
	 * setApplicationContext runs and the name is available when apiInfo is filled.
	 */
	@Value("${spring.application.name}")
	private String serviceName;

	public static final String ENDPOINT_NAME = "serviceApi";

	public ServiceApiInfoEndpoint() {
		super(ENDPOINT_NAME);
	}

	private ServiceApiInfoBean apiInfo = new ServiceApiInfoBean();

	@Override
	public ServiceApiInfoBean invoke() {
		return apiInfo;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		logger.info("[ServiceApiInfoEndpoint load api run]");
		Map<String, BaseController> controllersMap = applicationContext.getBeansOfType(BaseController.class);
		List<String> loginRequestApi = new ArrayList<>();
		List<String> loginIgnoreApi = new ArrayList<>();
		// The lists are attached before they are filled, so the entries added below land in the
		// returned bean.
		apiInfo.setLoginIgnoreApi(loginIgnoreApi);
		apiInfo.setLoginRequestApi(loginRequestApi);
		apiInfo.setServiceName(serviceName);
		if (controllersMap != null) {
			for (String key : controllersMap.keySet()) {
				BaseController baseController = controllersMap.get(key);
				logger.info("[find api class " + baseController.getClass() + "]");
				RequestMapping rootRequestMapping = baseController.getClass().getAnnotation(RequestMapping.class);
				String baseUrl = "";
				// Only the first class-level path is used; a controller without one gets an empty
				// prefix.
				if (rootRequestMapping != null && rootRequestMapping.value() != null) {
					if (rootRequestMapping.value().length > 0) {
						baseUrl = rootRequestMapping.value()[0];
						logger.info("[find base url " + baseUrl + "]");
					}
				}
				Method[] methods = baseController.getClass().getDeclaredMethods();
				for (Method method : methods) {
					RequestMapping requestMapping = method.getAnnotation(RequestMapping.class);
					if (requestMapping != null) {
						LoginRequired loginRequired = method.getAnnotation(LoginRequired.class);
						logger.info("[ServiceApiInfoEndpoint load api " + Arrays.toString(requestMapping.value()) + "]");
						
						// Example: class path /user and method paths {/info, /list} with
						// @LoginRequired(request = false) add /user/info and /user/list to the
						// ignore list. Without the annotation, or with request true, they go to
						// the request list.
						if (loginRequired != null && (!loginRequired.request())) {
							for(String url:requestMapping.value()){
								loginIgnoreApi.add(baseUrl + url);
							}
						} else if (loginRequired == null || (loginRequired != null && loginRequired.request())) {
							for(String url:requestMapping.value()){
								loginRequestApi.add(baseUrl + url);
							}
						}
						
					}
				}
			}
		}
	}

}
