/* Stand-in for the maker's base library (com.izhaowo.code.base): only the members this project calls. */
package com.izhaowo.code.base.view;

public enum ResultState {

	SUCCESS(0);

	private final Integer rcode;

	ResultState(Integer rcode) {
		this.rcode = rcode;
	}

	public Integer getRcode() {
		return rcode;
	}

}
