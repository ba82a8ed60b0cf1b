package com.dalvaza.distributed.converter;

import com.alibaba.fastjson.support.spring.FastJsonHttpMessageConverter;

/**
 * Reads a JSON body with fastjson into the requested type, generic types included (a ResultBean,
 * a List of beans), and writes objects as JSON.
 */
public class ResultBeanGenericHttpMessageConverter extends FastJsonHttpMessageConverter {

}
