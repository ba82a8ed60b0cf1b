/* Stand-in for the maker's base library (com.izhaowo.code.spring.plus): only the members this project calls. */
package com.izhaowo.code.spring.plus.base.web;

public abstract class BaseController {

}
