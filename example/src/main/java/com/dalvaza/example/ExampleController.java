/*
 * Serves demo endpoints under /example that use the shared infrastructure. They cover a cached
 * user lookup and its eviction, an Elasticsearch existence check, and an order placed under two
 * nested distributed locks that then raises an event. A last endpoint reads the latest order id
 * that OrderEventHandler received.
 */
package com.dalvaza.example;

import com.dalvaza.distributed.event.EventSupportService;
import com.dalvaza.distributed.lock.RedisDistributedLock;
import com.dalvaza.distributed.lock.ZookeeperDistributedLock;
import com.dalvaza.distributed.query.es.DocExist;
import com.izhaowo.code.spring.plus.base.web.BaseController;
import com.izhaowo.code.spring.plus.interceptor.account.LoginRequired;

import io.searchbox.client.JestClient;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/example")
public class ExampleController extends BaseController {

	@Autowired
	private UserService userService;

	@Autowired
	private RedisDistributedLock redisLock;

	@Autowired
	private ZookeeperDistributedLock zookeeperLock;

	@Autowired
	private EventSupportService eventSupportService;

	@Autowired
	private OrderEventHandler orderEventHandler;

	@Autowired
	private JestClient jestClient;

	@LoginRequired(request = false)
	@RequestMapping("/hello")
	public String hello() {
		return "hello";
	}

	@RequestMapping("/user/{id}")
	public UserVO user(@PathVariable("id") String id) {
		return userService.find(id);
	}

	@LoginRequired(request = false)
	@RequestMapping("/user/{id}/indexed")
	public boolean indexed(@PathVariable("id") String id) throws Exception {
		// True when example_users holds a document with this id; the index name must stay equal to
		// the one UserSyncJob fills.
		return jestClient.execute(new DocExist.Builder("example_users", id).build()).isSucceeded();
	}

	@RequestMapping("/user/{id}/forget")
	public String forget(@PathVariable("id") String id) {
		userService.forget(id);
		return "forgotten";
	}

	@RequestMapping("/order")
	public String order(@RequestParam("id") String id) {
		StringBuilder done = new StringBuilder();
		// The ZooKeeper lock guards the block per order id; inside it the Redis lock is tried, and
		// when lock returns false nothing is appended and the response is empty.
		zookeeperLock.codeRunInlock("order-" + id, () -> {
			if (redisLock.lock("order-" + id)) {
				done.append("order ").append(id).append(" placed");
				redisLock.unlock("order-" + id);
			}
		});
		// Runs whether or not a lock was won, so an empty response still raises an
		// OrderCreatedEvent.
		eventSupportService.registerEvent(new OrderCreatedEvent(id));
		return done.toString();
	}

	@LoginRequired(request = false)
	@RequestMapping("/order/last")
	public String lastOrder() {
		// String.valueOf turns a null id, before any event arrived, into the text null.
		return String.valueOf(orderEventHandler.getLastOrder());
	}

}
