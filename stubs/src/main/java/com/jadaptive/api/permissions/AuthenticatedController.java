/* Stand-in for the framework's controller base: the current user and tenant of the request. */
package com.jadaptive.api.permissions;

import com.jadaptive.api.tenant.Tenant;
import com.jadaptive.api.tenant.TenantService;
import com.jadaptive.api.user.User;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AuthenticatedController {

	@Autowired
	private PermissionService permissionService;

	@Autowired
	private TenantService tenantService;

	protected User getCurrentUser() {
		return permissionService.getCurrentUser();
	}

	protected Tenant getCurrentTenant() {
		return tenantService.getCurrentTenant();
	}
}
