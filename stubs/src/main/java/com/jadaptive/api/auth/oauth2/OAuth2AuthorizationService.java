/* Stand-in for the framework's OAuth2 authorization helpers. */
package com.jadaptive.api.auth.oauth2;

import javax.servlet.http.HttpServletRequest;

public final class OAuth2AuthorizationService {

	/**
	 * An absolute URI for a path on the server the request came to.
	 */
	public static String resolveUri(HttpServletRequest request, String path) {
		return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + path;
	}

	private OAuth2AuthorizationService() {
	}
}
