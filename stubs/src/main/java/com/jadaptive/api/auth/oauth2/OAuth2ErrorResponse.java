/* Stand-in for the framework's OAuth2 error body. */
package com.jadaptive.api.auth.oauth2;

import com.fasterxml.jackson.annotation.JsonProperty;

public record OAuth2ErrorResponse(String error, @JsonProperty("error_description") String errorDescription) {
}
