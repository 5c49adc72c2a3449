/* Stand-in for the OAuth2 plugin's scope strictness. */
package com.jadaptive.plugins.oauth2;

public enum Strictness {
	LAX
}
