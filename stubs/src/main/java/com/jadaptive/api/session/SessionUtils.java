/* Stand-in for the framework's session helpers. */
package com.jadaptive.api.session;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SessionUtils {

	public static final String CSRF_TOKEN = "csrfToken";

	/**
	 * The session's random token, made on first use.
	 */
	public String setupCSRFToken(HttpServletRequest request) {
		var session = request.getSession();
		var token = (String) session.getAttribute(CSRF_TOKEN);
		if (token == null) {
			token = UUID.randomUUID().toString();
			session.setAttribute(CSRF_TOKEN, token);
		}
		return token;
	}

	public void addContentSecurityPolicy(HttpServletResponse response, String directive, String value) {
		response.addHeader("Content-Security-Policy", directive + " 'self' '" + value + "'");
	}
}
