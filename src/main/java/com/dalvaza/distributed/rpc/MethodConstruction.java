/*
 * Gathers the text that describes one controller method: its name, request paths, return type and
 * parameter text, plus the names of the classes it uses.
 */
package com.dalvaza.distributed.rpc;

import java.util.HashSet;
import java.util.Set;

public class MethodConstruction {

	private String name;					//方法名
	private String[] requestMapping;		//请求路径
	private String returnValue;				//返回值
	private String parameterDescription;	//参数描述
	/**
	 * A HashSet, so adding the same class name twice keeps one entry and iteration order is not
	 * fixed; the getter hands out the live set, not a copy.
	 */
	private Set<String> usedClasses = new HashSet<String>();	//使用到的类

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String[] getRequestMapping() {
		return requestMapping;
	}

	public void setRequestMapping(String[] requestMapping) {
		this.requestMapping = requestMapping;
	}

	public String getReturnValue() {
		return returnValue;
	}

	public void setReturnValue(String returnValue) {
		this.returnValue = returnValue;
	}

	public String getParameterDescription() {
		return parameterDescription;
	}

	public void setParameterDescription(String parameterDescription) {
		this.parameterDescription = parameterDescription;
	}

	public Set<String> getUsedClasses() {
		return usedClasses;
	}

	public void addUsedClasses(String usedClass) {
		this.usedClasses.add(usedClass);
	}

}
