/* Stand-in for the framework's permission service. */
package com.jadaptive.api.permissions;

import com.jadaptive.api.app.ScopedContext;
import com.jadaptive.api.repository.NamedAssignableUUIDEntity;
import com.jadaptive.api.user.User;

public interface PermissionService {

	/**
	 * Makes the user current for this thread until closed.
	 */
	ScopedContext userContext(User user);

	/**
	 * A context for the user already current.
	 */
	ScopedContext userContext();

	User getCurrentUser();

	void assertAssignment(NamedAssignableUUIDEntity entity) throws AccessDeniedException;

	void assertAdministrator() throws AccessDeniedException;
}
