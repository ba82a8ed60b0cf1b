/* Stand-in for the maker's base library (com.izhaowo.code.base): only the members this project calls. */
package com.izhaowo.code.base.view;

public class ResultHtml {

	private String html;

	public ResultHtml(String html) {
		this.html = html;
	}

	public String getHtml() {
		return html;
	}

}
