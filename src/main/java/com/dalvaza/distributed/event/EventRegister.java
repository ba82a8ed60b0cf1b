package com.dalvaza.distributed.event;

/**
 * Target for events; EventSupportService forwards to it only when a bean exists.
 */
public interface EventRegister {
    void registerEvent(AbstractEvent event);
}
