/* Stand-in for the framework's object helpers. */
package com.jadaptive.utils;

public final class ObjectUtils {

	/**
	 * The object as the given type; throws when it is not one.
	 */
	public static <T> T assertObject(Object object, Class<T> type) {
		if (!type.isInstance(object))
			throw new IllegalStateException("Expected " + type.getName() + " but got " + object);
		return type.cast(object);
	}

	private ObjectUtils() {
	}
}
