/* Stand-in for the framework's per-tenant object store. */
package com.jadaptive.api.db;

import com.jadaptive.api.repository.UUIDEntity;

import java.util.Optional;

public interface TenantAwareObjectDatabase<T extends UUIDEntity> {

	Iterable<T> list(Class<T> resourceClass, SearchField... fields);

	T get(String uuid, Class<T> resourceClass);

	T get(Class<T> resourceClass, SearchField... fields);

	Optional<T> getOr(Class<T> resourceClass, SearchField... fields);

	long count(Class<T> resourceClass, SearchField... fields);

	void saveOrUpdate(T object);

	void delete(T object);
}
