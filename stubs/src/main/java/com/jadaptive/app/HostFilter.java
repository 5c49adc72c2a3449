/* Host stand-in: keeps the request, response and signed-in user of the request being served. */
package com.jadaptive.app;

import com.jadaptive.api.permissions.PermissionService;
import com.jadaptive.api.servlet.Request;
import com.jadaptive.api.session.Session;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HostFilter implements Filter {

	private final PermissionService permissionService;

	HostFilter(PermissionService permissionService) {
		this.permissionService = permissionService;
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		var request = (HttpServletRequest) req;
		Request.setUp(request, (HttpServletResponse) res);
		var session = Session.of(request.getSession(false));
		try (var user = session == null ? null : permissionService.userContext(session.getUser())) {
			chain.doFilter(req, res);
		} finally {
			Request.setUp(null, null);
		}
	}
}
