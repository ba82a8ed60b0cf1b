/*
 * Reached only through SampleVO's fields; the jar must hold both it and its nested Part.
 */
package com.dalvaza.distributed.rpc.sample;

public class SampleDetail {

	public static class Part {
	}

}
