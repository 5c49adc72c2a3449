/* Host stand-in: the framework's tenant service, with the one system tenant. */
package com.jadaptive.app;

import com.jadaptive.api.app.ScopedContext;
import com.jadaptive.api.tenant.Tenant;
import com.jadaptive.api.tenant.TenantService;

import java.util.List;

public class TenantServiceImpl implements TenantService {

	private final Tenant system = new Tenant();
	private final ThreadLocal<Tenant> current = ThreadLocal.withInitial(() -> system);

	public TenantServiceImpl() {
		system.setUuid("system");
		system.setName("System");
	}

	@Override
	public Tenant getSystemTenant() {
		return system;
	}

	@Override
	public Iterable<Tenant> allObjects() {
		return List.of(system);
	}

	@Override
	public Tenant getCurrentTenant() {
		return current.get();
	}

	@Override
	public void setCurrentTenant(Tenant tenant) {
		current.set(tenant);
	}

	@Override
	public ScopedContext tenant(Tenant tenant) {
		var was = current.get();
		current.set(tenant);
		return () -> current.set(was);
	}
}
