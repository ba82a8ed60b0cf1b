/*
 * A controller whose mappings the RPC tool turns into a Feign client; the methods' bodies are
 * never run. Mapped methods without a skip annotation become client methods, and the two marked
 * ones are left out.
 */
package com.dalvaza.distributed.rpc.sample;

import com.dalvaza.distributed.bus.MQNotify;
import com.dalvaza.distributed.rpc.IgnoreRpcPacking;

import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@RequestMapping("/sample")
public class SampleController {

	@RequestMapping("/get")
	public SampleVO get(@RequestParam("id") String id) {
		return null;
	}

	@RequestMapping("/list/{type}")
	public List<SampleVO> list(@PathVariable("type") String type, @RequestHeader("token") String token) {
		return null;
	}

	@RequestMapping("/save")
	public boolean save(@RequestBody SampleVO vo) {
		return true;
	}

	@RequestMapping("/group")
	public Map<String, List<SampleVO>> group(SampleVO filter) {
		return null;
	}

	@IgnoreRpcPacking
	@RequestMapping("/hidden")
	public String hidden() {
		return null;
	}

	@MQNotify
	@RequestMapping("/notify")
	public String notifyChange(@RequestParam("id") String id) {
		return null;
	}

}
