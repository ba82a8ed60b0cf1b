/*
 * Empty class with no fields or methods, so instances carry no state.
 */
package com.dalvaza.distributed.endpoint.bean;

public class HealthInfoBean {

}
