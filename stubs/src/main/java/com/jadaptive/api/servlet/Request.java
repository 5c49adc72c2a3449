/* Stand-in for the framework's access to the current HTTP request and response. */
package com.jadaptive.api.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class Request {

	private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();
	private static final ThreadLocal<HttpServletResponse> RESPONSE = new ThreadLocal<>();

	public static HttpServletRequest get() {
		return REQUEST.get();
	}

	public static HttpServletResponse response() {
		return RESPONSE.get();
	}

	/**
	 * Host side: the request being served on this thread, or nulls when it ends.
	 */
	public static void setUp(HttpServletRequest request, HttpServletResponse response) {
		REQUEST.set(request);
		RESPONSE.set(response);
	}

	private Request() {
	}
}
