/*
 * Registers the shared client-side beans for calls between services: a load-balanced RestTemplate,
 * a Feign retryer and response decoder, and the service API endpoint. The decoder sends Feign
 * response bodies through a fixed HttpMessageConverters instance that includes
 * ResultBeanGenericHttpMessageConverter. The RestTemplate and endpoint beans are created only when
 * no other bean of that type exists.
 */
package com.dalvaza.distributed.config;

import com.dalvaza.distributed.converter.ResultBeanGenericHttpMessageConverter;
import com.dalvaza.distributed.endpoint.ServiceApiInfoEndpoint;

import feign.Retryer;
import feign.codec.Decoder;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.web.HttpMessageConverters;
import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.cloud.netflix.feign.support.ResponseEntityDecoder;
import org.springframework.cloud.netflix.feign.support.SpringDecoder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

@SuppressWarnings("deprecation")
@Configuration
public class BaseDistributedConfig {

    @Bean
    @LoadBalanced
    @ConditionalOnMissingBean
    public RestTemplate initRestTemplate() {
        return new RestTemplate();
    }
    @Bean
    public Retryer feignRetryer() {
    	// The arguments are the initial and maximum back-off periods in milliseconds and the
    	// attempt limit. With a limit of 0, Feign's default retryer rethrows the first failure, so
    	// calls are not retried.
    	return new Retryer.Default(100,1000,0);
    }
    
    @Bean
    public Decoder feignDecoder() {
        final HttpMessageConverter<?> converter = new ResultBeanGenericHttpMessageConverter();
        // The factory returns the same converters object on every getObject call; that object is
        // built once, when the anonymous class is instantiated.
        ObjectFactory<HttpMessageConverters> objectFactory = new ObjectFactory<HttpMessageConverters>() {
			private HttpMessageConverters hs=new HttpMessageConverters(converter);
            @Override
            public HttpMessageConverters getObject() throws BeansException{
            	return hs;
            }
        };
        // ResponseEntityDecoder lets Feign methods return ResponseEntity and hands body conversion
        // to SpringDecoder.
        return  new ResponseEntityDecoder(new SpringDecoder(objectFactory));

	}
    @Bean
    @ConditionalOnMissingBean
    public ServiceApiInfoEndpoint initServiceApiInfoEndpoint() {
    	return new ServiceApiInfoEndpoint();
    }
    
}
