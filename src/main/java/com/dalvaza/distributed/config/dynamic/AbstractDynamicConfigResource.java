/*
 * Adapts a subclass's map loader to Archaius polling. Every poll ignores the initial flag and the
 * checkpoint and returns loadSource's map as a full snapshot of the properties.
 */
package com.dalvaza.distributed.config.dynamic;

import com.netflix.config.PollResult;
import com.netflix.config.PolledConfigurationSource;

import java.util.Map;

public abstract class AbstractDynamicConfigResource implements PolledConfigurationSource{

	@Override
	public PollResult poll(boolean initial, Object checkPoint) throws Exception {
		        Map<String, Object> map = loadSource();
		        return PollResult.createFull(map);
	}
	
    public abstract Map<String, Object> loadSource();
    
}
