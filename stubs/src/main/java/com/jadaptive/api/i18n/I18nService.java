/* Stand-in for the framework's i18n service: texts from i18n/<bundle>.properties. */
package com.jadaptive.api.i18n;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;

public interface I18nService {

	String format(String bundle, Locale locale, String key, Object... args);

	/**
	 * The text of a key read through the given class loader; a missing key gives the key.
	 */
	static String format(ClassLoader classLoader, String bundle, Locale locale, String key, Object... args) {
		var properties = new Properties();
		try (var in = classLoader.getResourceAsStream("i18n/" + bundle + ".properties")) {
			if (in != null)
				properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		var text = properties.getProperty(key);
		return text == null ? key : new MessageFormat(text, locale).format(args);
	}
}
