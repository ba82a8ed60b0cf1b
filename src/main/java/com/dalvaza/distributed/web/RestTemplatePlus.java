/*
 * Sends one GET request for a record by id to a remote service, decodes the reply into a
 * ResultBean and prints it as JSON.
 */
package com.dalvaza.distributed.web;

import com.alibaba.fastjson.JSON;
import com.dalvaza.distributed.converter.ResultBeanGenericHttpMessageConverter;
import com.izhaowo.code.base.view.ResultBean;

import java.util.Arrays;

import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class RestTemplatePlus {

	public static void main(String[] args) {
		RestTemplate restTemplate = new RestTemplate();
		// Replacing the converter list drops RestTemplate's defaults, so only this converter can
		// decode the response.
		restTemplate.setMessageConverters(Arrays.<HttpMessageConverter<?>>asList(new ResultBeanGenericHttpMessageConverter()));
		// The base URL comes from the case.service.url system property, falling back to the
		// built-in default, and the third argument fills the {1} placeholder.
		ResultBean result = restTemplate.getForObject(System.getProperty("case.service.url", "http://192.168.10.98:60015") + "/v1/queryWeddingCaseDisplayById?caseId={1}", ResultBean.class, "f253b8f8-5256-4dfa-8958-acb3ab06ac5d");
		System.out.println(JSON.toJSONString(result));
	}
	
}
