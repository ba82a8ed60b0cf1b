/* Stand-in for the maker's base library (com.izhaowo.code.base): only the members this project calls. */
package com.izhaowo.code.base.service;

public abstract class AbstractBaseService {

}
