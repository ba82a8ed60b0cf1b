/*
 * Publishes events to a remote event bus over HTTP and receives event notifications back through
 * an actuator MVC endpoint. At startup, run scans every Spring bean for public methods marked with
 * OnEvent that return void and take one parameter. It caches each one under a key built from its
 * class and method name, then posts a single subscription list to the remote service and ends the
 * process if that post fails. Requests on /{name} look up the cached method, build the event
 * through its String constructor with targetId, and run it either in the request thread or on a
 * 10-thread pool. The cache is filled only in run, so a notification that arrives earlier finds no
 * entry and just gets SUCCESS back.
 */
package com.dalvaza.distributed.event;

import com.alibaba.fastjson.JSON;
import com.dalvaza.distributed.event.bind.EventMethodCache;
import com.dalvaza.distributed.event.bind.OnEvent;
import com.dalvaza.distributed.util.SpringTargetObjUtil;
import com.izhaowo.code.base.event.AbstractEvent;
import com.izhaowo.code.base.event.EventRegisterAble;
import com.izhaowo.code.base.utils.AssertUtil;
import com.izhaowo.code.base.view.ResultBean;
import com.izhaowo.code.base.view.ResultState;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.actuate.endpoint.AbstractEndpoint;
import org.springframework.boot.actuate.endpoint.mvc.EndpointMvcAdapter;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.client.RestTemplate;

public class RemoteEventManager extends EndpointMvcAdapter
		implements ApplicationContextAware, ApplicationRunner, EventRegisterAble, EventRegister {
	
	//执行线程池
	private final ExecutorService exe = Executors.newScheduledThreadPool(10);
	
	/**
	 * The superclass needs its endpoint when it is constructed, before any instance field exists,
	 * so a static factory builds it; its id, BASE_ENDPOINT, is also the prefix of every notify
	 * path registered below.
	 */
	public RemoteEventManager() {
		super(initEventCallEndpoints());
	}

	private static Logger logger = Logger.getLogger(RemoteEventManager.class);

	private static final String SECRET = "YOUR_SYS_SECRET";

	private static final String BASE_ENDPOINT = "eventcall";

	private static final String EVENT_REGISTER_TO_REMOTE_URL = "http://event-bus-service.example/v1/publishEvent";

	private static final String EVENT_SUBSCRIBE_TO_REMOTE_URL = "http://event-bus-service.example/v1/subscribeEvent";

	/**
	 * Maps keys from keyBuild to the bean method to invoke; written only by registerSelfListen at
	 * startup and read by value for each notification.
	 */
	private final Map<String, EventMethodCache> call = new HashMap<String, EventMethodCache>();

	@Autowired
	private RestTemplate restTemplate;

	@Value("${spring.application.name}")
	private String serviceName;

	private ApplicationContext context;

	/**
	 * 注册到远程事件管理中心
	 * 
	 * @param event
	 */
	private void registerEventToRemote(AbstractEvent event) {
		// The shared secret is never sent as it is, only as its upper-case MD5 hex digest,
		// recomputed on each call.
		final String sysSecretMD5 = DigestUtils.md5Hex(SECRET.getBytes(StandardCharsets.UTF_8)).toUpperCase();

		Map<String, String> request = new HashMap<>();
		// The fully qualified class name is the event type identifier; value resolves incoming
		// events by a class name of the same kind.
		request.put("eventName", event.getClass().getName());
		request.put("sysSecret", sysSecretMD5);
		request.put("serviceName", serviceName);
		request.put("eventBody", JSON.toJSONString(event));
		request.put("eventTargetId", event.getTargetId());

		ResultBean bean = restTemplate.postForObject(EVENT_REGISTER_TO_REMOTE_URL, request, ResultBean.class);

		// A null reply or any rcode other than SUCCESS's makes publishing fail with a
		// RuntimeException, which reaches the caller of registerEvent.
		if (AssertUtil.isNull(bean) || !bean.getRcode().equals(ResultState.SUCCESS.getRcode()))
			throw new RuntimeException("事件发布失败");
	}

	/**
	 * Publishes synchronously on the caller's thread; nothing is queued or retried.
	 */
	@Override
	public void registerEvent(AbstractEvent event) {
		registerEventToRemote(event);
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		context = applicationContext;
	}

	private boolean check(Method method) {
		// The parameter type is not compared with the annotated event class here; a method that
		// does not qualify is logged and skipped, and startup goes on.
		if (method.getReturnType().equals(void.class) && method.getParameterCount() == 1) {
			return true;
		} else {
			logger.info("[注册事件方法只能有一个参数返回值为void]-[" + method.getName() + " 不满足]");
			return false;
		}
	}

	private String keyBuild(Class<?> clazz, Method method) {
		// Example: method handle in class a.b.Foo gives "a-b-Foo-handle", with no dots, for use as
		// one path segment; overloaded methods of one class share a key, so only the first one
		// found is kept.
		return clazz.getName().replaceAll("\\.", "-") + "-" + method.getName();
	}

	/**
	 * 自己的事件自己处理
	 */
	private void registerSelfListen() {
		String[] beans = context.getBeanDefinitionNames();
		for (String bean : beans) {
			try {
				Object objAop = context.getBean(bean);
				// Annotations are read from the unwrapped target class, but the cache holds the
				// proxy objAop and, through selectInvocableMethod, the matching method on the
				// proxy's class, so proxy advice still applies when the handler runs.
				Object objOriginal = SpringTargetObjUtil.getTargetObj(objAop);

				Class<?> clazz = objOriginal.getClass();

				// getMethods returns public methods only, including inherited ones, so non-public
				// annotated methods are never registered.
				Method[] methods = clazz.getMethods();

				for (Method method : methods) {
					OnEvent onEvent = method.getAnnotation(OnEvent.class);
					if (onEvent != null && check(method)) {
						String key = keyBuild(clazz, method);
						EventMethodCache cache = new EventMethodCache(onEvent.event(), objAop,
								AopUtils.selectInvocableMethod(method, objAop.getClass()),
								onEvent.transactionEvent());
						if (!call.containsKey(key))
							call.put(key, cache);
						logger.info("[find register event method :" + method.getName() + "]");
					}
				}

			} catch (Exception e) {
				// A bean that fails is printed and skipped, so the scan of the remaining beans
				// continues.
				e.printStackTrace();
			}
		}
	}

	/**
	 * 注册感兴趣的事件通知
	 */
	private void registerEventListen() {
		// With no annotated methods found, no subscription request is sent at all.
		if (!call.isEmpty()) {
			List<Map<String, Object>> list = new ArrayList<>(call.size());
			final String sysSecretMD5 = DigestUtils.md5Hex(SECRET.getBytes(StandardCharsets.UTF_8)).toUpperCase();

			for (String key : call.keySet()) {
				EventMethodCache cache = call.get(key);
				Map<String, Object> data = new HashMap<>();
				data.put("eventName", cache.getEventClazz().getName());
				data.put("serviceName", serviceName);
				// Relative notify path such as "eventcall/a-b-Foo-handle", which matches the
				// /{name} mapping under this endpoint.
				data.put("notifyEndpoint", BASE_ENDPOINT + "/" + key);
				data.put("sysSecret", sysSecretMD5);
				data.put("transaction", cache.isTransactionEvent());
				list.add(data);
			}

			ResultBean bean = restTemplate.postForObject(EVENT_SUBSCRIBE_TO_REMOTE_URL, list, ResultBean.class);

			// Success needs both the SUCCESS rcode and rdata whose string form is "true"; anything
			// else, including a null reply, ends the process with status 1, so the service never
			// runs without its subscriptions.
			if (AssertUtil.isNull(bean) || !(ResultState.SUCCESS.getRcode().equals(bean.getRcode())
					&& "true".equals(String.valueOf(bean.getRdata())))) {
				logger.error("[Event register to remote service fail ]");
				System.exit(1);
			} else {
				logger.info("[Event register to remote service success ]");
			}
		}
	}

	@RequestMapping("/{name}")
	@ResponseBody
	public Object value(@PathVariable("name") String name, @RequestParam("event") String event,
			@RequestParam("targetId") String targetId) throws Exception {
		// An unknown name skips all processing and is still answered with SUCCESS.
		EventMethodCache cache = call.get(name);
		if (!AssertUtil.isNull(cache)) {
			// The class is loaded without being initialized and is checked against the subscribed
			// type before any constructor runs, so a mismatched name fails with
			// IllegalArgumentException.
			Class<?> c = Class.forName(event, false, RemoteEventManager.class.getClassLoader());
			if (!cache.getEventClazz().isAssignableFrom(c)) {
				throw new IllegalArgumentException("事件类型不匹配: " + event);
			}
			// An event class delivered here needs a public constructor taking one String, which
			// receives targetId; without one, NoSuchMethodException goes to the HTTP caller.
			Constructor<?> constructor = c.getConstructor(String.class);
			Object obj = constructor.newInstance(targetId);
			// Transaction events run in the request thread, so their exceptions reach the caller;
			// other events are queued on the pool and SUCCESS is returned at once.
			if (cache.isTransactionEvent()) {
				cache.run(obj);
			} else {
				exe.execute(() -> {
					cache.run(obj);
				});
			}
		}
		return "SUCCESS";
	}

	public static EventCallEndpoints initEventCallEndpoints() {
		return new EventCallEndpoints();
	}

	/**
	 * Endpoint that only supplies the id; invoke returns null because the requests themselves are
	 * served by value.
	 */
	private static class EventCallEndpoints extends AbstractEndpoint<Object> {

		public EventCallEndpoints() {
			super(BASE_ENDPOINT);
		}

		@Override
		public Object invoke() {
			return null;
		}

	}

	@Override
	public void run(ApplicationArguments args) throws Exception {
		// Order matters: the subscription list is built from the cache that this call fills.
		registerSelfListen();
		registerEventListen();
	}

	/**
	 * 容器关闭时停止线程池
	 */
	@PreDestroy
	public void destroyPool() {
		// shutdown lets queued asynchronous handlers finish but rejects any task submitted later,
		// so asynchronous notifications after this point fail.
		exe.shutdown();
	}

}
