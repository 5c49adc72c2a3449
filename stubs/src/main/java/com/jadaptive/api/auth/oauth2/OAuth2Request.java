/* Stand-in for the framework's OAuth2 request, as handed to a scope. */
package com.jadaptive.api.auth.oauth2;

public record OAuth2Request(String scope) {
}
