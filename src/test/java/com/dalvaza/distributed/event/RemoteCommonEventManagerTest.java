/*
 * Starts a RocketMQ name server and broker on free ports, then boots a Spring context with the
 * common-event configuration against them, and checks that an event published during startup
 * reaches every handler registered for its type. The test thread waits until the broker records
 * the consumer's subscription, then blocks on a latch that both handlers count down. The handler
 * fields are static, so the handlers' threads and the test thread share them.
 */
package com.dalvaza.distributed.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.dalvaza.distributed.event.bind.OnEvent;
import com.dalvaza.distributed.event.config.CommonEventConfig;
import com.dalvaza.distributed.event.RemoteEventManagerTest.OrderEvent;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.protocol.heartbeat.SubscriptionData;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.util.ReflectionTestUtils;

import stubs.RocketMqServers;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = RemoteCommonEventManagerTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.NONE, properties = {
		"spring.application.name=demo", "izhaowo.common.event.host=${mq.namesrv}" })
public class RemoteCommonEventManagerTest {

	// Static because @BeforeClass and @AfterClass run outside any test instance.
	private static RocketMqServers mq;

	@Autowired
	private EventSupportService eventSupportService;

	@Autowired
	private RemoteCommonEventManager manager;

	@BeforeClass
	public static void startRocketMq() throws Exception {
		// Each freePort call binds and closes its own socket, so a port is only free at that
		// moment, not reserved.
		mq = new RocketMqServers(freePort(), freePort() + 2, Files.createTempDirectory("rocketmq").toString());
		// Set before the Spring context is built, so the ${mq.namesrv} placeholder in the test
		// properties resolves to this server.
		System.setProperty("mq.namesrv", mq.namesrvAddr);
	}

	// Port 0 lets the OS choose a free port, and try-with-resources releases it before the caller
	// uses it.
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@AfterClass
	public static void stopRocketMq() {
		mq.stop();
	}

	@Test
	public void publishedEventRunsEveryHandlerOfItsTag() throws Exception {
		SubscriptionData subscription = null;
		// Polls up to 300 times, 100 ms apart (about 30 s); if no subscription appears,
		// subscription stays null and the next assertion throws NullPointerException.
		for (int i = 0; i < 300 && subscription == null; i++) {
			Thread.sleep(100);
			subscription = mq.broker.getConsumerManager().findSubscriptionData("GROUP_CONSUMER_DEMO", "common_event_topic");
		}
		// Two handlers listen for OrderEvent, yet the subscription holds the single tag
		// OrderEvent.
		assertEquals(Collections.singleton("OrderEvent"), subscription.getTagsSet());
		assertTrue(Handlers.received.await(60, TimeUnit.SECONDS));
		assertEquals("o-1", Handlers.first.getTargetId());
		assertEquals("o-1", Handlers.second.getTargetId());
		// Each handler received its own event object, not one shared instance.
		assertNotSame(Handlers.first, Handlers.second);

		((DefaultMQProducer) ReflectionTestUtils.getField(manager, "producer")).shutdown();
		eventSupportService.registerEvent(new OrderEvent("o-2"));
	}

	@Configuration
	@EnableAutoConfiguration
	@Import({ CommonEventConfig.class, Handlers.class, EarlyPublisher.class })
	static class App {
	}

	/**
	 * Publishes at start, before the manager's own runner has run.
	 */
	@Order(Ordered.HIGHEST_PRECEDENCE)
	public static class EarlyPublisher implements ApplicationRunner {

		@Autowired
		private EventSupportService eventSupportService;

		@Override
		public void run(ApplicationArguments args) {
			eventSupportService.registerEvent(new OrderEvent("o-1"));
		}
	}

	public static class Handlers {

		/**
		 * Starts at 2, one count per handler method below.
		 */
		static final CountDownLatch received = new CountDownLatch(2);

		/**
		 * volatile because a handler thread writes these fields and the test thread reads them.
		 */
		static volatile OrderEvent first;

		static volatile OrderEvent second;

		@OnEvent(event = OrderEvent.class)
		public void onOrder(OrderEvent event) {
			first = event;
			received.countDown();
		}

		@OnEvent(event = OrderEvent.class)
		public void onOrderAgain(OrderEvent event) {
			second = event;
			received.countDown();
		}
	}

}
