/* Host stand-in: the framework's object database, per tenant and in memory, storing and handing out copies. */
package com.jadaptive.app;

import com.jadaptive.api.db.SearchField;
import com.jadaptive.api.db.SingletonObjectDatabase;
import com.jadaptive.api.db.TenantAwareObjectDatabase;
import com.jadaptive.api.entity.ObjectNotFoundException;
import com.jadaptive.api.repository.AbstractUUIDEntity;
import com.jadaptive.api.repository.UUIDEntity;
import com.jadaptive.api.template.FieldType;
import com.jadaptive.api.template.ObjectDefinition;
import com.jadaptive.api.template.ObjectField;
import com.jadaptive.api.tenant.TenantService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * A class is stored in the collection of its topmost superclass with an @ObjectDefinition. Object
 * references are resolved afresh by uuid on every load, and empty collections load as empty.
 */
public class ObjectDatabaseImpl<T extends UUIDEntity> implements TenantAwareObjectDatabase<T>, SingletonObjectDatabase<T> {

	/**
	 * A serialized copy, with the class loader of the object that was saved.
	 */
	private record Entry(byte[] data, ClassLoader classLoader) {
	}

	/* Tenant uuid, then collection, then object uuid */
	private final Map<String, Map<String, Map<String, Entry>>> tenants = new HashMap<>();

	@Autowired
	private TenantService tenantService;

	@Autowired
	private EventServiceImpl eventService;

	@Override
	public Iterable<T> list(Class<T> type, SearchField... fields) {
		var result = new ArrayList<T>();
		for (var entry : entries(type)) {
			var object = load(entry, type);
			if (type.isInstance(object) && matches(object, fields))
				result.add(type.cast(object));
		}
		return result;
	}

	@Override
	public T get(String uuid, Class<T> type) {
		Entry entry;
		synchronized (this) {
			entry = collection(type).get(uuid);
		}
		var object = entry == null ? null : load(entry, type);
		if (!type.isInstance(object))
			throw new ObjectNotFoundException(type.getSimpleName() + " " + uuid + " not found");
		return type.cast(object);
	}

	@Override
	public T get(Class<T> type, SearchField... fields) {
		return getOr(type, fields).orElseThrow(() -> new ObjectNotFoundException(type.getSimpleName() + " not found"));
	}

	@Override
	public Optional<T> getOr(Class<T> type, SearchField... fields) {
		var it = list(type, fields).iterator();
		return it.hasNext() ? Optional.of(it.next()) : Optional.empty();
	}

	@Override
	public long count(Class<T> type, SearchField... fields) {
		var count = 0L;
		for (var it = list(type, fields).iterator(); it.hasNext(); it.next())
			count++;
		return count;
	}

	/**
	 * A new object raises created; an existing one raises updating, then updated.
	 */
	@Override
	public void saveOrUpdate(T object) {
		var entity = (AbstractUUIDEntity) object;
		if (entity.getUuid() == null)
			entity.setUuid(Fields.isSingleton(entity.getClass()) ? collectionName(entity.getClass()) : UUID.randomUUID().toString());
		var now = new Date();
		if (entity.getCreated() == null)
			entity.setCreated(now);
		entity.setLastModified(now);
		boolean exists;
		synchronized (this) {
			exists = collection(entity.getClass()).containsKey(entity.getUuid());
		}
		if (exists)
			eventService.fire(EventServiceImpl.UPDATING, object);
		var entry = new Entry(serialize(object), object.getClass().getClassLoader());
		synchronized (this) {
			collection(entity.getClass()).put(entity.getUuid(), entry);
		}
		eventService.fire(exists ? EventServiceImpl.UPDATED : EventServiceImpl.CREATED, object);
	}

	@Override
	public void delete(T object) {
		synchronized (this) {
			if (collection(object.getClass()).remove(object.getUuid()) == null)
				throw new ObjectNotFoundException(object.getUuid() + " not found");
		}
		eventService.fire(EventServiceImpl.DELETED, object);
	}

	/**
	 * A singleton never saved is a new instance with its default values.
	 */
	@Override
	public T getObject(Class<T> type) {
		Entry entry;
		synchronized (this) {
			entry = collection(type).get(collectionName(type));
		}
		return entry == null ? Fields.newObject(type) : type.cast(load(entry, type));
	}

	private synchronized List<Entry> entries(Class<?> type) {
		return new ArrayList<>(collection(type).values());
	}

	private Map<String, Entry> collection(Class<?> type) {
		return tenants.computeIfAbsent(tenantService.getCurrentTenant().getUuid(), k -> new HashMap<>())
				.computeIfAbsent(collectionName(type), k -> new LinkedHashMap<>());
	}

	private static String collectionName(Class<?> type) {
		String name = null;
		for (var c = type; c != null; c = c.getSuperclass()) {
			var definition = c.getAnnotation(ObjectDefinition.class);
			if (definition != null)
				name = definition.resourceKey();
		}
		return name == null ? type.getName() : name;
	}

	private Object load(Entry entry, Class<?> type) {
		var object = deserialize(entry.data(), entry.classLoader(), type.getClassLoader());
		for (var field : Fields.objectFields(object.getClass())) {
			var value = Fields.get(object, field);
			if (value == null && Collection.class.isAssignableFrom(field.getType()))
				Fields.set(object, field, new ArrayList<>());
			else if (value instanceof UUIDEntity reference && field.getAnnotation(ObjectField.class).type() == FieldType.OBJECT_REFERENCE) {
				Entry stored;
				synchronized (this) {
					stored = collection(reference.getClass()).get(reference.getUuid());
				}
				if (stored != null)
					Fields.set(object, field, load(stored, reference.getClass()));
			}
		}
		return object;
	}

	private static boolean matches(Object object, SearchField... fields) {
		for (var field : fields) {
			var value = field.path().equals("_clz") ? object.getClass().getName() : Fields.property(object, field.path());
			if (!Objects.equals(value, field.value())
					&& (value == null || field.value() == null || !value.toString().equals(field.value().toString())))
				return false;
		}
		return true;
	}

	private static byte[] serialize(Object object) {
		var bytes = new ByteArrayOutputStream();
		try (var out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return bytes.toByteArray();
	}

	/**
	 * Classes are resolved through the given loaders in turn.
	 */
	private static Object deserialize(byte[] data, ClassLoader... loaders) {
		try (var in = new LoaderObjectInputStream(new ByteArrayInputStream(data), loaders)) {
			return in.readObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static final class LoaderObjectInputStream extends ObjectInputStream {

		private final ClassLoader[] loaders;

		LoaderObjectInputStream(InputStream in, ClassLoader... loaders) throws IOException {
			super(in);
			this.loaders = loaders;
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			for (var loader : loaders) {
				try {
					return Class.forName(desc.getName(), false, loader);
				} catch (ClassNotFoundException e) {
				}
			}
			return super.resolveClass(desc);
		}
	}
}
