/* Stand-in for the OAuth2 plugin's token service. */
package com.jadaptive.plugins.oauth2;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface OAuth2TokenService {

	/**
	 * The token given as "Bearer &lt;token&gt;" in the header value, for the scope; else a 401
	 * OAuth2ErrorResponse is thrown.
	 */
	OAuth2Token authenticateRequest(HttpServletRequest request, HttpServletResponse response, String header, OAuth2Scope scope)
			throws ResponseEntityException;
}
