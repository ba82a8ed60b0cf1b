/*
 * An empty class marked @RpcPacking, which the packing test expects to find in the jar.
 */
package com.dalvaza.distributed.rpc.sample;

import com.dalvaza.distributed.rpc.RpcPacking;

@RpcPacking
public class SampleCode {

}
