/* Host stand-in for the sign-in service: the OAuth2 device grant (device code, user approval, token). */
package com.jadaptive.app.web;

import com.jadaptive.api.auth.oauth2.OAuth2AuthorizationService;
import com.jadaptive.api.auth.oauth2.OAuth2Request;
import com.jadaptive.api.permissions.AccessDeniedException;
import com.jadaptive.api.permissions.PermissionService;
import com.jadaptive.app.OAuth2TokenServiceImpl;
import com.jadaptive.plugins.oauth2.OAuth2Scope;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class OAuth2Controller {

	@Autowired
	private ApplicationContext context;

	@Autowired
	private OAuth2TokenServiceImpl tokenService;

	@Autowired
	private PermissionService permissionService;

	@Autowired
	private Pages pages;

	/**
	 * Starts a device grant; the verification URI comes from the scope.
	 */
	@PostMapping("/oauth2/device")
	@ResponseBody
	public ResponseEntity<Object> device(HttpServletRequest request, @RequestParam String scope) {
		var oauthScope = scope(scope);
		if (oauthScope.isEmpty())
			return ResponseEntity.badRequest().body(Map.of("error", "invalid_scope"));
		var grant = tokenService.newGrant(scope);
		var uri = oauthScope.get().decorateVerificationUri(new OAuth2Request(scope),
				OAuth2AuthorizationService.resolveUri(request, "/app/ui/oauth2-device"));
		return ResponseEntity.ok(Map.of("device_code", grant.getDeviceCode(), "user_code", grant.getUserCode(), "verification_uri", uri,
				"verification_uri_complete", uri + "?user_code=" + grant.getUserCode(), "interval", 5, "expires_in", 600));
	}

	/**
	 * A signed-in user approves the device whose user code is given, when the scope allows them.
	 */
	@GetMapping("/app/ui/oauth2-device")
	public void approve(HttpServletRequest request, HttpServletResponse response, @RequestParam("user_code") String userCode) throws IOException {
		pages.loginNeeded(request);
		var document = pages.shell("Device sign-in");
		var grant = tokenService.byUserCode(userCode);
		var user = permissionService.getCurrentUser();
		try {
			if (grant.isEmpty())
				throw new IllegalArgumentException("Unknown code " + userCode + ".");
			scope(grant.get().getScope()).orElseThrow().verifyPermissions(Optional.of(new OAuth2Request(grant.get().getScope())), user);
			tokenService.approve(grant.get(), user);
			document.body().appendElement("p").attr("id", "approved").text("The device is signed in as " + user.getUsername() + ".");
		} catch (AccessDeniedException | IllegalArgumentException e) {
			response.setStatus(e instanceof AccessDeniedException ? HttpServletResponse.SC_FORBIDDEN : HttpServletResponse.SC_BAD_REQUEST);
			document.body().appendElement("p").attr("id", "refused").text(e.getMessage());
		}
		pages.write(document, response);
	}

	/**
	 * The access token once approved, else authorization_pending.
	 */
	@PostMapping("/oauth2/token")
	@ResponseBody
	public ResponseEntity<Object> token(@RequestParam("device_code") String deviceCode) {
		try {
			return tokenService.token(deviceCode)
					.<ResponseEntity<Object>>map(token -> ResponseEntity.ok(Map.of("access_token", token, "token_type", "Bearer")))
					.orElseGet(() -> ResponseEntity.badRequest().body(Map.of("error", "authorization_pending")));
		} catch (IllegalArgumentException e) {
			return ResponseEntity.badRequest().body(Map.of("error", "invalid_grant"));
		}
	}

	private Optional<OAuth2Scope> scope(String id) {
		return context.getBeansOfType(OAuth2Scope.class).values().stream().filter(s -> s.getId().equals(id)).findFirst();
	}
}
