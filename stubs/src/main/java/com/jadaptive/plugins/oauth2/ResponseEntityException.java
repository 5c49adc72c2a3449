/* Stand-in for the OAuth2 plugin's exception carrying an error response. */
package com.jadaptive.plugins.oauth2;

import org.springframework.http.ResponseEntity;

public class ResponseEntityException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final transient ResponseEntity<?> entity;

	public ResponseEntityException(ResponseEntity<?> entity) {
		this.entity = entity;
	}

	public ResponseEntity<?> getEntity() {
		return entity;
	}
}
