/* Stand-in for the framework's exception for an object that is not stored. */
package com.jadaptive.api.entity;

public class ObjectNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ObjectNotFoundException(String message) {
		super(message);
	}
}
