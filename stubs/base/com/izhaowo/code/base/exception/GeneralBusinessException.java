/* Stand-in for the maker's base library (com.izhaowo.code.base): only the members this project calls. */
package com.izhaowo.code.base.exception;

public class GeneralBusinessException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public GeneralBusinessException(String message) {
		super(message);
	}

}
