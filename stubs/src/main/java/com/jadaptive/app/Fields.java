/* Host stand-in helper: entity fields, definitions and validators by reflection, for the database, tables, wizards and the object API. */
package com.jadaptive.app;

import com.github.jgonian.ipmath.Ipv4;
import com.github.jgonian.ipmath.Ipv4Range;
import com.github.jgonian.ipmath.Ipv6;
import com.github.jgonian.ipmath.Ipv6Range;
import com.jadaptive.api.entity.ObjectType;
import com.jadaptive.api.template.ObjectDefinition;
import com.jadaptive.api.template.ObjectField;
import com.jadaptive.api.template.ValidationType;
import com.jadaptive.api.template.Validator;
import com.jadaptive.api.template.Validators;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class Fields {

	private static final Pattern HOSTNAME = Pattern.compile("(?=.{1,253}$)[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*");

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
	 * Refuses a posted value that the field's validators do not allow: blank only where REQUIRED is
	 * not listed; otherwise one of the listed formats must match (REQUIRED or EMPTY alone take any).
	 */
	public static void check(Field field, String text) {
		var validators = Stream.concat(Stream.of(field.getAnnotationsByType(Validator.class)),
				Stream.ofNullable(field.getAnnotation(Validators.class)).flatMap(v -> Stream.of(v.value()))).toList();
		var formats = validators.stream().filter(v -> v.type() != ValidationType.REQUIRED && v.type() != ValidationType.EMPTY).toList();
		var valid = text == null || text.isBlank() ? validators.stream().noneMatch(v -> v.type() == ValidationType.REQUIRED)
				: formats.isEmpty() || formats.stream().anyMatch(v -> matches(v, text));
		if (!valid)
			throw new IllegalArgumentException("The value '" + Objects.toString(text, "") + "' is not valid for " + field.getName() + ".");
	}

	private static boolean matches(Validator validator, String text) {
		try {
			return switch (validator.type()) {
			case CIDR_V4 -> Ipv4Range.parseCidr(text) != null;
			case CIDR_V6 -> Ipv6Range.parseCidr(text) != null;
			case IPV4 -> Ipv4.parse(text) != null;
			case IPV6 -> Ipv6.parse(text) != null;
			case HOSTNAME -> HOSTNAME.matcher(text).matches();
			case PORT -> within(text, "1-65535");
			case RANGE -> within(text, validator.value());
			case TIME_24 -> text.matches("([01][0-9]|2[0-3]):[0-5][0-9]");
			default -> true;
			};
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * Whether the number is in the inclusive range "min-max".
	 */
	private static boolean within(String number, String range) {
		var value = Long.parseLong(number.trim());
		var bounds = range.split("-");
		return value >= Long.parseLong(bounds[0]) && value <= Long.parseLong(bounds[1]);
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
