/* Stand-in for the framework's base of pages that need a signed-in user. */
package com.jadaptive.api.ui;

import com.jadaptive.api.auth.AuthenticationPolicy;
import com.jadaptive.api.auth.AuthenticationService;
import com.jadaptive.api.permissions.PermissionService;
import com.jadaptive.api.session.Session;
import com.jadaptive.api.user.User;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AuthenticatedPage implements Page {

	public static final String LOGIN_URI = "/app/ui/login";
	public static final String LOGIN_REDIRECT = "loginRedirect";

	@Autowired
	private PermissionService permissionService;

	protected abstract void generateAuthenticatedContent(Document document) throws FileNotFoundException, IOException;

	protected User getCurrentUser() {
		return permissionService.getCurrentUser();
	}

	/**
	 * Host side: fills the page's template.
	 */
	public final void generateContent(Document document) throws IOException {
		generateAuthenticatedContent(document);
	}

	/**
	 * Remembers the request URL and throws a redirect to the login page when nobody has signed in.
	 */
	public static void redirectIfLoginNeeded(PageCache pageCache, AuthenticationService authenticationService,
			AuthenticationPolicy policy, HttpServletRequest request) {
		if (Session.of(request.getSession()) == null) {
			var url = request.getRequestURI() + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
			request.getSession().setAttribute(LOGIN_REDIRECT, url);
			throw new UriRedirect(LOGIN_URI);
		}
	}
}
