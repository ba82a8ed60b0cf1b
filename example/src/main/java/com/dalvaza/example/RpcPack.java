package com.dalvaza.example;

import com.dalvaza.distributed.rpc.RpcTools;

/**
 * Packs Feign clients for this service's controllers and deploys them to the Nexus repository
 * (setting nexus.url); run in this project's folder after compiling.
 */
public class RpcPack {

	@SuppressWarnings("deprecation")
	public static void main(String[] args) throws Exception {
		RpcTools.doWork("example", "com.dalvaza.example", "com.dalvaza", "example-rpc");
	}

}
