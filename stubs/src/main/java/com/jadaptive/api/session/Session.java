/* Stand-in for the framework's session: the signed-in user, kept in the HTTP session. */
package com.jadaptive.api.session;

import com.jadaptive.api.user.User;

import javax.servlet.http.HttpSession;

public class Session {

	private static final String ATTRIBUTE = "session";

	private final User user;

	public Session(User user) {
		this.user = user;
	}

	public User getUser() {
		return user;
	}

	/**
	 * The session of the HTTP session, or null when nobody has signed in.
	 */
	public static Session of(HttpSession httpSession) {
		return httpSession == null ? null : (Session) httpSession.getAttribute(ATTRIBUTE);
	}

	public static void set(HttpSession httpSession, Session session) {
		httpSession.setAttribute(ATTRIBUTE, session);
	}
}
