/* Stand-in for the maker's base library (com.izhaowo.code.base): only the members this project calls. */
package com.izhaowo.code.base.event;

/**
 * An event names its target by id; subclasses are rebuilt from that id through a public (String)
 * constructor.
 */
public abstract class AbstractEvent {

	private String targetId;

	public AbstractEvent(String targetId) {
		this.targetId = targetId;
	}

	public String getTargetId() {
		return targetId;
	}

	public abstract String eventMemo();

}
