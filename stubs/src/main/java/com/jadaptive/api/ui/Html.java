/* Stand-in for the framework's HTML element helpers. */
package com.jadaptive.api.ui;

import org.jsoup.nodes.Element;

public final class Html {

	public static Element span(String text) {
		return new Element("span").text(text);
	}

	public static Element div() {
		return new Element("div");
	}

	public static Element a(String href) {
		return new Element("a").attr("href", href);
	}

	public static Element i(String... classes) {
		return new Element("i").addClass(String.join(" ", classes));
	}

	/**
	 * An element the i18n processor fills with the bundle's text.
	 */
	public static Element i18n(String bundle, String key) {
		return new Element("span").attr("jad:bundle", bundle).attr("jad:i18n", key);
	}

	private Html() {
	}
}
