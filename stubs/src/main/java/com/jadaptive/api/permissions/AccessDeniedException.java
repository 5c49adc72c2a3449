/* Stand-in for the framework's permission failure. */
package com.jadaptive.api.permissions;

public class AccessDeniedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AccessDeniedException() {
		super("Access denied.");
	}
}
