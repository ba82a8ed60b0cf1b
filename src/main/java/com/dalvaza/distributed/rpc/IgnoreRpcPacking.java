package com.dalvaza.distributed.rpc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 忽略, 不打包
 */
@Target(ElementType.METHOD) //可用于Method
@Retention(RetentionPolicy.RUNTIME) //便于反射处理
@Documented //保留文档中
public @interface IgnoreRpcPacking {
}
