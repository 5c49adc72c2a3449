/* Stand-in for the framework's exception whose message is a text from an i18n bundle. */
package com.jadaptive.api.entity;

import com.jadaptive.api.i18n.I18nService;

import java.util.Locale;

public class ObjectException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * The bundle is read from the class loader of the class that raises the exception.
	 */
	public ObjectException(String bundle, String key, Object... args) {
		super(I18nService.format(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass().getClassLoader(),
				bundle, Locale.getDefault(), key, args));
	}
}
