/* Stand-in for the framework's service for one kind of entity. */
package com.jadaptive.api.repository;

public interface UUIDObjectService<T extends UUIDEntity> {

	T getObjectByUUID(String uuid);

	String saveOrUpdate(T object);

	void deleteObject(T object);

	Iterable<T> allObjects();
}
