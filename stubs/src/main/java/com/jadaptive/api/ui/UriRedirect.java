/* Stand-in for the framework's redirect to a URI. */
package com.jadaptive.api.ui;

public class UriRedirect extends Redirect {

	private static final long serialVersionUID = 1L;

	public UriRedirect(String uri) {
		super(uri);
	}
}
