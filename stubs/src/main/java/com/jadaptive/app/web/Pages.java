/* Host stand-in: page templates, the i18n processor and HTML answers, shared by the host's web parts. */
package com.jadaptive.app.web;

import com.jadaptive.api.i18n.I18nService;
import com.jadaptive.api.ui.AuthenticatedPage;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.beans.factory.annotation.Autowired;

public class Pages {

	@Autowired
	private I18nService i18nService;

	/**
	 * The template &lt;SimpleClassName&gt;.html beside the class, or null when there is none.
	 */
	public Document template(Class<?> type) throws IOException {
		return resource(type, type.getSimpleName() + ".html");
	}

	/**
	 * A template found through the class, or null when there is none.
	 */
	public Document resource(Class<?> type, String name) throws IOException {
		try (var in = type.getResourceAsStream(name)) {
			return in == null ? null : Jsoup.parse(in, "UTF-8", "");
		}
	}

	public Document shell(String title) {
		var document = Document.createShell("");
		document.title(title);
		return document;
	}

	/**
	 * Throws a redirect to the login page when nobody has signed in.
	 */
	public void loginNeeded(HttpServletRequest request) {
		AuthenticatedPage.redirectIfLoginNeeded(null, null, null, request);
	}

	/**
	 * Fills every element that has jad:i18n from the bundle in its own or nearest jad:bundle, then
	 * writes the page.
	 */
	public void write(Document document, HttpServletResponse response) throws IOException {
		for (var element : document.getAllElements()) {
			if (element.hasAttr("jad:i18n"))
				element.text(i18nService.format(bundle(element), Locale.getDefault(), element.attr("jad:i18n")));
		}
		response.setContentType("text/html;charset=UTF-8");
		response.getWriter().write(document.outerHtml());
	}

	private static String bundle(Element element) {
		for (var e = element; e != null; e = e.parent()) {
			if (e.hasAttr("jad:bundle"))
				return e.attr("jad:bundle");
		}
		return "default";
	}
}
