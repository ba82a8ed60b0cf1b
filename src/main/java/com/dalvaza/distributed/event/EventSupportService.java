/*
 * Gives services built on AbstractBaseService a registerEvent call that forwards each event to an
 * injected EventRegister when one exists.
 */
package com.dalvaza.distributed.event;

import com.izhaowo.code.base.event.AbstractEvent;
import com.izhaowo.code.base.service.AbstractBaseService;

import org.springframework.beans.factory.annotation.Autowired;

public class EventSupportService extends AbstractBaseService {

    // Optional: may be null when no EventRegister bean is configured
    @Autowired(required = false)
    private EventRegister register;

    public void registerEvent(AbstractEvent event){
        // Events are dropped without error when no register is injected.
        if (register == null) {
            return;
        }
        register.registerEvent(event);
    }
}
