/* Stand-in for the maker's base library (com.izhaowo.code.base): only the members this project calls. */
package com.izhaowo.code.base.view;

public class ResultBean {

	private Integer rcode;

	private Object rdata;

	public Integer getRcode() {
		return rcode;
	}

	public void setRcode(Integer rcode) {
		this.rcode = rcode;
	}

	public Object getRdata() {
		return rdata;
	}

	public void setRdata(Object rdata) {
		this.rdata = rdata;
	}

}
