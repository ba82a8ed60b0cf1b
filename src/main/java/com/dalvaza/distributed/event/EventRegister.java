/*
 * Contract for accepting an AbstractEvent; implementations decide what registering an event means.
 */
package com.dalvaza.distributed.event;

import com.izhaowo.code.base.event.AbstractEvent;

public interface EventRegister {
    void registerEvent(AbstractEvent event);
}
