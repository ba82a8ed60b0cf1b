/*
 * Starts an HTTP event bus (EventBusStub) on a free port and boots the app on a random port with
 * the event configuration and a handler bean. Before each test the bus is pointed at the app, so
 * published events return as HTTP callbacks on /eventcall/<handler key>. The tests check the
 * subscriptions made at startup and the thread each kind of handler runs on. They also check that
 * a callback naming the wrong event type is refused and that the /eventSupport page lists the
 * scanned events. Handlers.threads maps an event's targetId to the thread name that handled it and
 * is shared by all tests.
 */
package com.dalvaza.distributed.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvaza.distributed.endpoint.SupportEventEndpoint;
import com.dalvaza.distributed.event.bind.OnEvent;
import com.dalvaza.distributed.event.config.EventConfig;
import com.izhaowo.code.base.event.AbstractEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.context.embedded.LocalServerPort;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpStatus;
import org.springframework.test.context.junit4.SpringRunner;

import stubs.EventBusStub;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = RemoteEventManagerTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
		"spring.application.name=demo", "management.security.enabled=false",
		"event-bus-service.example.ribbon.listOfServers=localhost:${bus.port}",
		"izhaowo.event.scanPackage=com.dalvaza.distributed.event" })
public class RemoteEventManagerTest {

	private static EventBusStub bus;

	// The handler key is the bean class name with dots turned into dashes and $ kept, then "-" and
	// the method name; onPay is declared in PayHandlers, but the key names Handlers.
	private static final String PAY_KEY = "com-dalvaza-distributed-event-RemoteEventManagerTest$Handlers-onPay";

	@Autowired
	private EventSupportService eventSupportService;

	@Autowired
	private TestRestTemplate http;

	@LocalServerPort
	private int port;

	@BeforeClass
	public static void startBus() throws Exception {
		bus = new EventBusStub(0, "YOUR_SYS_SECRET");
		bus.start();
		// Must be set before the context starts, so the ribbon server list placeholder ${bus.port}
		// resolves.
		System.setProperty("bus.port", String.valueOf(bus.getPort()));
	}

	@AfterClass
	public static void stopBus() {
		bus.stop();
	}

	@Before
	public void pointBusAtService() {
		// The app's port is known only after the context starts, so the bus learns the address
		// here rather than in startBus; clearing threads keeps entries from earlier tests out.
		bus.setServiceAddress("demo", "http://localhost:" + port);
		Handlers.threads.clear();
	}

	@Test
	public void subscribedHandlerRunsOnThePoolWhenTheEventComesBack() throws Exception {
		// One subscription per @OnEvent method, the inherited onPay included.
		assertEquals(2, bus.subscriptions.size());
		// The pay subscription must carry its callback path, transaction=true from the annotation
		// and the application name.
		assertTrue(bus.subscriptions.stream().anyMatch(s -> ("eventcall/" + PAY_KEY).equals(s.getString("notifyEndpoint"))
				&& s.getBooleanValue("transaction") && "demo".equals(s.getString("serviceName"))));
		Handlers.orders = new CountDownLatch(1);
		eventSupportService.registerEvent(new OrderEvent("o-1"));
		assertTrue(Handlers.orders.await(5, TimeUnit.SECONDS));
		// A plain handler runs on an executor thread, whose default name starts with "pool-".
		assertTrue(Handlers.threads.get("o-1").startsWith("pool-"));
	}

	@Test
	public void transactionEventRunsInTheCallbackRequest() {
		eventSupportService.registerEvent(new PayEvent("p-1"));
		// No waiting is needed: the transaction handler already ran on the embedded server's
		// request thread ("http-nio-…") before registerEvent returned.
		assertTrue(Handlers.threads.get("p-1").startsWith("http-nio-"));
	}

	@Test
	public void callbackWithAnotherEventTypeIsRefused() {
		// Calls the pay handler's endpoint but names OrderEvent as the event class, with targetId
		// x.
		String url = "/eventcall/" + PAY_KEY + "?event=" + OrderEvent.class.getName() + "&targetId=x";
		// The mismatch answers 500, and the handler must not have run for x.
		assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, http.getForEntity(url, String.class).getStatusCode());
		assertFalse(Handlers.threads.containsKey("x"));
	}

	@Test
	public void eventSupportListsTheScannedEvents() throws Exception {
		String html = http.getForObject("/eventSupport", String.class);
		// Retries up to 50 times, 100 ms apart, because the page may not list PayEvent yet when
		// the test starts.
		for (int i = 0; i < 50 && !html.contains("PayEvent"); i++) {
			Thread.sleep(100);
			html = http.getForObject("/eventSupport", String.class);
		}
		// Each event shows its simple class name under h3 and its eventMemo text under h4.
		assertTrue(html.contains("<h3>OrderEvent</h3><h4>下单</h4>"));
		assertTrue(html.contains("<h3>PayEvent</h3><h4>支付</h4>"));
		// An endpoint made outside the Spring context reports that no events are configured.
		assertTrue(new SupportEventEndpoint().invoke().getHtml().contains("未配置事件"));
	}

	@Configuration
	@EnableAutoConfiguration
	@Import({ EventConfig.class, Handlers.class })
	static class App {
	}

	// Extending PayHandlers puts the inherited onPay on the scanned bean, so one bean yields both
	// subscriptions.
	public static class Handlers extends PayHandlers {

		static final Map<String, String> threads = new ConcurrentHashMap<>();

		/**
		 * Not final: each test that needs it puts in a fresh latch, since a CountDownLatch cannot
		 * be reset.
		 */
		static CountDownLatch orders = new CountDownLatch(1);

		@OnEvent(event = OrderEvent.class)
		public void onOrder(OrderEvent event) {
			threads.put(event.getTargetId(), Thread.currentThread().getName());
			orders.countDown();
		}
	}

	/**
	 * Handlers inherits its PayEvent handler.
	 */
	public static class PayHandlers {

		@OnEvent(event = PayEvent.class, transactionEvent = true)
		public void onPay(PayEvent event) {
			Handlers.threads.put(event.getTargetId(), Thread.currentThread().getName());
		}
	}

	public static class OrderEvent extends AbstractEvent {

		public OrderEvent(String targetId) {
			super(targetId);
		}

		/**
		 * This text is what the /eventSupport page prints under the event name.
		 */
		@Override
		public String eventMemo() {
			return "下单";
		}
	}

	public static class PayEvent extends AbstractEvent {

		public PayEvent(String targetId) {
			super(targetId);
		}

		@Override
		public String eventMemo() {
			return "支付";
		}
	}

}
