/* Stand-in for the framework's event about an object. */
package com.jadaptive.api.events;

import java.io.Serializable;

public abstract class ObjectEvent<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String resourceKey;
	private String name;

	protected ObjectEvent(String resourceKey, String eventGroup) {
		this(resourceKey, eventGroup, null);
	}

	/**
	 * The host keeps no audit log, so the group and error go no further.
	 */
	protected ObjectEvent(String resourceKey, String eventGroup, Throwable error) {
		this.resourceKey = resourceKey;
	}

	public abstract T getObject();

	public String getResourceKey() {
		return resourceKey;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
