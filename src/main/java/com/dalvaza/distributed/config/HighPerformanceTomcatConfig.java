/*
 * Builds the embedded Tomcat factory and picks the APR or NIO HTTP/1.1 connector from
 * TomcatConfigBean.isUseApr. The bound bean's thread limit is defaulted first. It is then copied
 * into Spring Boot's server properties and into a connector customizer, which uses it both as max
 * threads and as backlog. For APR, a context lifecycle listener with its SSL engine turned off is
 * also registered.
 */
package com.dalvaza.distributed.config;

import org.apache.catalina.core.AprLifecycleListener;
import org.apache.coyote.http11.Http11AprProtocol;
import org.apache.coyote.http11.Http11NioProtocol;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.context.embedded.EmbeddedServletContainerFactory;
import org.springframework.boot.context.embedded.tomcat.TomcatEmbeddedServletContainerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;

public class HighPerformanceTomcatConfig {
	private static final String APR_PROTOCOL="org.apache.coyote.http11.Http11AprProtocol";
	private static final String NIO_PROTOCOL="org.apache.coyote.http11.Http11NioProtocol";
	private static final String SSL="off";
	/**
	 * Fallback thread limit used when none is bound; it also becomes the accept count and the
	 * backlog.
	 */
	private static final int MAX_THREADS=500;
	@Bean
	public EmbeddedServletContainerFactory servletContainer(TomcatConfigBean bean, ServerProperties serverProperties) {
		// Must run before any value is read below, so an unset limit of 0 becomes 500 everywhere.
		fillTomcatConfigDefault(bean);
		// Spring Boot's own connector customizer runs after these and sets its max-threads and
		// accept-count.
		serverProperties.getTomcat().setMaxThreads(bean.getMaxThreads());
		// The accept count takes the thread limit as well, so with the default both are 500.
		serverProperties.getTomcat().setAcceptCount(bean.getMaxThreads());
		TomcatEmbeddedServletContainerFactory tomcat=new TomcatEmbeddedServletContainerFactory();
		if(bean.isUseApr()){
			tomcat.setProtocol(APR_PROTOCOL);
			tomcat.addConnectorCustomizers(connector -> {
						Http11AprProtocol protocol = (Http11AprProtocol) connector.getProtocolHandler();
					    // Setting this to false enables Tomcat's separate connection timeout while
					    // a request body is being uploaded.
					    protocol.setDisableUploadTimeout(false);
					    protocol.setMaxThreads(bean.getMaxThreads());
					    protocol.setBacklog(bean.getMaxThreads());
					});
			AprLifecycleListener aprLifecycleListener=new AprLifecycleListener();
			aprLifecycleListener.setSSLEngine(SSL);
			tomcat.addContextLifecycleListeners(aprLifecycleListener);
		}else{
			tomcat.setProtocol(NIO_PROTOCOL);
			// The cast relies on NIO_PROTOCOL having been set just above.
			tomcat.addConnectorCustomizers(connector -> {
				Http11NioProtocol protocol = (Http11NioProtocol) connector.getProtocolHandler();
			    protocol.setDisableUploadTimeout(false);
			    protocol.setMaxThreads(bean.getMaxThreads());
			    protocol.setBacklog(bean.getMaxThreads());
			});
		}
		return tomcat;
	}
	@Bean
	@ConditionalOnMissingBean
	@ConfigurationProperties(prefix="izhaowo.tomcat")
	public TomcatConfigBean initTomcatConfigBean() {
		return new TomcatConfigBean();
	}
	private void fillTomcatConfigDefault(TomcatConfigBean bean) {
		// Only 0, the int default when the property is absent, is replaced; negative values pass
		// through unchanged.
		if(bean.getMaxThreads()==0){
			bean.setMaxThreads(MAX_THREADS);
		}
	}
	
}
