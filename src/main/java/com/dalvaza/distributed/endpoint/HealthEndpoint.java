/*
 * Defines an actuator endpoint whose id is supplied by the caller; invoke returns null rather than
 * a HealthInfoBean, and the application context passed to it is ignored.
 */
package com.dalvaza.distributed.endpoint;

import com.dalvaza.distributed.endpoint.bean.HealthInfoBean;

import org.springframework.beans.BeansException;
import org.springframework.boot.actuate.endpoint.AbstractEndpoint;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class HealthEndpoint extends AbstractEndpoint<HealthInfoBean> implements ApplicationContextAware {

	public HealthEndpoint(String id) {
		super(id);
	}

	@Override
	public HealthInfoBean invoke() {
		return null;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		
	}
	

}
