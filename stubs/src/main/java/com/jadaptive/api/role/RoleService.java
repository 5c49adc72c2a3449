/* Stand-in for the framework's role service. */
package com.jadaptive.api.role;

public interface RoleService {

	/**
	 * The role that holds every user.
	 */
	Role getEveryoneRole();
}
