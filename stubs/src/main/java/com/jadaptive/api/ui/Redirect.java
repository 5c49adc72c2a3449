/* Stand-in for the framework's redirect, thrown by a handler and answered with a 302. */
package com.jadaptive.api.ui;

public class Redirect extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String uri;

	public Redirect(String uri) {
		super(uri);
		this.uri = uri;
	}

	public String getUri() {
		return uri;
	}
}
