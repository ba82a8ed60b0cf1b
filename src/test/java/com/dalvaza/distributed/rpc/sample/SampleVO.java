/*
 * A VO used by the sample controller; its fields pull SampleDetail and Part into the packed jar.
 */
package com.dalvaza.distributed.rpc.sample;

import com.izhaowo.code.base.vo.AbstractVO;

public class SampleVO extends AbstractVO {

	private SampleDetail detail;

	private SampleDetail.Part part;

}
