/* Stand-in for the framework's login page helpers. */
package com.jadaptive.api.ui;

import javax.servlet.http.HttpSession;

public final class AuthenticationPage {

	public static final String UNDECORATED = "undecorated";

	/**
	 * The login page is then shown bare, as an embedded browser wants it.
	 */
	public static void setUndecorated(HttpSession session) {
		session.setAttribute(UNDECORATED, Boolean.TRUE);
	}

	private AuthenticationPage() {
	}
}
