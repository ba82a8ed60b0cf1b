/*
 * Declares an empty public class with no members or annotations.
 */
package com.dalvaza.distributed.config;

public class BaseAutoConfig {

}
