/* Host stand-in for the sign-in service: OAuth2 device grants and their bearer tokens, in memory. */
package com.jadaptive.app;

import com.jadaptive.api.auth.oauth2.OAuth2ErrorResponse;
import com.jadaptive.api.user.User;
import com.jadaptive.plugins.oauth2.OAuth2Scope;
import com.jadaptive.plugins.oauth2.OAuth2Token;
import com.jadaptive.plugins.oauth2.OAuth2TokenService;
import com.jadaptive.plugins.oauth2.ResponseEntityException;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class OAuth2TokenServiceImpl implements OAuth2TokenService {

	/**
	 * A device's grant for a scope, approved once a signed-in user confirms its user code.
	 */
	public static final class Grant {

		private final String deviceCode = UUID.randomUUID().toString();
		private final String userCode;
		private final String scope;
		private volatile User owner;

		private Grant(String userCode, String scope) {
			this.userCode = userCode;
			this.scope = scope;
		}

		public String getDeviceCode() {
			return deviceCode;
		}

		public String getUserCode() {
			return userCode;
		}

		public String getScope() {
			return scope;
		}
	}

	private static final String LETTERS = "BCDFGHJKLMNPQRSTVWXZ";

	private final SecureRandom random = new SecureRandom();
	private final Map<String, Grant> grants = new ConcurrentHashMap<>();
	private final Map<String, Grant> tokens = new ConcurrentHashMap<>();

	public Grant newGrant(String scope) {
		var code = new StringBuilder();
		for (var i = 0; i < 8; i++)
			code.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
		var grant = new Grant(code.toString(), scope);
		grants.put(grant.getDeviceCode(), grant);
		return grant;
	}

	public Optional<Grant> byUserCode(String userCode) {
		return grants.values().stream().filter(g -> g.getUserCode().equals(userCode)).findFirst();
	}

	public void approve(Grant grant, User owner) {
		grant.owner = owner;
	}

	/**
	 * The access token once the grant is approved, and then only once; empty while pending.
	 * Throws IllegalArgumentException for an unknown device code.
	 */
	public Optional<String> token(String deviceCode) {
		var grant = grants.get(deviceCode);
		if (grant == null)
			throw new IllegalArgumentException("Unknown device code.");
		if (grant.owner == null)
			return Optional.empty();
		grants.remove(deviceCode);
		var token = UUID.randomUUID().toString();
		tokens.put(token, grant);
		return Optional.of(token);
	}

	@Override
	public OAuth2Token authenticateRequest(HttpServletRequest request, HttpServletResponse response, String header, OAuth2Scope scope) {
		var grant = header != null && header.startsWith("Bearer ") ? tokens.get(header.substring(7).trim()) : null;
		if (grant == null || !grant.getScope().equals(scope.getId()))
			throw new ResponseEntityException(new ResponseEntity<>(
					new OAuth2ErrorResponse("invalid_token", "The access token is missing, unknown or not for this scope."), HttpStatus.UNAUTHORIZED));
		return new OAuth2Token(grant.owner);
	}
}
