/* Stand-in for the framework's role. */
package com.jadaptive.api.role;

import com.jadaptive.api.repository.NamedUUIDEntity;
import com.jadaptive.api.template.ObjectDefinition;

@ObjectDefinition(resourceKey = Role.RESOURCE_KEY)
public class Role extends NamedUUIDEntity {

	private static final long serialVersionUID = 1L;

	public static final String RESOURCE_KEY = "roles";

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
}
