/* Host stand-in: the framework's event service. Handlers run at once, in the caller's thread. */
package com.jadaptive.app;

import com.jadaptive.api.events.EventHandler;
import com.jadaptive.api.events.EventService;
import com.jadaptive.api.events.ObjectEvent;
import com.jadaptive.api.repository.NamedUUIDEntity;
import com.jadaptive.api.repository.UUIDEntity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventServiceImpl implements EventService {

	static final String CREATED = "created";
	static final String UPDATING = "updating";
	static final String UPDATED = "updated";
	static final String DELETED = "deleted";

	/**
	 * A stored object's event; its name is the object's name, or its uuid when it has none.
	 */
	static final class StoredObjectEvent<T extends UUIDEntity> extends ObjectEvent<T> {

		private static final long serialVersionUID = 1L;

		private final transient T object;

		StoredObjectEvent(String kind, T object) {
			super(kind, object.getResourceKey());
			this.object = object;
			setName(object instanceof NamedUUIDEntity named ? named.getName() : object.getUuid());
		}

		@Override
		public T getObject() {
			return object;
		}
	}

	/**
	 * For a stored object's event the type is the object's, else the event's.
	 */
	private record Registration(String resourceKey, Class<?> type, boolean ofObject, EventHandler<ObjectEvent<?>> handler) {
	}

	private final List<Registration> registrations = new CopyOnWriteArrayList<>();

	@Override
	public void eventRegistrations(Runnable registrations) {
		registrations.run();
	}

	@Override
	public <T extends UUIDEntity> void created(Class<T> type, EventHandler<ObjectEvent<T>> handler) {
		register(CREATED, type, true, handler);
	}

	@Override
	public <T extends UUIDEntity> void updating(Class<T> type, EventHandler<ObjectEvent<T>> handler) {
		register(UPDATING, type, true, handler);
	}

	@Override
	public <T extends UUIDEntity> void updated(Class<T> type, EventHandler<ObjectEvent<T>> handler) {
		register(UPDATED, type, true, handler);
	}

	@Override
	public <T extends UUIDEntity> void deleted(Class<T> type, EventHandler<ObjectEvent<T>> handler) {
		register(DELETED, type, true, handler);
	}

	@Override
	public <E extends ObjectEvent<T>, T> void on(String resourceKey, Class<E> eventType, Class<T> objectType, EventHandler<E> handler) {
		register(resourceKey, eventType, false, handler);
	}

	@Override
	public void publishEvent(ObjectEvent<?> event) {
		for (var registration : registrations) {
			var subject = registration.ofObject() ? event.getObject() : event;
			if (registration.resourceKey().equals(event.getResourceKey()) && registration.type().isInstance(subject))
				registration.handler().handle(event);
		}
	}

	/**
	 * Raises created, updating, updated or deleted for a stored object.
	 */
	<T extends UUIDEntity> void fire(String kind, T object) {
		publishEvent(new StoredObjectEvent<>(kind, object));
	}

	/**
	 * Drops every handler, as the plugin that registered them has stopped.
	 */
	void clear() {
		registrations.clear();
	}

	@SuppressWarnings("unchecked")
	private void register(String resourceKey, Class<?> type, boolean ofObject, EventHandler<?> handler) {
		registrations.add(new Registration(resourceKey, type, ofObject, (EventHandler<ObjectEvent<?>>) handler));
	}
}
