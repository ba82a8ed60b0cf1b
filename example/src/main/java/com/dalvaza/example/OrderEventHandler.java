/*
 * Listens for OrderCreatedEvent, logs each one and keeps only the latest order id. The field is
 * volatile so the controller thread sees the id written by whichever thread delivered the event.
 */
package com.dalvaza.example;

import com.dalvaza.distributed.event.bind.OnEvent;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class OrderEventHandler {

	private static Logger logger = Logger.getLogger(OrderEventHandler.class);

	private volatile String lastOrder;

	@OnEvent(event = OrderCreatedEvent.class)
	public void onOrderCreated(OrderCreatedEvent event) {
		lastOrder = event.getTargetId();
		logger.info("[order created " + lastOrder + "]");
	}

	public String getLastOrder() {
		return lastOrder;
	}

}
