/*
 * An event whose target is an order id, marked for RPC packing, with a memo saying the order was
 * created.
 */
package com.dalvaza.example;

import com.dalvaza.distributed.rpc.RpcPacking;
import com.izhaowo.code.base.event.AbstractEvent;

@RpcPacking
public class OrderCreatedEvent extends AbstractEvent {

	public OrderCreatedEvent(String targetId) {
		super(targetId);
	}

	@Override
	public String eventMemo() {
		return "订单已创建";
	}

}
