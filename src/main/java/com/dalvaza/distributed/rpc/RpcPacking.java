package com.dalvaza.distributed.rpc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * RPC打包
 */
@Target(ElementType.TYPE)  //可用于Model
@Retention(RetentionPolicy.RUNTIME) //在程序运行时便于反射处理
@Documented  //保留在文档中
public @interface RpcPacking {
}
