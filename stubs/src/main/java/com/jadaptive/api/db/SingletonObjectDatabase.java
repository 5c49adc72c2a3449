/* Stand-in for the framework's store of settings objects kept once per tenant. */
package com.jadaptive.api.db;

import com.jadaptive.api.repository.UUIDEntity;

public interface SingletonObjectDatabase<T extends UUIDEntity> {

	T getObject(Class<T> resourceClass);

	void saveOrUpdate(T object);
}
