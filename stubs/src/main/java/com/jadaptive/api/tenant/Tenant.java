/* Stand-in for the framework's tenant. */
package com.jadaptive.api.tenant;

import com.jadaptive.api.repository.NamedUUIDEntity;

public class Tenant extends NamedUUIDEntity {

	private static final long serialVersionUID = 1L;

	@Override
	public String getResourceKey() {
		return "tenants";
	}
}
