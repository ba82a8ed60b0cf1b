package com.dalvaza.example;

import com.izhaowo.code.spring.plus.base.web.BaseController;
import com.izhaowo.code.spring.plus.interceptor.account.LoginRequired;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/example")
public class ExampleController extends BaseController {

	@LoginRequired(request = false)
	@RequestMapping("/hello")
	public String hello() {
		return "hello";
	}

	@RequestMapping("/user/{id}")
	public UserVO user(@PathVariable("id") String id) {
		return new UserVO(id, "user " + id);
	}

}
