/* Stand-in for the framework's user. */
package com.jadaptive.api.user;

import com.jadaptive.api.repository.NamedUUIDEntity;
import com.jadaptive.api.template.ObjectDefinition;

@ObjectDefinition(resourceKey = User.RESOURCE_KEY)
public class User extends NamedUUIDEntity {

	private static final long serialVersionUID = 1L;

	public static final String RESOURCE_KEY = "users";

	private String username;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getDisplayName() {
		return getName() == null ? username : getName();
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
}
