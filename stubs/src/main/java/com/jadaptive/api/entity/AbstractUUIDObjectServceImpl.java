/* Stand-in for the framework's entity service base: stores through the object database. */
package com.jadaptive.api.entity;

import com.jadaptive.api.db.TenantAwareObjectDatabase;
import com.jadaptive.api.repository.UUIDEntity;
import com.jadaptive.api.tenant.Tenant;
import com.jadaptive.api.tenant.TenantService;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractUUIDObjectServceImpl<T extends UUIDEntity> implements AbstractUUIDObjectService<T> {

	@Autowired
	protected TenantAwareObjectDatabase<T> objectDatabase;

	@Autowired
	private TenantService tenantService;

	protected abstract Class<T> getResourceClass();

	protected void beforeSave(T object) {
	}

	protected void setupDefaults(T object) {
	}

	@Override
	public T getObjectByUUID(String uuid) {
		return objectDatabase.get(uuid, getResourceClass());
	}

	@Override
	public String saveOrUpdate(T object) {
		beforeSave(object);
		objectDatabase.saveOrUpdate(object);
		return object.getUuid();
	}

	@Override
	public void deleteObject(T object) {
		objectDatabase.delete(object);
	}

	@Override
	public Iterable<T> allObjects() {
		return objectDatabase.list(getResourceClass());
	}

	protected Tenant getCurrentTenant() {
		return tenantService.getCurrentTenant();
	}

	/**
	 * Host side: gives a new object this service's defaults.
	 */
	public <S extends T> S setupNew(S object) {
		setupDefaults(object);
		return object;
	}
}
