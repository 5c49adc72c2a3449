/* Host stand-in: the servlet at "/", handing each request to the started plugin's DispatcherServlet. */
package com.jadaptive.app;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

public class HostServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private transient volatile DispatcherServlet dispatcher;

	/**
	 * Serves the given context, or nothing when null.
	 */
	void serve(WebApplicationContext context) {
		var previous = dispatcher;
		dispatcher = null;
		if (previous != null)
			previous.destroy();
		if (context != null) {
			var next = new DispatcherServlet(context);
			try {
				next.init(getServletConfig());
			} catch (ServletException e) {
				throw new IllegalStateException(e);
			}
			dispatcher = next;
		}
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		var current = dispatcher;
		if (current == null)
			response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "No plugin is started.");
		else
			current.service(request, response);
	}
}
