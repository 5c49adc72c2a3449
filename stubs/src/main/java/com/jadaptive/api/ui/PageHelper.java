/* Stand-in for the framework's page helpers. */
package com.jadaptive.api.ui;

import org.jsoup.nodes.Document;

public final class PageHelper {

	public static void appendHeadScript(Document document, String src) {
		document.head().appendElement("script").attr("type", "text/javascript").attr("src", src);
	}

	public static void appendStylesheet(Document document, String href) {
		document.head().appendElement("link").attr("rel", "stylesheet").attr("href", href);
	}

	private PageHelper() {
	}
}
