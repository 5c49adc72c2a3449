/* Stand-in for the framework's tenant service; the current tenant is per thread. */
package com.jadaptive.api.tenant;

import com.jadaptive.api.app.ScopedContext;

public interface TenantService {

	Tenant getSystemTenant();

	Iterable<Tenant> allObjects();

	Tenant getCurrentTenant();

	void setCurrentTenant(Tenant tenant);

	/**
	 * Makes the tenant current until closed, then restores the previous one.
	 */
	ScopedContext tenant(Tenant tenant);
}
