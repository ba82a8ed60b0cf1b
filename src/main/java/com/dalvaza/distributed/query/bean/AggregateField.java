/*
 * A runtime field annotation declaring how a field is indexed and which analyser it uses; omitted
 * attributes fall back to analyzed with the standard analyser.
 */
package com.dalvaza.distributed.query.bean;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 聚合字段的索引方式与分词器
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface AggregateField {

	IndexType index() default IndexType.analyzed;

	String analyzer() default "standard";

	enum IndexType {
		analyzed, not_analyzed, no
	}

}
