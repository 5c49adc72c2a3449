/* Stand-in for the framework's event service: object events and events the plugin publishes. */
package com.jadaptive.api.events;

import com.jadaptive.api.repository.UUIDEntity;

public interface EventService {

	void eventRegistrations(Runnable registrations);

	<T extends UUIDEntity> void created(Class<T> type, EventHandler<ObjectEvent<T>> handler);

	/**
	 * Runs before the store changes, with the incoming object; an exception stops the save.
	 */
	<T extends UUIDEntity> void updating(Class<T> type, EventHandler<ObjectEvent<T>> handler);

	<T extends UUIDEntity> void updated(Class<T> type, EventHandler<ObjectEvent<T>> handler);

	<T extends UUIDEntity> void deleted(Class<T> type, EventHandler<ObjectEvent<T>> handler);

	<E extends ObjectEvent<T>, T> void on(String resourceKey, Class<E> eventType, Class<T> objectType, EventHandler<E> handler);

	void publishEvent(ObjectEvent<?> event);
}
