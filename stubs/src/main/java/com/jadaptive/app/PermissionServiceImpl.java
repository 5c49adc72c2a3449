/* Host stand-in: the framework's permission service; the current user is per thread. */
package com.jadaptive.app;

import com.jadaptive.api.app.ScopedContext;
import com.jadaptive.api.permissions.AccessDeniedException;
import com.jadaptive.api.permissions.PermissionService;
import com.jadaptive.api.repository.NamedAssignableUUIDEntity;
import com.jadaptive.api.user.User;

import org.springframework.beans.factory.annotation.Autowired;

public class PermissionServiceImpl implements PermissionService {

	private final ThreadLocal<User> current = new ThreadLocal<>();

	@Autowired
	private UserServiceImpl userService;

	@Override
	public ScopedContext userContext(User user) {
		var was = current.get();
		current.set(user);
		return () -> current.set(was);
	}

	@Override
	public ScopedContext userContext() {
		return userContext(getCurrentUser());
	}

	@Override
	public User getCurrentUser() {
		return current.get();
	}

	/**
	 * Passes when the entity's roles hold Everyone (every user's one role) or its users hold the
	 * current user.
	 */
	@Override
	public void assertAssignment(NamedAssignableUUIDEntity entity) {
		var user = current.get();
		if (user == null || !(entity.getRoles().contains(userService.getEveryoneRole()) || entity.getUsers().contains(user)))
			throw new AccessDeniedException();
	}

	@Override
	public void assertAdministrator() {
		var user = current.get();
		if (user == null || !userService.isAdministrator(user))
			throw new AccessDeniedException();
	}
}
