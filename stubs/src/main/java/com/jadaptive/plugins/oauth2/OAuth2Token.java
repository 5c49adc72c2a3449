/* Stand-in for the OAuth2 plugin's access token. */
package com.jadaptive.plugins.oauth2;

import com.jadaptive.api.user.User;

public class OAuth2Token {

	private final User owner;

	public OAuth2Token(User owner) {
		this.owner = owner;
	}

	public User getOwner() {
		return owner;
	}
}
