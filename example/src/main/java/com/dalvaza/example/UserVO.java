/*
 * The user record shared by the cache, the search index and the JDBC sync; the no-argument
 * constructor and setters let BeanPropertyRowMapper fill it column by column.
 */
package com.dalvaza.example;

import com.izhaowo.code.base.vo.AbstractVO;

public class UserVO extends AbstractVO {

	private String id;

	private String name;

	public UserVO() {
	}

	public UserVO(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
