/* Stand-in for the framework's tenant set-up callback. */
package com.jadaptive.api.tenant;

public interface TenantAware {

	default void initializeSystem(boolean newSchema) {
	}

	default void initializeTenant(Tenant tenant, boolean newSchema) {
	}
}
