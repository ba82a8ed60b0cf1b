/* Stand-in for the maker's base library (com.izhaowo.code.base): only the members this project calls. */
package com.izhaowo.code.base.event;

public interface EventRegisterAble {

	void registerEvent(AbstractEvent event);

}
