/* Host stand-in helper: entity fields and definitions by reflection, for the database, tables, wizards and the object API. */
package com.jadaptive.app;

import com.jadaptive.api.entity.ObjectType;
import com.jadaptive.api.template.ObjectDefinition;
import com.jadaptive.api.template.ObjectField;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public final class Fields {

	/**
	 * The instance fields of the type and its superclasses, superclass fields first.
	 */
	public static List<Field> of(Class<?> type) {
		var fields = new ArrayList<Field>();
		for (var c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			var declared = new ArrayList<Field>();
			for (var field : c.getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers())) {
					field.setAccessible(true);
					declared.add(field);
				}
			}
			fields.addAll(0, declared);
		}
		return fields;
	}

	/**
	 * The @ObjectField fields of the type.
	 */
	public static List<Field> objectFields(Class<?> type) {
		return of(type).stream().filter(f -> f.isAnnotationPresent(ObjectField.class)).toList();
	}

	public static Object get(Object object, Field field) {
		try {
			return field.get(object);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void set(Object object, Field field, Object value) {
		try {
			field.set(object, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The value at a dotted path such as "client.network.uuid", or null where a step is null.
	 */
	public static Object property(Object object, String path) {
		var current = object;
		for (var name : path.split("\\.")) {
			if (current == null)
				return null;
			var holder = current;
			current = of(holder.getClass()).stream().filter(f -> f.getName().equals(name)).findFirst()
					.map(f -> get(holder, f)).orElse(null);
		}
		return current;
	}

	/**
	 * Sets a field from its text form; blank text gives 0 or false for primitives and null otherwise.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void setText(Object object, Field field, String text) {
		var type = field.getType();
		Object value;
		if (text == null || text.isBlank())
			value = type == int.class || type == long.class || type == Integer.class ? 0
					: type == boolean.class ? false : type == String.class ? text : null;
		else if (type == int.class || type == Integer.class)
			value = Integer.parseInt(text.trim());
		else if (type == long.class || type == Long.class)
			value = Long.parseLong(text.trim());
		else if (type == boolean.class || type == Boolean.class)
			value = text.equals("on") || Boolean.parseBoolean(text);
		else if (type.isEnum())
			value = Enum.valueOf((Class<Enum>) type, text);
		else
			value = text;
		if (type == long.class && value instanceof Integer i)
			value = i.longValue();
		set(object, field, value);
	}

	/**
	 * Applies each @ObjectField default value.
	 */
	public static <T> T withDefaults(T object) {
		for (var field : objectFields(object.getClass())) {
			var defaultValue = field.getAnnotation(ObjectField.class).defaultValue();
			if (!defaultValue.isEmpty())
				setText(object, field, defaultValue);
		}
		return object;
	}

	/**
	 * The annotation on the type or its nearest superclass that has it.
	 */
	public static <A extends Annotation> A annotation(Class<?> type, Class<A> annotation) {
		for (var c = type; c != null; c = c.getSuperclass()) {
			if (c.isAnnotationPresent(annotation))
				return c.getAnnotation(annotation);
		}
		return null;
	}

	public static boolean isSingleton(Class<?> type) {
		var definition = annotation(type, ObjectDefinition.class);
		return definition != null && definition.type() == ObjectType.SINGLETON;
	}

	/**
	 * A new instance of the type with its default values.
	 */
	public static <T> T newObject(Class<T> type) {
		try {
			return withDefaults(type.getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot create " + type.getName(), e);
		}
	}

	private Fields() {
	}
}
