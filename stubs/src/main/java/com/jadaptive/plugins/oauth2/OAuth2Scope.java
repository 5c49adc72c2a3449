/* Stand-in for the OAuth2 plugin's scope extension point. */
package com.jadaptive.plugins.oauth2;

import com.jadaptive.api.auth.oauth2.OAuth2Request;
import com.jadaptive.api.permissions.AccessDeniedException;
import com.jadaptive.api.user.User;

import java.util.Optional;

public interface OAuth2Scope {

	String getId();

	String getBundle();

	Strictness getStrictness();

	/**
	 * The URI a user opens to approve a device; the given one is the default.
	 */
	String decorateVerificationUri(OAuth2Request oauthRequest, String uri);

	void verifyPermissions(Optional<OAuth2Request> request, User principal) throws AccessDeniedException;
}
