/* Stand-in for the framework's authentication policy base. */
package com.jadaptive.api.auth;

import com.jadaptive.api.repository.NamedAssignableUUIDEntity;
import com.jadaptive.api.template.ObjectDefinition;

@ObjectDefinition(resourceKey = "authenticationPolicies")
public abstract class AuthenticationPolicy extends NamedAssignableUUIDEntity {

	private static final long serialVersionUID = 1L;

	private boolean system;

	public boolean isSystem() {
		return system;
	}

	public void setSystem(boolean system) {
		this.system = system;
	}
}
