/* Stand-in for the framework's authentication service. */
package com.jadaptive.api.auth;

import com.jadaptive.api.session.Session;
import com.jadaptive.api.tenant.Tenant;

import java.util.Optional;

public interface AuthenticationService {

	/**
	 * The session of a successful logon.
	 */
	record LogonResult(Optional<Session> session) implements AutoCloseable {
		@Override
		public void close() {
		}
	}

	/**
	 * Throws AccessDeniedException when the password is wrong.
	 */
	LogonResult logonUser(String username, String password, Tenant tenant, String remoteAddress, String userAgent);
}
