/* Host stand-in: the framework's pages, dashboard, login and web IP service. */
package com.jadaptive.app.web;

import com.jadaptive.api.auth.AuthenticationService;
import com.jadaptive.api.permissions.AccessDeniedException;
import com.jadaptive.api.session.Session;
import com.jadaptive.api.tenant.TenantService;
import com.jadaptive.api.ui.AuthenticatedPage;
import com.jadaptive.api.ui.AuthenticationPage;
import com.jadaptive.api.ui.RequestPage;
import com.jadaptive.app.Fields;
import com.jadaptive.plugins.dashboard.DashboardWidget;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PageController {

	private final AntPathMatcher matcher = new AntPathMatcher();

	@Autowired
	private ApplicationContext context;

	@Autowired
	private Pages pages;

	@Autowired
	private AuthenticationService authenticationService;

	@Autowired
	private TenantService tenantService;

	@GetMapping("/app/ui/login")
	public void login(HttpServletRequest request, HttpServletResponse response) throws IOException {
		pages.write(loginPage(request, null), response);
	}

	/**
	 * Puts the user in the session and goes back to the page that asked for a login.
	 */
	@PostMapping("/app/ui/login")
	public void login(HttpServletRequest request, HttpServletResponse response, @RequestParam String username,
			@RequestParam String password) throws IOException {
		try (var result = authenticationService.logonUser(username, password, tenantService.getCurrentTenant(),
				request.getRemoteAddr(), request.getHeader("User-Agent"))) {
			var session = request.getSession();
			Session.set(session, result.session().get());
			var back = (String) session.getAttribute(AuthenticatedPage.LOGIN_REDIRECT);
			session.removeAttribute(AuthenticatedPage.LOGIN_REDIRECT);
			response.sendRedirect(back == null ? "/app/ui/dashboard" : back);
		} catch (AccessDeniedException e) {
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			pages.write(loginPage(request, "Invalid username or password."), response);
		}
	}

	@GetMapping("/app/ui/logoff")
	public void logoff(HttpServletRequest request, HttpServletResponse response) throws IOException {
		request.getSession().invalidate();
		response.sendRedirect(AuthenticatedPage.LOGIN_URI);
	}

	/**
	 * A card for each widget that wants to be shown, by weight.
	 */
	@GetMapping("/app/ui/dashboard")
	public void dashboard(HttpServletRequest request, HttpServletResponse response) throws IOException {
		pages.loginNeeded(request);
		var document = pages.shell("Dashboard");
		var widgets = new ArrayList<>(context.getBeansOfType(DashboardWidget.class).values());
		widgets.sort(Comparator.comparing(DashboardWidget::weight));
		for (var widget : widgets) {
			if (!widget.wantsDisplay())
				continue;
			var card = document.body().appendElement("div").addClass("card").attr("id", "widget-" + widget.getName())
					.attr("jad:bundle", widget.getBundle());
			card.appendElement("div").addClass("card-header").appendElement("i").addClass("fa-solid " + widget.getIcon()).parent()
					.appendElement("span").attr("jad:i18n", widget.getName() + ".name");
			var body = card.appendElement("div").addClass("card-body");
			var template = pages.template(widget.getClass());
			if (template != null)
				body.append(template.body().html());
			widget.renderWidget(document, body);
		}
		pages.write(document, response);
	}

	/**
	 * A new instance of the page whose path matches, its {name} segments in its fields of that name.
	 */
	@GetMapping("/app/ui/**")
	public void page(HttpServletRequest request, HttpServletResponse response) throws IOException {
		for (var name : context.getBeanNamesForAnnotation(RequestPage.class)) {
			var type = context.getType(name);
			var pattern = "/app/ui/" + type.getAnnotation(RequestPage.class).path();
			if (matcher.match(pattern, request.getRequestURI())) {
				pages.loginNeeded(request);
				var page = (AuthenticatedPage) context.getAutowireCapableBeanFactory().createBean(type);
				for (var segment : matcher.extractUriTemplateVariables(pattern, request.getRequestURI()).entrySet()) {
					Fields.of(type).stream().filter(f -> f.getName().equals(segment.getKey())).findFirst()
							.ifPresent(f -> Fields.set(page, f, segment.getValue()));
				}
				var template = pages.template(type);
				var document = template == null ? pages.shell(page.getUri()) : template;
				page.generateContent(document);
				pages.write(document, response);
				return;
			}
		}
		response.sendError(HttpServletResponse.SC_NOT_FOUND);
	}

	/**
	 * The caller's address, in the shape the plugin's WebIp reads.
	 */
	@GetMapping("/app/api/server/whatsMyIP")
	@ResponseBody
	public Map<String, Object> whatsMyIp(HttpServletRequest request) {
		return Map.of("success", true, "resource", request.getRemoteAddr());
	}

	private org.jsoup.nodes.Document loginPage(HttpServletRequest request, String error) {
		var document = pages.shell("Sign in");
		var undecorated = request.getSession().getAttribute(AuthenticationPage.UNDECORATED) != null;
		if (!undecorated)
			document.body().appendElement("h1").text("Sign in");
		if (error != null)
			document.body().appendElement("div").addClass("alert alert-danger").attr("id", "loginError").text(error);
		var form = document.body().appendElement("form").attr("method", "post").attr("action", AuthenticatedPage.LOGIN_URI);
		form.appendElement("input").attr("name", "username").attr("id", "username");
		form.appendElement("input").attr("name", "password").attr("id", "password").attr("type", "password");
		form.appendElement("button").attr("type", "submit").text("Sign in");
		return document;
	}
}
